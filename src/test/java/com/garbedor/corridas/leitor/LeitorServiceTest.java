/*
 * Drives LeitorService through Telas with fake windows from the UBER package and reads its bubble
 * overlay and its DebugLog entries. An offer that stays on screen is rated and shown, and a screen
 * without legs gets no bubble. The screen that follows an offer, or a tap on it, decides whether
 * the offer ends as accepted or lost.
 */
package com.garbedor.corridas.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityEvent;

import app.fare.DebugLog;
import app.fare.OfferParser;
import app.fare.Oferta;
import app.fare.Settings2;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeitorServiceTest {
    static final String UBER = "com.ubercab.driver";
    /**
     * Card texts in screen order: product, price, pickup leg, trip leg, button.
     */
    static final List<String> OFERTA = Arrays.asList(
            "UberX", "R$ 18,90", "4 min (1,3 km) de distância", "Viagem de 15 min (7,2 km)", "Aceitar");

    private LeitorService leitor;

    /**
     * DebugLog is cleared before each test because Telas.registro reads all of it.
     */
    @Before
    public void ligar() {
        DebugLog.clear();
        leitor = Telas.ligarLeitor();
    }

    @Test
    public void ofertaConfirmadaMostraAvaliacaoEFraseDeCaminhoEncerraComoAceita() {
        Telas.mostrar(leitor, UBER, OFERTA);
        Telas.esperar(300);
        // At 300 ms the offer is not yet confirmed, so no bubble is up; by 1000 ms in total it is.
        assertTrue(Telas.bolha(leitor).isEmpty());
        Telas.esperar(700);

        Oferta oferta = OfferParser.parseOffer(OFERTA);
        assertEquals("OTIMA", OfferAnalyzer.avaliar(oferta, Settings2.defaults()).tipo);
        // The numbers trace to 8.5 km and 19 min: 18.90 / 8.5 = 2.22 per km, and profit 12.94
        // (18.90 minus 5.96 cost, which is 0.70 per km) × 60 / 19 = 40.86 per hour. 12.94 / 18.90
        // is 68.5%, shown as 68%.
        assertEquals(Arrays.asList("ÓTIMA", "  lucro R$ 12,94", "R$ 2,22/km  ·  R$ 40,86/h  ·  margem 68%"),
                Telas.bolha(leitor).subList(0, 3));
        // The log line pairs the rating with the offer's chave.
        assertTrue(Telas.registro(), Telas.registro().contains("OTIMA " + oferta.chave()));

        Telas.mostrar(leitor, UBER, Arrays.asList("A caminho do passageiro", "Rua das Flores, 120"));
        Telas.esperar(3000);
        // The accepted outcome is logged only after the follow-up screen has been watched for a
        // while.
        assertTrue(Telas.registro(), Telas.registro().contains("leitor concluiu: aceita (tela de corrida aceita)"));
    }

    @Test
    public void telaSemOfertaNaoMostraBolha() {
        // A price text alone ("R$ 54,20") with no legs is not read as an offer.
        Telas.mostrar(leitor, UBER, Arrays.asList("Você está online", "Ganhos de hoje R$ 54,20"));
        Telas.esperar(2000);
        assertTrue(Telas.registro().contains("nenhuma oferta reconhecida"));
        assertTrue(Telas.bolha(leitor).isEmpty());
    }

    @Test
    public void toqueEmRecusarEncerraComoPerdida() {
        Telas.mostrar(leitor, UBER, OFERTA);
        Telas.esperar(1000);
        // A click event with the text "Recusar" from the same package, followed by an idle screen,
        // makes the offer end as lost.
        leitor.onAccessibilityEvent(Telas.evento(AccessibilityEvent.TYPE_VIEW_CLICKED, UBER, "Recusar"));
        Telas.mostrar(leitor, UBER, Arrays.asList("Você está online", "Procurando corridas"));
        Telas.esperar(3000);
        assertTrue(Telas.registro(), Telas.registro().contains("leitor concluiu: perdida (tocou em recusar)"));
    }
}
