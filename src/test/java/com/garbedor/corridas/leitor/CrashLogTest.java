/*
 * Checks that CrashLog.registrarSaidasAndroid copies each Android exit record of the app's own
 * process into the log only once. It also checks that getLinhas lists lines newest first, and that
 * a later call picks up only exits added since. The Robolectric activity manager shadow supplies
 * the exit records.
 */
package com.garbedor.corridas.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void saidasDoAndroidEntramUmaVezEAsLinhasVemDaMaisNova() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager gerenciador = app.getSystemService(ActivityManager.class);
        // One low-memory exit at timestamp 1000, under the app's own package name as process name.
        shadowOf(gerenciador).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setTimestamp(1000)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).build());
        CrashLog.registrarSaidasAndroid(app);
        // The second call sees the same record; the size of 2 below shows it adds nothing.
        CrashLog.registrarSaidasAndroid(app);
        CrashLog.registrarLinha(app, "depois");

        List linhas = CrashLog.getLinhas(app);
        // One line for the exit and one written by registrarLinha.
        assertEquals(2, linhas.size());
        // "depois" was written last and sits at index 0, so the newest line comes first.
        assertTrue(linhas.get(0).toString().endsWith(" depois"));
        assertTrue(linhas.get(1).toString().contains(": pouca memória (importância"));

        // A second exit with a later timestamp; the first record is still present in the shadow.
        shadowOf(gerenciador).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setTimestamp(2000)
                .setReason(ApplicationExitInfo.REASON_ANR).build());
        CrashLog.registrarSaidasAndroid(app);
        // Only one line is added (2 to 3), so the low-memory exit is not copied again.
        assertEquals(3, CrashLog.getLinhas(app).size());
        assertTrue(CrashLog.getLinhas(app).get(0).toString().contains("app travado (ANR)"));
    }
}
