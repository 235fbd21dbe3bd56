/*
 * Stand-in for the Play services client library: the telemetry call's method key.
 */
package d0;

public final class d_2 {
    public static int n = 1;
}
