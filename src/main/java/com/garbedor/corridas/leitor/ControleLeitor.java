/*
 * Tracks whether the accessibility reader service is switched on in Settings and actually running,
 * and posts a single warning when it is found off or stopped after having been on at least once.
 * startWatching records that first confirmed-on state and arms a persisted 15-minute job through
 * scheduleWatchdog, and checkReaderState does the periodic check. All state lives in the "leitor"
 * preferences file: "vigia_ja_ligado" gates any warning, "vigia_avisou" limits warnings to one per
 * outage, and "vigia_avisos_desligados" mutes them. The id 4201 serves both as the job id and as
 * the notification id that later calls cancel or replace.
 */
package com.garbedor.corridas.leitor;

import app.fare.NotificationFactory;

import compat.NotificationChannels;

import ui.RideSession;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

/**
 * Controla o vigia do leitor: agenda a checagem periódica, confere se o serviço
 * de acessibilidade está ligado e rodando e avisa quando ele cai.
 */
public abstract class ControleLeitor {

    /**
     * Every method reads and writes through this one private file, so a key renamed in one place
     * must be renamed everywhere it is used.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("leitor", Context.MODE_PRIVATE);
    }

    /** O leitor já foi dado como ligado ao menos uma vez. */
    public static boolean wasReaderOn(Context ctx) {
        return prefs(ctx).getBoolean("vigia_ja_ligado", false);
    }

    /** Marca o leitor como ligado, cancela o aviso pendente e agenda o vigia. */
    public static void startWatching(Context ctx) {
        // Clearing "vigia_avisou" re-arms the one-time warning, so the next outage after this
        // confirmation can be reported again.
        prefs(ctx).edit()
                .putBoolean("vigia_ja_ligado", true)
                .putBoolean("vigia_avisou", false)
                .apply();
        android.app.NotificationManager nm = (android.app.NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any warning still on screen; 4201 is the same id showReaderOffNotification posts
        // with.
        if (nm != null) nm.cancel(4201);
        scheduleWatchdog(ctx);
    }

    /** (Re)arms the 15-minute watchdog only if the reader was ever confirmed on. */
    public static void rescheduleOnOpen(Context ctx) {
        try {
            // Until startWatching has stored the flag, opening the app schedules nothing, and a
            // runtime failure is logged so that opening the app never fails because of it.
            if (wasReaderOn(ctx)) scheduleWatchdog(ctx);
        } catch (RuntimeException e) {
            CrashLog.registrarErro(ctx, "agendar o vigia ao abrir", e);
        }
    }

    /**
     * Agenda o job periódico do vigia (15 minutos, persistido). Só reagenda se não
     * houver um job pendente com essa mesma configuração.
     */
    public static void scheduleWatchdog(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Looks up an existing job under the same id the builder below uses.
            JobInfo jaVigiando = js.getPendingJob(4201);
            // Skips scheduling when a persisted job with a 900000 ms (15 min) period is already
            // pending, because calling schedule again would replace the pending job that has the
            // same id.
            if (jaVigiando != null
                    && jaVigiando.getIntervalMillis() == 900000L
                    && jaVigiando.isPersisted()) return;
            // Persisted means the job is kept across device reboots.
            js.schedule(new JobInfo.Builder(4201, new ComponentName(ctx, VigiaService.class))
                    .setPeriodic(900000L)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException e) {
            CrashLog.registrarErro(ctx, "agendar o vigia", e);
        }
    }

    /** Liga ou desliga os avisos do vigia; ligá-los também agenda o vigia. */
    public static void setNotificationsEnabled(Context ctx, boolean ativo) {
        // The flag is stored inverted, so a missing key reads as false and the warnings count as
        // enabled by default.
        prefs(ctx).edit().putBoolean("vigia_avisos_desligados", !ativo).apply();
        // Disabling does not cancel the job; it keeps running, and only the notification at the
        // end of checkReaderState is suppressed.
        if (ativo) scheduleWatchdog(ctx);
    }

    /** Os avisos do vigia estão ligados? */
    public static boolean areNotificationsEnabled(Context ctx) {
        return !prefs(ctx).getBoolean("vigia_avisos_desligados", false);
    }

    /**
     * Confere o estado do leitor. Se ele já foi ligado e agora está desligado ou
     * ligado mas parado, registra e avisa uma única vez; a linha registrada indica
     * se a economia de bateria está ativa.
     */
    static void checkReaderState(Context ctx) {
        // Registra antes as saídas de processo informadas pelo Android.
        CrashLog.registrarSaidasAndroid(ctx);
        SharedPreferences p = prefs(ctx);
        boolean ligado = isReaderEnabled(ctx);
        // True only when the service is enabled in Settings yet absent from the system's list of
        // running services.
        boolean caiu = ligado && isReaderStopped(ctx);
        // Healthy state resets the warned flag so a later outage warns again; it writes only when
        // the flag is set, to avoid needless edits.
        if (ligado && !caiu) {              // ligado e rodando: nada a dizer
            if (p.getBoolean("vigia_avisou", false)) {
                p.edit().putBoolean("vigia_avisou", false).apply();
            }
            return;
        }
        // A service that was never confirmed on, such as on a fresh install, produces no warning.
        if (!p.getBoolean("vigia_ja_ligado", false)) return;   // nunca foi ligado: nada a avisar
        if (p.getBoolean("vigia_avisou", false)) return;       // já avisou: uma vez só
        // The flag is set before logging and notifying, so a muted warning or one refused for lack
        // of permission still counts as given for this outage.
        p.edit().putBoolean("vigia_avisou", true).apply();
        // For example, enabled but not running gives caiu true and logs "LIGADO MAS PARADO";
        // disabled in Settings gives caiu false and logs "DESLIGADO".
        CrashLog.registrarLinha(ctx, "vigia: leitor encontrado " + (caiu ? "LIGADO MAS PARADO" : "DESLIGADO")
                + (app.fare.PowerState.isBatterySaverOn(ctx) ? " (economia de bateria ainda ativa)" : ""));
        if (areNotificationsEnabled(ctx)) showReaderOffNotification(ctx, caiu);
    }

    /**
     * O leitor está ligado nos Ajustes, mas não aparece na lista de serviços de
     * acessibilidade ativos que o sistema entrega: ligado mas parado.
     */
    static boolean isReaderStopped(Context ctx) {
        // A disabled service returns false so callers classify it as off, not as stopped.
        if (!isReaderEnabled(ctx)) return false;   // desligado é outra conversa (leitor desligado)
        AccessibilityManager am = (AccessibilityManager)
                ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) return false;              // sem o sistema para perguntar, não acuse
        ComponentName oLeitor = new ComponentName(ctx, LeitorService.class);
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so the reader is
        // found whatever feedback type it declares.
        for (AccessibilityServiceInfo s : am.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            // Entries without resolve or service info cannot be compared and are skipped rather
            // than treated as a match.
            if (s.getResolveInfo() == null || s.getResolveInfo().serviceInfo == null) continue;
            if (oLeitor.equals(new ComponentName(
                    s.getResolveInfo().serviceInfo.packageName,
                    s.getResolveInfo().serviceInfo.name))) return false;   // está rodando
        }
        return true;   // ligado, mas fora da lista do sistema
    }

    private static void showReaderOffNotification(Context ctx, boolean caiu) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Notification channels exist only from Android O on, and creating one again with the same
        // id on each warning is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel ch = NotificationChannels.create(
                    "leitor_desligado", "Leitor desligado",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Avisa quando a leitura de ofertas foi desligada.");
            nm.createNotificationChannel(ch);
        }

        // Tocar no aviso abre os ajustes de acessibilidade.
        PendingIntent abrirAjustes = PendingIntent.getActivity(ctx, 0,
                new android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ação "Não avisar mais", entregue a VigiaAcao.
        PendingIntent naoAvisar = PendingIntent.getBroadcast(ctx, 1,
                new android.content.Intent(ctx, VigiaAcao.class)
                        .setAction("com.garbedor.corridas.leitor.NAO_AVISAR"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Title, body and expanded text all follow caiu: stopped asks for an off-and-on toggle,
        // disabled asks to switch the service back on.
        String titulo = caiu ? "O leitor do MobAI parou"
                             : "O leitor do MobAI foi desligado";
        String corpo = caiu ? "Toque, escolha MobAI, desligue e ligue de novo."
                            : "Se não foi você, toque para religar: MobAI → ligar.";
        String textoExpandido = (caiu
                ? "Toque aqui, escolha MobAI, desligue e ligue de novo. "
                : "Se não foi você, toque aqui, escolha MobAI e ligue de novo. ")
                + "Para não acontecer mais: abra o leitor do MobAI e siga "
                + "\"Para o leitor não desligar sozinho\".";
        // Before O there is no channel, so the high priority is set directly on the builder.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationFactory.newBuilder(ctx, "leitor_desligado")
                : new Notification.Builder(ctx).setPriority(Notification.PRIORITY_HIGH);
        // Auto-cancel removes the warning once tapped, and the extra action sends the broadcast
        // built above.
        Notification n = b
                .setSmallIcon(RideSession.notificationIcon)
                .setContentTitle(titulo)
                .setContentText(corpo)
                .setStyle(new Notification.BigTextStyle().bigText(textoExpandido))
                .setContentIntent(abrirAjustes)
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "Não avisar mais", naoAvisar).build())
                .build();
        try {
            // Posting under 4201 replaces an earlier warning instead of stacking a second one.
            nm.notify(4201, n);
        } catch (SecurityException e) {
            // Sem permissão de notificação: só registra.
            CrashLog.registrarLinha(ctx, "vigia: sem permissão de notificação");
        }
    }

    /** Desliga os avisos do vigia e cancela o aviso que estiver na tela. */
    static void stopWatching(Context ctx) {
        // This only mutes the warnings; the scheduled job is left in place.
        setNotificationsEnabled(ctx, false);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(4201);
    }

    /** O serviço de acessibilidade do leitor está ligado nos Ajustes? */
    public static boolean isReaderEnabled(Context ctx) {
        // The setting may be null when no service is enabled, and containsComponent returns false
        // for that.
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return containsComponent(enabled, new ComponentName(ctx, LeitorService.class));
    }

    /**
     * Confere se a lista de serviços ativos (separados por ':') contém exatamente
     * este componente (pacote + serviço), e não só um pedaço de texto.
     */
    static boolean containsComponent(String listaAtivos, ComponentName componente) {
        // Null or empty input means no enabled services, so the answer is false.
        if (listaAtivos == null || listaAtivos.isEmpty()) return false;
        // Splitting on ':' turns "p/.A:p/.B" into two entries, and each is compared whole, so a
        // name that only contains the reader's name as a substring does not match.
        for (String item : listaAtivos.split(":")) {
            // unflattenFromString expands a leading dot, so "p/.A" becomes package p with class
            // p.A; malformed entries give null and are skipped.
            ComponentName cn = ComponentName.unflattenFromString(item.trim());
            if (cn != null && cn.equals(componente)) return true;
        }
        return false;
    }
}
