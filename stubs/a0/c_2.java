/*
 * Stand-in for the Play services client library: the connection callbacks a client is built with.
 */
package a0;

public interface c_2 {
}
