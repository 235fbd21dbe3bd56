/*
 * Plain JUnit tests, with no Robolectric runner, of the pure offer logic: OfferParser reading card
 * texts, OfferAnalyzer rating with default settings, Oferta keys, RastreadorOfertas confirming and
 * expiring sightings, and RideTracker telling a repeated offer from the ride screen.
 */
package com.garbedor.corridas.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.fare.OfferParser;
import app.fare.Oferta;
import app.fare.Settings2;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class LeituraOfertaTest {

    @Test
    public void cartaoComBuscaEViagemViraOfertaAvaliada() {
        // Comma decimals in the texts become BigDecimal values with the same digits and scale,
        // such as "23,45" to 23.45.
        Oferta oferta = OfferParser.parseOffer(Arrays.asList(
                "UberX", "R$ 23,45", "3 min (1,2 km) de distância", "Viagem de 12 min (5,6 km)", "Aceitar"));
        assertEquals(new BigDecimal("23.45"), oferta.valor);
        assertEquals(new BigDecimal("1.2"), oferta.buscaKm);
        assertEquals(3, oferta.buscaMin);
        assertEquals(new BigDecimal("5.6"), oferta.viagemKm);
        assertEquals(12, oferta.viagemMin);

        OfferAnalyzer.Avaliacao avaliacao = OfferAnalyzer.avaliar(oferta, Settings2.defaults());
        assertEquals("OTIMA", avaliacao.tipo);
        // 1.2 + 5.6 km, expected with scale 3. Net gain is 23.45 minus 4.76 (6.8 km at 0.70 per
        // km) = 18.69, and 18.69 over 15 minutes × 60 gives 74.76 per hour.
        assertEquals(new BigDecimal("6.800"), avaliacao.totalKm);
        assertEquals(new BigDecimal("18.69"), avaliacao.ganhoLiquido);
        assertEquals(new BigDecimal("74.76"), avaliacao.ganhoPorHora);
    }

    @Test
    public void textoSemPrecoNaoEOferta() {
        // Without a price line the texts give null, not an offer.
        assertNull(OfferParser.parseOffer(Arrays.asList("3 min (1,2 km) de distância", "Viagem de 12 min (5,6 km)")));
    }

    @Test
    public void avaliacaoRecusaSemLucroERejeitaOfertaSemDistancia() {
        // 2.00 for 5 km is below a 3.50 cost at 0.70 per km, so the rating is RECUSAR; zero pickup
        // km and minutes stand for no pickup leg.
        Oferta barata = new Oferta(new BigDecimal("2.00"), BigDecimal.ZERO, 0, new BigDecimal("5"), 10);
        assertEquals("RECUSAR", OfferAnalyzer.avaliar(barata, Settings2.defaults()).tipo);
        // Zero total km throws rather than rating, because per-km values would have no divisor.
        Oferta semDistancia = new Oferta(new BigDecimal("20.00"), BigDecimal.ZERO, 0, BigDecimal.ZERO, 10);
        assertThrows(IllegalArgumentException.class, () -> OfferAnalyzer.avaliar(semDistancia, Settings2.defaults()));
    }

    @Test
    public void chaveTemPrecoEOsDoisTrechosEAssinaturaSoOsTrechos() {
        Oferta oferta = new Oferta(new BigDecimal("20.00"), new BigDecimal("1.50"), 3, new BigDecimal("5"), 10);
        // Same numbers at other scales; stripTrailingZeros makes the keys equal.
        Oferta igual = new Oferta(new BigDecimal("20.0"), new BigDecimal("1.5"), 3, new BigDecimal("5.0"), 10);
        Oferta outraBusca = new Oferta(new BigDecimal("20.00"), new BigDecimal("2"), 3, new BigDecimal("5"), 10);
        Oferta outroPreco = new Oferta(new BigDecimal("21.00"), new BigDecimal("1.5"), 3, new BigDecimal("5"), 10);
        assertEquals(oferta.chave(), igual.chave());
        assertNotEquals(oferta.chave(), outraBusca.chave());
        assertNotEquals(oferta.chave(), outroPreco.chave());
        // assinatura leaves the price out, so a new price on the same legs keeps it.
        assertEquals(oferta.assinatura(), outroPreco.assinatura());
        assertNotEquals(oferta.assinatura(), outraBusca.assinatura());
    }

    @Test
    public void rastreadorConfirmaSoDepoisDoTempoDeLeituraEDescartaAsParadas() {
        RastreadorOfertas rastreador = new RastreadorOfertas();
        Oferta oferta = new Oferta(new BigDecimal("20.00"), new BigDecimal("1"), 3, new BigDecimal("4"), 10);
        // First sighting at 0 ms is NEW, at 300 ms still waiting, at 700 ms confirmed.
        assertEquals(RastreadorOfertas.ResultadoRastreio.NOVA, rastreador.registrar("uber", oferta, 0));
        assertEquals(RastreadorOfertas.ResultadoRastreio.ESPERANDO, rastreador.registrar("uber", oferta, 300));
        assertEquals(RastreadorOfertas.ResultadoRastreio.CONFIRMADA, rastreador.registrar("uber", oferta, 700));

        rastreador.registrar("uber", oferta, 1000);
        rastreador.registrar("uber", oferta, 1100);
        // Sightings at 1000 and 1100 ms are the only ones that match vistas 2 and duracaoMs 100,
        // so the sightings up to confirmation are not counted. Counting them would give 3
        // sightings over 400 ms.
        RastreadorOfertas.OfertaExpirada expirada = rastreador.removerExpiradas(2400).get(0);
        assertEquals(oferta.chave(), expirada.origem);
        assertEquals(2, expirada.vistas);
        assertEquals(100, expirada.duracaoMs);
    }

    @Test
    public void memoriaSeparaAMesmaOfertaDaTelaDaCorrida() {
        RideTracker memoria = new RideTracker();
        Oferta oferta = new Oferta(new BigDecimal("20.00"), new BigDecimal("1"), 3, new BigDecimal("4"), 10);
        memoria.registrar("uber", oferta, 0);
        assertEquals(RideTracker.Situacao.MESMA_OFERTA, memoria.classificar("uber", oferta, 500));
        Oferta telaDaCorrida = new Oferta(new BigDecimal("20.0"), BigDecimal.ZERO, 0, new BigDecimal("4"), 12);
        // Same price and trip distance, but with no pickup leg and 12 trip minutes instead of 10,
        // the offer is classed as the ride's own screen rather than the same offer.
        assertEquals(RideTracker.Situacao.TELA_DA_CORRIDA, memoria.classificar("uber", telaDaCorrida, 1000));
    }
}
