/*
 * Keeps a short diagnostic log in private preferences, so it outlives the process. registrarLinha
 * prepends a timestamped line and trims the list to 30 under a class-level lock, and registrarErro
 * first condenses a Throwable into one line. From Android 11 on, registrarSaidasAndroid turns new
 * system exit records into lines and remembers the newest timestamp already logged, so each exit
 * is written once. All lines are joined into one string with a control-character separator.
 */
package com.garbedor.corridas.leitor;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registro curto que SOBREVIVE ao app.
 *
 * Guarda as últimas linhas nas preferências, a mais nova primeiro, e acrescenta
 * os motivos com que o Android encerrou o app.
 */
public abstract class CrashLog {

    /** Quantas linhas o registro guarda. */
    private static final int MAX_LINHAS = 30;

    private static final String CHAVE = "linhas";

    /** Separa as linhas dentro da preferência. */
    private static final String SEPARADOR = "\u001e";

    public static void limparRegistro(Context app) {
        // Only the lines are removed; the exit watermark stays, so exits already logged are not
        // written again after clearing.
        getPreferencias(app).edit().remove(CHAVE).apply();
    }

    /**
     * As linhas do registro, a mais nova primeiro.
     */
    public static List getLinhas(Context app) {
        // This uses the same lock as registrarLinha, so a read never interleaves with its
        // read-modify-write.
        synchronized (CrashLog.class) {
            return lerLinhas(app);
        }
    }

    /** Lê as linhas gravadas. */
    private static List lerLinhas(Context app) {
        String armazenado = getPreferencias(app).getString(CHAVE, "");
        if (armazenado.isEmpty()) return new ArrayList();
        // The split result is copied, since Arrays.asList gives a fixed-size list and
        // registrarLinha inserts and removes.
        return new ArrayList(Arrays.asList(armazenado.split(SEPARADOR)));
    }

    /**
     * Anexa uma linha ao registro, com data e hora, mantendo só as mais novas.
     */
    public static void registrarLinha(Context app, String texto) {
        if (app == null) return;
        try {
            // A new SimpleDateFormat is made per call because that class is not thread-safe; the
            // format has no year.
            String data = new SimpleDateFormat(
                    "dd/MM HH:mm:ss", Locale.ROOT).format(new Date());
            // A null texto throws NullPointerException here, which the catch below absorbs, so
            // nothing is written.
            String linha = data + " " + texto.replace(SEPARADOR, " ");

            synchronized (CrashLog.class) {
                List linhas = lerLinhas(app);
                linhas.add(0, linha);
                // The newest line sits at index 0, so trimming from the end drops the oldest.
                while (linhas.size() > MAX_LINHAS) {
                    linhas.remove(linhas.size() - 1);
                }
                // commit writes synchronously, so the line is stored before the method returns,
                // even if the process dies soon after.
                getPreferencias(app).edit()
                        .putString(CHAVE, TextUtils.join(SEPARADOR, linhas))
                        .commit();
            }
        } catch (RuntimeException ignorado) {
            // Falha ao gravar o registro é ignorada.
        }
    }

    /**
     * Registra os motivos com que o Android encerrou o app desde a última
     * consulta (Android 11 em diante).
     */
    public static void registrarSaidasAndroid(Context app) {
        // getHistoricalProcessExitReasons exists only from API 30, so older systems return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager gerenciador = (ActivityManager)
                    app.getSystemService(Context.ACTIVITY_SERVICE);
            if (gerenciador == null) return;

            // This is the newest exit timestamp already logged; on the first run it is 0, so every
            // returned record counts as new.
            long vistoAte = getPreferencias(app).getLong("saida_vista_ate", 0);

            // At most the five latest records are requested, so older exits are never seen.
            List<ApplicationExitInfo> saidas = gerenciador.getHistoricalProcessExitReasons(
                    app.getPackageName(), 0, 5);
            long maisNovo = vistoAte;
            // Da mais antiga para a mais nova.
            for (int i = saidas.size() - 1; i >= 0; i--) {
                ApplicationExitInfo saida = saidas.get(i);
                if (saida.getTimestamp() <= vistoAte) continue;
                maisNovo = Math.max(maisNovo, saida.getTimestamp());
                registrarLinha(app, "o Android encerrou o MobAI às "
                        + new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ROOT)
                        .format(new Date(saida.getTimestamp()))
                        + ": " + motivoSaida(saida.getReason())
                        + " (importância " + saida.getImportance() + ")");
            }
            // The watermark is saved only after the lines and only when something new was logged,
            // so a failure midway logs those exits again rather than losing them.
            if (maisNovo > vistoAte) {
                getPreferencias(app).edit()
                        .putLong("saida_vista_ate", maisNovo).apply();
            }
        } catch (RuntimeException erro) {
            // registrarLinha swallows its own failures, so this fallback does not throw in turn.
            registrarErro(app, "ler as saídas do Android", erro);
        }
    }

    /**
     * O motivo de saída do Android, em texto.
     */
    static String motivoSaida(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "saiu sozinho";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "sinal do sistema (morto de uma vez)";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "pouca memória";
            case ApplicationExitInfo.REASON_CRASH:
                return "erro no app (crash)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "erro no código nativo";
            case ApplicationExitInfo.REASON_ANR:
                return "app travado (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "erro ao iniciar";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "permissão mudou";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "uso excessivo de recursos";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "forçar parada (pelo motorista ou pela economia de bateria da marca)";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "parado junto com outros apps";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "um app de que o MobAI depende fechou";
            case ApplicationExitInfo.REASON_OTHER:
                return "outro motivo";
            case ApplicationExitInfo.REASON_FREEZER:
                return "app congelado pelo sistema";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "o estado do app mudou (ativado/desativado)";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "o MobAI foi atualizado (APK novo)";
            default:
                // Unknown codes keep their number in the text.
                return "motivo desconhecido (" + reason + ")";
        }
    }

    /**
     * Resume um erro em uma linha: a classe, até três pontos do código do
     * app na pilha e a classe da causa.
     */
    static String descreverErro(Throwable erro) {
        if (erro == null) {
            return "(erro sem detalhe)";
        }
        StringBuilder linha = new StringBuilder(
                erro.getClass().getName());
        int mostrados = 0;
        for (StackTraceElement elemento : erro.getStackTrace()) {
            // Only frames from the app's own package count, each shown as simple class name,
            // method and line, at most three, joined by arrows.
            if (!elemento.getClassName().startsWith("com.garbedor.corridas")) continue;
            linha.append(mostrados++ == 0 ? " em " : " ← ")
                    .append(elemento.getClassName().substring(
                            elemento.getClassName().lastIndexOf('.') + 1))
                    .append('.')
                    .append(elemento.getMethodName())
                    .append(':').append(elemento.getLineNumber());
            if (mostrados == 3) break;
        }
        if (mostrados == 0) {
            // An error that never passed through the app's own code gets a marker instead of
            // frames.
            linha.append(" (fora do código do MobAI)");
        }
        Throwable causa = erro.getCause();
        // Only the cause's class is appended, not its message or frames; a cause that is the error
        // itself is skipped.
        if (causa != null && causa != erro) {
            linha.append(" | causa: ").append(causa.getClass().getName());
        }
        return linha.toString();
    }

    /**
     * Grava no registro que {@code operacao} falhou e <b>como</b>, em uma
     * linha.
     */
    public static void registrarErro(Context app, String operacao, Throwable erro) {
        registrarLinha(app, "erro em " + operacao + ": " + descreverErro(erro));
    }

    private static SharedPreferences getPreferencias(Context app) {
        // This file is separate from the pairing preferences, so desparear, which clears its own
        // file, leaves the log untouched.
        return app.getSharedPreferences("leitor_registro", Context.MODE_PRIVATE);
    }
}
