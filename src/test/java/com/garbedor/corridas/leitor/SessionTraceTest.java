/*
 * Runs a local ServidorLeitor for each test and points SessionTrace at it through the
 * "leitor.servidor" system property. The tests cover pairing with a code and sending a seen offer
 * and its outcome. They also cover the server's message for an unknown code, unpairing when the
 * server refuses the stored key, and sending nothing while unpaired. SessionTrace answers through
 * callbacks, so helpers wait on futures with a 10 s limit.
 */
package com.garbedor.corridas.leitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import app.fare.DebugLog;
import app.fare.OfferParser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorLeitor;

@RunWith(RobolectricTestRunner.class)
public class SessionTraceTest {
    /**
     * The only pairing code the server knows, mapped to its account.
     */
    private static final Map<String, String> CONTAS = Map.of("ana_2024-x", "ana@exemplo");

    private final Application app = RuntimeEnvironment.getApplication();
    private ServidorLeitor servidor;

    @Before
    public void iniciarServidor() throws Exception {
        DebugLog.clear();
        servidor = iniciar();
    }

    @After
    public void pararServidor() {
        // The property is cleared so that no later test reaches a stopped server.
        servidor.parar();
        System.clearProperty("leitor.servidor");
    }

    private static ServidorLeitor iniciar() throws Exception {
        ServidorLeitor novo = new ServidorLeitor(CONTAS);
        // The base URL uses the port that iniciar(0) returns, so each server gets its own port.
        System.setProperty("leitor.servidor", "http://127.0.0.1:" + novo.iniciar(0) + "/api/v1");
        return novo;
    }

    /** Pareia e devolve {conta, erro}. */
    private String[] parear(String codigo) throws Exception {
        // The callback completes the future, and get blocks until then or fails after 10 s with
        // TimeoutException.
        CompletableFuture<String[]> resultado = new CompletableFuture<>();
        SessionTrace.parear(app, codigo, (conta, erro) -> resultado.complete(new String[] {conta, erro}));
        return resultado.get(10, TimeUnit.SECONDS);
    }

    /** Espera os envios já pedidos: a consulta roda na mesma thread, depois deles. */
    private static void esperarEnvios() throws Exception {
        CompletableFuture<String> feito = new CompletableFuture<>();
        // The account found is ignored; only the callback running matters.
        SessionTrace.buscarConta("ana_2024-x", (conta, erro) -> feito.complete(conta));
        feito.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aparelhoPareadoEnviaAOfertaVistaEODesfecho() throws Exception {
        // A successful pairing gives the account and a null error, and the pairing is kept, as
        // isPareado and getConta show.
        assertArrayEquals(new String[] {"ana@exemplo", null}, parear("ana_2024-x"));
        assertTrue(SessionTrace.isPareado(app));
        assertEquals("ana@exemplo", SessionTrace.getConta(app));

        LeitorService leitor = Telas.ligarLeitor();
        Telas.mostrar(leitor, LeitorServiceTest.UBER, LeitorServiceTest.OFERTA);
        Telas.esperar(1000);
        Telas.mostrar(leitor, LeitorServiceTest.UBER, Arrays.asList("A caminho do passageiro"));
        Telas.esperar(3000);
        // The sends are awaited before the server is read; otherwise the list could still be
        // empty.
        esperarEnvios();

        List<Map<String, String>> recebidas = servidor.ofertasDa("ana@exemplo");
        // One record when the offer is seen, then one when it ends as accepted.
        assertEquals(2, recebidas.size());
        Map<String, String> vista = recebidas.get(0);
        assertEquals("vista", vista.get("status"));
        assertEquals("uber", vista.get("plataforma"));
        // Values go out with a dot and keep their scale: "R$ 18,90" becomes "18.90" and "1,3 km"
        // becomes "1.3".
        assertEquals("18.90", vista.get("valor"));
        assertEquals("1.3", vista.get("busca_km"));
        assertEquals("4", vista.get("busca_min"));
        assertEquals("7.2", vista.get("viagem_km"));
        assertEquals("15", vista.get("viagem_min"));
        assertEquals("aceita", recebidas.get(1).get("status"));
        // The shared id ties the outcome to the seen offer.
        assertEquals(vista.get("id"), recebidas.get(1).get("id"));
    }

    @Test
    public void codigoErradoDaAMensagemDoServidorENaoPareia() throws Exception {
        // An unknown code gives a null account plus the server's message, and pairing is not kept.
        String[] resultado = parear("outro_codigo");
        assertNull(resultado[0]);
        assertEquals("Código não encontrado. Confira o código na sua conta.", resultado[1]);
        assertFalse(SessionTrace.isPareado(app));
    }

    @Test
    public void chaveRecusadaDesfazOPareamento() throws Exception {
        parear("ana_2024-x");
        servidor.parar();
        // The fresh server, on a new port, is built from CONTAS alone. The test expects it to
        // refuse the stored key on the next send, which clears both the pairing and the account.
        servidor = iniciar();
        SessionTrace.registrarOferta(app, "id-1", "vista", "uber",
                OfferParser.parseOffer(LeitorServiceTest.OFERTA), SystemClock.elapsedRealtime());
        esperarEnvios();
        assertFalse(SessionTrace.isPareado(app));
        assertEquals("", SessionTrace.getConta(app));
    }

    @Test
    public void semPareamentoNadaEEnviado() throws Exception {
        // With no pairing, registrarOferta sends nothing even after the queue is drained.
        SessionTrace.registrarOferta(app, "id-1", "vista", "uber",
                OfferParser.parseOffer(LeitorServiceTest.OFERTA), SystemClock.elapsedRealtime());
        esperarEnvios();
        assertTrue(servidor.ofertasDa("ana@exemplo").isEmpty());
    }
}
