/*
 * Holds one TelemetryData value and, when accept runs with a ClienteTelemetria and a task source,
 * hands the value to the client's service through enviar and then completes the task with null.
 */
package d0;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Envia os dados guardados ao serviço de telemetria e conclui a tarefa. */
public final class EnvioTelemetria
implements RemoteCall<ClienteTelemetria, TaskCompletionSource<Void>> {
    public final TelemetryData data;

    public EnvioTelemetria(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void accept(ClienteTelemetria client, TaskCompletionSource<Void> source) throws RemoteException {
        ProxyTelemetria service = (ProxyTelemetria)client.getService();
        service.enviar(data);
        // Runs only after enviar returns, so if it throws, the task is never completed.
        source.setResult(null);
    }
}
