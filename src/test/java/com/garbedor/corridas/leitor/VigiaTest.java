/*
 * Tests the watchdog. ControleLeitor.startWatching schedules persisted job 4201, and VigiaService
 * posts one warning when the reader has been switched off after being on. The warning's "Não
 * avisar mais" action turns warnings off, removes the notification and logs that. Opening
 * SimuladorActivity reschedules the job only once watching has started.
 */
package com.garbedor.corridas.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VigiaTest {

    @Test
    public void leitorDesligadoDepoisDeLigadoAvisaUmaVezENaoAvisarMaisSilencia() {
        Application app = RuntimeEnvironment.getApplication();
        String leitor = new ComponentName(app, LeitorService.class).flattenToString();
        // Listing the reader's flattened component name marks it as switched on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, leitor);
        ControleLeitor.startWatching(app);
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(4201).isPersisted());

        // An empty list marks the reader as switched off.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        VigiaService vigia = Robolectric.buildService(VigiaService.class).create().get();
        vigia.onStartJob(null);
        // Two job runs still give one notification, so it warns only once.
        vigia.onStartJob(null);

        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(avisos).getAllNotifications().size());
        Notification aviso = shadowOf(avisos).getNotification(4201);
        assertEquals("O leitor do MobAI foi desligado", aviso.extras.getString(Notification.EXTRA_TITLE));
        Notification.Action naoAvisar = aviso.actions[0];
        assertEquals("Não avisar mais", naoAvisar.title.toString());

        // The action's saved intent goes straight to VigiaAcao, as tapping the action would.
        new VigiaAcao().onReceive(app, shadowOf(naoAvisar.actionIntent).getSavedIntent());
        assertFalse(ControleLeitor.areNotificationsEnabled(app));
        assertEquals(0, shadowOf(avisos).getAllNotifications().size());
        // The newest CrashLog line records that the driver turned the warnings off.
        assertTrue(CrashLog.getLinhas(app).get(0).toString()
                .endsWith("motorista desligou os avisos de leitor desligado"));
    }

    @Test
    public void abrirOAppRearmaOVigiaSoDepoisDeOLeitorTerSidoLigado() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        Robolectric.buildActivity(SimuladorActivity.class).setup();
        // Opening the app before startWatching schedules nothing.
        assertNull(jobs.getPendingJob(4201));

        ControleLeitor.startWatching(app);
        jobs.cancelAll();
        Robolectric.buildActivity(SimuladorActivity.class).setup();
        // After the job is cancelled, opening the app schedules it again because watching had
        // started.
        assertTrue(jobs.getPendingJob(4201).isPersisted());
    }
}
