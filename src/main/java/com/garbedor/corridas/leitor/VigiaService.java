/*
 * JobScheduler job that runs the reader-state check synchronously on each start. Any
 * RuntimeException is logged to diagnostics instead of escaping the job.
 */
package com.garbedor.corridas.leitor;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * O vigia: tarefa do JobScheduler que confere o estado do leitor. Falhas
 * ficam registradas no diagnostico.
 */
public class VigiaService extends JobService {

    @Override
    public boolean onStartJob(JobParameters parametros) {
        try {
            ControleLeitor.checkReaderState(this);
        } catch (RuntimeException falha) {
            CrashLog.registrarErro(this, "vigia", falha);
        }
        // trabalho curto e sincronico: nada a terminar em background
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters parametros) {
        // Returning true asks JobScheduler to reschedule the job if the system stops it.
        return true;
    }
}
