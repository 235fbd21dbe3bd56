/*
 * Stand-in for the Play services client library: the telemetry client's options, which reach the
 * service as a Bundle.
 */
package b0;

import android.os.Bundle;

public class u_2 {
    private final String a;

    public u_2(String api) {
        this.a = api;
    }

    public final Bundle b() {
        Bundle bundle = new Bundle();
        bundle.putString("api", a);
        return bundle;
    }
}
