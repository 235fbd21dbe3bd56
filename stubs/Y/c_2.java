/*
 * Stand-in for the Play services client library: one feature a client declares.
 */
package Y;

public class c_2 {
}
