/*
 * Checks under Robolectric that telemetry data sent with EnvioTelemetria through a connected
 * ClienteTelemetria reaches a fake telemetry service, and that the task source given to it ends
 * with a null result. Binding the START intent yields a broker binder. When the broker is called,
 * it answers on the callbacks binder it was handed with a post-init call that carries the fake
 * service binder. The main looper is idled between connect and the send so that the bind and its
 * callbacks have run first.
 */
package d0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetriaTest {
    private static final String DESCRITOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    @Test
    public void dadosChegamAoServicoEATarefaConcluiComNull() throws RemoteException {
        List<Integer> recebidos = new ArrayList<>();
        Binder servico = new Binder() {
            @Override
            protected boolean onTransact(int codigo, Parcel dados, Parcel resposta, int flags) {
                // enforceInterface throws on a parcel not written under DESCRITOR, so data sent
                // under another token fails the test here.
                dados.enforceInterface(DESCRITOR);
                // The assertion below expects zaa() to give back the 42 passed to the
                // TelemetryData constructor.
                recebidos.add(TelemetryData.CREATOR.createFromParcel(dados).zaa());
                // The transaction code is not checked, so any call on this binder is read as
                // telemetry data.
                return true;
            }
        };
        // With a null owner, queryLocalInterface(DESCRITOR) gives null, so the client has to talk
        // to this binder through transactions and not through a local object.
        servico.attachInterface(null, DESCRITOR);
        // Faz o papel do Play services: o cliente se liga ao corretor, que devolve o serviço.
        Binder corretor = new Binder() {
            @Override
            protected boolean onTransact(int codigo, Parcel dados, Parcel resposta, int flags) throws RemoteException {
                dados.enforceInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
                // The callbacks binder is read right after the interface token, so the broker
                // ignores the rest of the request.
                IBinder retorno = dados.readStrongBinder();
                // onPostInitComplete: status 0, o binder do serviço e nenhum Bundle.
                Parcel pronto = Parcel.obtain();
                pronto.writeInterfaceToken("com.google.android.gms.common.internal.IGmsCallbacks");
                pronto.writeInt(0);
                pronto.writeStrongBinder(servico);
                pronto.writeInt(0);
                // FIRST_CALL_TRANSACTION is the call that the comment above calls
                // onPostInitComplete.
                retorno.transact(IBinder.FIRST_CALL_TRANSACTION, pronto, Parcel.obtain(), 0);
                // Without this, the caller's readException would not see a success.
                resposta.writeNoException();
                return true;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService for this intent now connects to corretor under the given component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.common.telemetry.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "TelemetryService"), corretor);

        ConnectionCallbacks semAviso = new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle dica) {
            }

            @Override
            public void onConnectionSuspended(int motivo) {
            }
        };
        ClienteTelemetria cliente = new ClienteTelemetria(app, Looper.getMainLooper(), new ClientSettings(
                null, Collections.emptySet(), Collections.emptyMap(), 0, null, app.getPackageName(), "leitor", null),
                TelemetryLoggingOptions.builder().setApi("leitor").build(), semAviso, falha -> { });
        // Once connected, the callback calls getRemoteService, and the test's broker answers that
        // call.
        cliente.connect(ligado -> cliente.getRemoteService(null, Collections.emptySet()));
        shadowOf(Looper.getMainLooper()).idle();
        TaskCompletionSource<Void> fonte = new TaskCompletionSource<>();
        // Transactions on a local Binder run onTransact on the calling thread, so recebidos is
        // filled before the assertions run.
        new EnvioTelemetria(new TelemetryData(42, null)).accept(cliente, fonte);

        assertEquals(List.of(42), recebidos);
        // getResult throws on an unfinished task, so this also checks that the task has completed.
        assertNull(fonte.getTask().getResult());
    }
}
