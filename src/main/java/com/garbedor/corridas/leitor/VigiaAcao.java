/*
 * Broadcast receiver: on the NAO_AVISAR action it stops the watchdog and writes a line to the
 * diagnostic log; a null intent or any other action is ignored.
 */
package com.garbedor.corridas.leitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recebe a acao "nao avisar": desliga os avisos de leitor desligado e
 * registra isso no diagnostico.
 */
public class VigiaAcao extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if ("com.garbedor.corridas.leitor.NAO_AVISAR".equals(intent.getAction())) {
            ControleLeitor.stopWatching(context);
            CrashLog.registrarLinha(context,
                    "motorista desligou os avisos de leitor desligado");
        }
    }
}
