/*
 * Checks that the sample card of SimuladorActivity, read as visible texts, parses through
 * OfferParser into values matching the card. It also checks that tapping Aceitar swaps the card
 * for the ride status.
 */
package com.garbedor.corridas.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import app.fare.OfferParser;
import app.fare.Oferta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimuladorActivityTest {

    @Test
    public void cartaoDeExemploLidoComoOfertaEAceitarTrocaPeloStatus() {
        SimuladorActivity tela = Robolectric.buildActivity(SimuladorActivity.class).setup().get();
        View raiz = tela.findViewById(android.R.id.content);
        List<String> textos = Telas.textosVisiveis(raiz);
        Oferta oferta = OfferParser.parseOffer(textos);
        // Index 2 is the price text; substring(3) drops the "R$ " prefix, and the comma becomes a
        // dot to match valor.
        String preco = textos.get(2);
        assertEquals(new BigDecimal(preco.substring(3).replace(',', '.')), oferta.valor);
        // Texts 3 and 4 carry the pickup and trip minutes the parser read.
        assertTrue(textos.get(3).startsWith("Buscar passageiro: " + oferta.buscaMin + " min"));
        assertTrue(textos.get(4).startsWith("Viagem: " + oferta.viagemMin + " min"));

        ArrayList<View> botoes = new ArrayList<>();
        raiz.findViewsWithText(botoes, "Aceitar", View.FIND_VIEWS_WITH_TEXT);
        ((Button) botoes.get(0)).performClick();
        List<String> depois = Telas.textosVisiveis(raiz);
        assertTrue(depois.contains("A caminho do passageiro"));
        // After the tap, neither the price nor the button is visible any longer.
        assertTrue(!depois.contains(preco) && !depois.contains("Aceitar"));
    }
}
