/*
 * Stand-in for the Play services client library: the client settings a client is built with.
 */
package b0;

public class e_2 {
}
