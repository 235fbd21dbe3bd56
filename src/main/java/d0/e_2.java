/*
 * Binds to a remote client telemetry service through the h_2 base class, supplying the interface
 * descriptor and start action it asks for, and turns the returned binder into an a_2 proxy. The
 * options given at construction supply the bundle that z returns.
 */
package d0;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import b0.h_2;
import b0.u_2;

/** Cliente do serviço de telemetria. */
public final class e_2
extends h_2 {
    private final u_2 I;

    public e_2(Context context, Looper looper, b0.e_2 settings, u_2 options, a0.c_2 connectionCallbacks, a0.h_2 failedListener) {
        super(context, looper, 270, settings, connectionCallbacks, failedListener);
        this.I = options;
    }

    @Override
    protected final String D() {
        // Must stay equal to the descriptor queried in r, or binders in the same process would not
        // be recognized.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean H() {
        return true;
    }

    @Override
    public final int o() {
        return 203400000;
    }

    @Override
    protected final IInterface r(IBinder iBinder) {
        // No binder means no connection, so null is returned instead of a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // A binder from the same process yields its local object directly; any other binder is
        // wrapped in a new a_2.
        if (iInterface instanceof a_2) {
            return (a_2)iInterface;
        }
        return new a_2(iBinder);
    }

    @Override
    public final Y.c_2[] u() {
        return j0.d_2.b;
    }

    @Override
    protected final Bundle z() {
        return this.I.b();
    }
}
