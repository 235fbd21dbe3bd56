/*
 * Stand-in for the Play services client library: the proxy of the client telemetry service over its
 * binder, whose own class the library builds only inside its package. enviar sends the data in one
 * one-way transaction under the service's descriptor.
 */
package d0;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

public class ProxyTelemetria implements IInterface {
    static final String DESCRITOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    private final IBinder binder;

    public ProxyTelemetria(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    public void enviar(TelemetryData data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(DESCRITOR);
            data.writeToParcel(parcel, 0);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException erro) {
            throw new IllegalStateException("serviço de telemetria fora do ar", erro);
        } finally {
            parcel.recycle();
        }
    }
}
