/*
 * Stand-in for the Play services client library: the base of a client of a Play services service.
 * It binds, when built, to the service that answers the start action E() in the Play services
 * package, and C() gives that service's interface once it is connected.
 */
package b0;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public abstract class h_2 {
    private IInterface servico;

    protected h_2(Context context, Looper looper, int id, e_2 settings, a0.c_2 callbacks,
            a0.h_2 listener) {
        Intent intent = new Intent(E()).setPackage("com.google.android.gms");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName nome, IBinder binder) {
                servico = r(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName nome) {
                servico = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    protected abstract String D();

    protected abstract String E();

    protected abstract boolean H();

    public abstract int o();

    protected abstract IInterface r(IBinder binder);

    public abstract Y.c_2[] u();

    protected abstract Bundle z();

    // The service's interface; it is there once the binding is connected.
    public final IInterface C() {
        if (servico == null) {
            throw new IllegalStateException("serviço ainda não conectado");
        }
        return servico;
    }
}
