/*
 * Stand-in for the reader's server, for runs and tests on this machine; only the JDK is used.
 * It answers the three calls SessionTrace makes:
 *  - POST .../leitor/parear/conta {"codigo"}: {"conta"} of the account with that pairing code;
 *  - POST .../leitor/parear {"codigo"}: a new device key {"chave"} and the {"conta"};
 *  - POST .../leitor/oferta with the header X-Chave-Aparelho: keeps the offer for the account of
 *    that key and prints it as one line; an unknown key gets 401.
 * An unknown pairing code gets 404 with a {"detail"} message for the driver.
 *
 * Start: java stubs/servidor/ServidorLeitor.java PORTA conta=CODIGO [conta=CODIGO ...]
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServidorLeitor {
    /** Código de pareamento → conta. */
    private final Map<String, String> contaPorCodigo;
    /** Chave do aparelho → conta. */
    private final Map<String, String> contaPorChave = new ConcurrentHashMap<>();
    /** Ofertas recebidas, por conta, na ordem de chegada. */
    private final Map<String, List<Map<String, String>>> ofertas = new ConcurrentHashMap<>();
    private HttpServer http;

    public ServidorLeitor(Map<String, String> contaPorCodigo) {
        this.contaPorCodigo = contaPorCodigo;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> contas = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int igual = args[i].lastIndexOf('=');
            contas.put(args[i].substring(igual + 1), args[i].substring(0, igual));
        }
        int porta = new ServidorLeitor(contas).iniciar(Integer.parseInt(args[0]));
        System.out.println("servidor do leitor em http://127.0.0.1:" + porta + "/api/v1, "
                + contas.size() + " conta(s)");
    }

    /** Escuta em 127.0.0.1 na porta dada (0: uma livre) e devolve a porta. */
    public int iniciar(int porta) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/", this::atender);
        http.start();
        return http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    /** As ofertas recebidas para a conta, cada uma com os campos que o aparelho mandou. */
    public List<Map<String, String>> ofertasDa(String conta) {
        return new ArrayList<>(ofertas.getOrDefault(conta, List.of()));
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath();
            if (!"POST".equals(troca.getRequestMethod())) {
                responder(troca, 405, "{\"detail\":\"Use POST.\"}");
                return;
            }
            Map<String, String> corpo = lerObjeto(
                    new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (caminho.endsWith("/leitor/parear/conta") || caminho.endsWith("/leitor/parear")) {
                String conta = contaPorCodigo.get(String.valueOf(corpo.get("codigo")));
                if (conta == null) {
                    responder(troca, 404, "{\"detail\":\"Código não encontrado. Confira o código na sua conta.\"}");
                } else if (caminho.endsWith("/conta")) {
                    responder(troca, 200, "{\"conta\":" + texto(conta) + "}");
                } else {
                    String chave = UUID.randomUUID().toString();
                    contaPorChave.put(chave, conta);
                    responder(troca, 200, "{\"chave\":" + texto(chave) + ",\"conta\":" + texto(conta) + "}");
                }
            } else if (caminho.endsWith("/leitor/oferta")) {
                String chave = troca.getRequestHeaders().getFirst("X-Chave-Aparelho");
                String conta = chave == null ? null : contaPorChave.get(chave);
                if (conta == null) {
                    responder(troca, 401, "{\"detail\":\"Aparelho não pareado.\"}");
                    return;
                }
                ofertas.computeIfAbsent(conta, c -> new CopyOnWriteArrayList<>()).add(corpo);
                System.out.println("oferta de " + conta + ": " + corpo.get("id") + " " + corpo.get("status")
                        + " " + corpo.get("plataforma") + " R$ " + corpo.get("valor")
                        + " busca " + corpo.get("busca_min") + " min " + corpo.get("busca_km") + " km"
                        + " viagem " + corpo.get("viagem_min") + " min " + corpo.get("viagem_km") + " km"
                        + " lida há " + corpo.get("lida_ha_s") + " s");
                responder(troca, 200, "{}");
            } else {
                responder(troca, 404, "{\"detail\":\"Caminho desconhecido.\"}");
            }
        } catch (IllegalArgumentException erro) {
            responder(troca, 400, "{\"detail\":\"Pedido inválido.\"}");
        }
    }

    private static void responder(HttpExchange troca, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    private static String texto(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Lê um objeto JSON plano: chaves com textos, números ou literais, sem objetos aninhados. */
    static Map<String, String> lerObjeto(String json) {
        Map<String, String> campos = new LinkedHashMap<>();
        int[] pos = {pularEspacos(json, 0)};
        esperar(json, pos, '{');
        pos[0] = pularEspacos(json, pos[0]);
        while (pos[0] < json.length() && json.charAt(pos[0]) != '}') {
            String chave = lerTexto(json, pos);
            pos[0] = pularEspacos(json, pos[0]);
            esperar(json, pos, ':');
            pos[0] = pularEspacos(json, pos[0]);
            String valor;
            if (pos[0] < json.length() && json.charAt(pos[0]) == '"') {
                valor = lerTexto(json, pos);
            } else {
                int fim = pos[0];
                while (fim < json.length() && ",} \t\r\n".indexOf(json.charAt(fim)) < 0) fim++;
                valor = json.substring(pos[0], fim);
                pos[0] = fim;
            }
            campos.put(chave, valor);
            pos[0] = pularEspacos(json, pos[0]);
            if (pos[0] < json.length() && json.charAt(pos[0]) == ',') pos[0] = pularEspacos(json, pos[0] + 1);
        }
        esperar(json, pos, '}');
        return campos;
    }

    private static int pularEspacos(String json, int pos) {
        while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) pos++;
        return pos;
    }

    private static void esperar(String json, int[] pos, char c) {
        if (pos[0] >= json.length() || json.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("esperava " + c);
        }
        pos[0]++;
    }

    private static String lerTexto(String json, int[] pos) {
        esperar(json, pos, '"');
        StringBuilder texto = new StringBuilder();
        while (pos[0] < json.length() && json.charAt(pos[0]) != '"') {
            char c = json.charAt(pos[0]++);
            if (c == '\\' && pos[0] < json.length()) {
                char e = json.charAt(pos[0]++);
                switch (e) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        c = (char) Integer.parseInt(json.substring(pos[0], Math.min(json.length(), pos[0] + 4)), 16);
                        pos[0] += 4;
                        break;
                    default: c = e;
                }
            }
            texto.append(c);
        }
        esperar(json, pos, '"');
        return texto.toString();
    }
}
