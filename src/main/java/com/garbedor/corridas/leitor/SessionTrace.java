/*
 * Pairs the device with a server account and then uploads each offer read, in order, as HTTPS JSON
 * POSTs. parear and buscarConta send the typed code, and parear stores the returned device key and
 * account in private preferences. The presence of that key is what isPareado and registrarOferta
 * check. registrarOferta appends a JSON snapshot to the shared queue and schedules enviarFila on
 * the single worker, which drains the queue front to back through requisicao. The queue is guarded
 * by synchronizing on it, because pairing changes clear it from other threads.
 */
package com.garbedor.corridas.leitor;

import app.fare.Oferta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pareamento com o servidor e envio do rastro da sessão.
 *
 * O pareamento liga este aparelho à conta do código que o motorista digita.
 * Depois disso a chave do aparelho fica guardada, e cada oferta lida vai para
 * o servidor, na ordem em que foi lida.
 *
 * O rastro só é enviado quando existe uma conta pareada. Sem isso, nada sai
 * do aparelho.
 *
 * Toda chamada de rede roda numa thread, e a principal nunca espera.
 */
public abstract class SessionTrace {

    private static final String PREFERENCIAS = "conta";
    private static final String CHAVE = "chave";
    private static final String CONTA = "conta";

    /**
     * One worker thread runs every request, so pairing calls and queue drains run one at a time
     * and two drains never race for the same head item.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Ofertas à espera de envio: cada item é {oferta em JSON, instante da leitura}. */
    private static final ArrayDeque<Object[]> fila = new ArrayDeque<>();

    /** Resposta do pareamento ou da consulta de conta. */
    public interface ResultadoParear {
        /** Chamado na thread de rede, com a conta ou com a mensagem de erro. */
        void concluir(String resumoConta, String erro);
    }

    public static boolean isPareado(Context context) {
        // Only the stored key is checked, so a key without an account still counts as paired.
        return getChave(context) != null;
    }

    /** A conta pareada, para exibir. */
    public static String getConta(Context context) {
        return getPreferencias(context).getString(CONTA, "");
    }

    /** Confere o formato do código: de 8 a 64 letras, dígitos, '_' ou '-'. */
    public static boolean isChaveValida(String chave) {
        // For example "ab_12-xy" (8 characters) passes, while "abc", a 65-character code, or one
        // with a space or accent fails.
        return chave != null && chave.matches("[A-Za-z0-9_-]{8,64}");
    }

    /**
     * Consulta no servidor a conta correspondente ao código, sem parear.
     */
    public static void buscarConta(String codigo, ResultadoParear resultado) {
        // Nothing is stored here; a reply without a "conta" field throws JSONException and is
        // reported with the generic connection message.
        executor.execute(() -> {
            try {
                JSONObject resposta = requisicao(
                        "/leitor/parear/conta",
                        new JSONObject().put("codigo", codigo), null);
                resultado.concluir(resposta.getString(CONTA), null);
            } catch (Exception e) {
                resultado.concluir(null, mensagemErro(e));
            }
        });
    }

    /**
     * Liga este aparelho à conta do código e guarda a chave e a conta que o
     * servidor devolve.
     */
    public static void parear(Context app, String codigo,
                              ResultadoParear resultado) {
        Context contexto = app.getApplicationContext();

        executor.execute(() -> {
            try {
                JSONObject resposta = requisicao(
                        "/leitor/parear",
                        new JSONObject().put("codigo", codigo), null);

                // O rastro que ainda estava na fila não é desta conta.
                synchronized (fila) {
                    fila.clear();
                }

                // getString runs before apply, so a reply missing either field throws and leaves
                // the stored pairing as it was; apply updates memory at once, so getChave sees the
                // new key immediately.
                getPreferencias(contexto).edit()
                        .putString(CHAVE, resposta.getString(CHAVE))
                        .putString(CONTA, resposta.getString(CONTA))
                        .apply();

                resultado.concluir(resposta.getString(CONTA), null);
            } catch (Exception e) {
                resultado.concluir(null, mensagemErro(e));
            }
        });
    }

    /** Texto para o motorista, sem jargão técnico. */
    private static String mensagemErro(Exception erro) {
        // Only server errors carry a message for the driver, either the server's "detail" or
        // "Erro" plus the status; any other failure, including a malformed reply, gets the fixed
        // offline text.
        if (erro instanceof ApiException) {
            return erro.getMessage();
        }
        return "Sem internet ou servidor fora do ar.";
    }

    /**
     * Desliga este aparelho da conta. O rastro que ainda estava na fila é
     * descartado.
     */
    public static void desparear(Context app) {
        // Both key and account go; because apply updates memory at once, a drain already running
        // sees no key on its next item and discards the rest.
        getPreferencias(app).edit().clear().apply();
        synchronized (fila) {
            fila.clear();
        }
    }

    // ---------------------------------------------------------------------
    // Envio.
    //
    // Tudo entra numa fila FIFO e sai em ordem, na thread de envio.
    // ---------------------------------------------------------------------

    static JSONObject montarOferta(String id, String status, String plataforma, Oferta oferta)
            throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("status", status)
                .put("valor", oferta.valor.toPlainString())
                .put("busca_km", oferta.buscaKm.toPlainString())
                .put("busca_min", oferta.buscaMin)
                .put("viagem_km", oferta.viagemKm.toPlainString())
                .put("viagem_min", oferta.viagemMin);
        if (plataforma != null) {
            json.put("plataforma", plataforma);
        }
        return json;
    }

    /**
     * Põe a oferta na fila de envio, se houver conta pareada. A fila guarda
     * só as 30 mais novas.
     */
    public static void registrarOferta(Context app, String id, String status, String plataforma,
                                       Oferta oferta, long lidaEm) {
        // When unpaired, this returns at once: nothing is queued and no task is scheduled.
        if (getChave(app) == null) {
            return;
        }
        Context contexto = app.getApplicationContext();
        JSONObject json;
        try {
            json = montarOferta(id, status, plataforma, oferta);
        } catch (Exception e) {
            return;
        }
        synchronized (fila) {
            fila.addLast(new Object[]{json, lidaEm});
            // With 30 items waiting, a 31st pushes out the oldest, so a long offline stretch keeps
            // only the latest 30 reads.
            while (fila.size() > 30) {
                fila.removeFirst();
            }
        }
        // Each offer schedules its own drain; usually the first drain empties the queue, and later
        // ones find it empty and return.
        executor.execute(() -> enviarFila(contexto));
    }

    /**
     * Tenta mandar o que está na fila. Item lido há mais de um dia sai sem
     * ser enviado. Erro de rede, 429 ou 5xx encerra sem tirar o item, para
     * tentar de novo no próximo envio; 401 desfaz o pareamento; outra recusa
     * descarta o item. Sem chave, a fila inteira é descartada.
     */
    private static void enviarFila(Context app) {
        while (true) {
            Object[] item;
            synchronized (fila) {
                // The head is peeked, not removed, so an item whose send fails stays in front for
                // the next drain.
                item = fila.peekFirst();
            }
            if (item == null) {
                return;
            }
            // The key is read again for every item, so unpairing or re-pairing mid-drain takes
            // effect on the next send.
            String chave = getChave(app);
            if (chave == null) {
                break;
            }
            // lidaEm must come from SystemClock.elapsedRealtime, the clock subtracted here.
            // 86400000 ms is 24 hours; older items skip the request and are removed below.
            long decorrido = SystemClock.elapsedRealtime() - (Long) item[1];
            if (decorrido <= 86400000L) {
                try {
                    // The JSON is copied through its text before lida_ha_s is added, so the queued
                    // object stays unchanged and a retry recomputes the age. For example, 90500 ms
                    // is sent as 90, and a negative difference as 0.
                    requisicao("/leitor/oferta",
                            new JSONObject(item[0].toString())
                                    .put("lida_ha_s", Math.max(0L, decorrido / 1000L)),
                            chave);
                } catch (ApiException e) {
                    // On 401, desparear wipes the key, account and queue, which ends the drain.
                    if (e.status == 401) {
                        desparear(app);
                        return;
                    }
                    // Rate limiting and server errors keep the item and stop, and no retry is
                    // scheduled here, so it goes out on the drain the next offer triggers; other
                    // statuses fall through and the item is dropped.
                    if (e.status == 429 || e.status >= 500) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            }
            synchronized (fila) {
                // The head is removed only if it is still the same object: while the request ran,
                // pairing may have cleared the queue or the 30-item cap may have dropped it, and a
                // blind removal would discard an unsent item.
                if (fila.peekFirst() == item) {
                    fila.removeFirst();
                }
            }
        }
        // This is reached only when the key vanished mid-drain, so offers queued under the old
        // pairing are never sent.
        synchronized (fila) {
            fila.clear();
        }
    }

    /** Lê a resposta como texto, até cerca de 64 KB, e fecha o fluxo. */
    private static String lerResposta(InputStream entrada) throws IOException {
        if (entrada == null) {
            return "";
        }
        try (InputStream in = entrada) {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int lidos;
            // The size is checked after each read, so the body can exceed 64000 bytes by less than
            // one 4096-byte buffer; reading also stops when read returns 0 or -1.
            while ((lidos = in.read(buffer)) > 0 && saida.size() < 64000) {
                saida.write(buffer, 0, lidos);
            }
            return saida.toString("UTF-8");
        }
    }

    /**
     * POST em JSON para o servidor. Status de erro vira {@link ApiException},
     * com o "detail" da resposta quando houver.
     */
    private static JSONObject requisicao(String caminho, JSONObject corpo, String chave)
            throws IOException, JSONException {
        // Eight-second connect and read timeouts turn a stalled server into an IOException instead
        // of blocking the single worker indefinitely.
        HttpURLConnection conexao = (HttpURLConnection)
                new URL(System.getProperty("leitor.servidor", "https://servidor.example/api/v1") + caminho).openConnection();
        try {
            conexao.setConnectTimeout(8000);
            conexao.setReadTimeout(8000);
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (chave != null) {
                conexao.setRequestProperty("X-Chave-Aparelho", chave);
            }
            byte[] bytes = corpo.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream saida = conexao.getOutputStream()) {
                saida.write(bytes);
            }
            int status = conexao.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null and is
            // then read as an empty body.
            String resposta = lerResposta(status < 400
                    ? conexao.getInputStream() : conexao.getErrorStream());
            if (status >= 400) {
                String mensagem = "Erro " + status;
                try {
                    // If the body is empty, not JSON, or has no "detail", the message stays as for
                    // example "Erro 503".
                    mensagem = new JSONObject(resposta).getString("detail");
                } catch (Exception ignorado) {
                }
                throw new ApiException(status, mensagem);
            }
            // An empty success body becomes an empty object, so callers that need a field fail
            // there with JSONException.
            return resposta.isEmpty() ? new JSONObject() : new JSONObject(resposta);
        } finally {
            conexao.disconnect();
        }
    }

    private static String getChave(Context app) {
        return getPreferencias(app).getString(CHAVE, null);
    }

    private static SharedPreferences getPreferencias(Context app) {
        return app.getApplicationContext().getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    /** Resposta de erro do servidor, com o status HTTP. */
    static final class ApiException extends IOException {
        /**
         * This extends IOException, so a generic catch also takes it; enviarFila catches it first
         * to branch on the status.
         */
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
