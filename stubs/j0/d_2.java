/*
 * Stand-in for the Play services client library: the features of the telemetry client.
 */
package j0;

import Y.c_2;

public final class d_2 {
    public static final c_2[] b = new c_2[0];
}
