/*
 * Stand-in for the Play services client library: the connection-failed listener a client is built
 * with.
 */
package a0;

public interface h_2 {
}
