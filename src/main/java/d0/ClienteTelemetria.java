/*
 * Binds to a remote client telemetry service through the GmsClient base class, supplying the
 * interface descriptor and start action it asks for, and turns the returned binder into a
 * ProxyTelemetria. The options given at construction supply the service request's extra arguments.
 */
package d0;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;

/** Cliente do serviço de telemetria. */
public final class ClienteTelemetria
extends GmsClient {
    private final TelemetryLoggingOptions options;

    public ClienteTelemetria(Context context, Looper looper, ClientSettings settings, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, 270, settings, connectionCallbacks, failedListener);
        this.options = options;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must stay equal to the descriptor queried in createServiceInterface, or binders in the
        // same process would not be recognized.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // No binder means no connection, so null is returned instead of a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // A binder from the same process yields its local object directly; any other binder is
        // wrapped in a new ProxyTelemetria.
        if (iInterface instanceof ProxyTelemetria) {
            return iInterface;
        }
        return new ProxyTelemetria(iBinder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.options.zaa();
    }
}
