/*
 * Debounces repeated readings of offers, keyed by source code plus the offer's chave, so that an
 * offer counts only once it has been read steadily. registrar returns NOVA on first sight or after
 * a gap of more than 1200 ms. It returns ESPERANDO for less than 600 ms after the first reading,
 * or while the reading looks like a recent duplicate, and CONFIRMADA after that, clearing all
 * tracking. removerExpiradas drops and reports entries not seen for more than 1200 ms, and
 * tempoRestante says how soon the nearest pending entry reaches 600 ms.
 */
package com.garbedor.corridas.leitor;

import app.fare.Oferta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RastreadorOfertas {
    /** Uma leitura sem repeticao ha mais que isto deixa de contar. */
    private static final long ATRASO_RECUSADA_MS = 1200L;
    /** Tempo minimo entre a primeira leitura e a confirmacao. */
    private static final long TEMPO_LEITURA_MS = 600L;

    /**
     * Keyed by "codigo|chave"; LinkedHashMap keeps insertion order.
     */
    private final Map<String, Rastreio> ofertas = new LinkedHashMap<>();

    private static boolean mesmoTrecho(BigDecimal km, int minutos, BigDecimal outroKm, int outroMinutos) {
        // BigDecimal compareTo ignores scale, so 20.0 equals 20.00.
        return minutos == outroMinutos && km.compareTo(outroKm) == 0;
    }

    private static boolean temBusca(Oferta oferta) {
        // An offer has a pickup leg when its minutes or its km are positive.
        return oferta.buscaMin > 0 || oferta.buscaKm.signum() > 0;
    }

    private boolean duplicataRecente(String codigo, Oferta oferta, long agora) {
        // Only offers without a pickup leg can be duplicates. Such an offer is a duplicate if an
        // entry from the same source, seen within 1200 ms, had a pickup leg and the same price,
        // and its trip or pickup leg equals this offer's trip leg. For example, a previous reading
        // at 20 with pickup 3 min/1.0 km and trip 10 min/4.0 km makes a new reading at 20, with no
        // pickup and trip 10 min/4.0 km, a duplicate.
        if (temBusca(oferta)) return false;
        for (Rastreio instante : ofertas.values()) {
            if (agora - instante.ultimaVez > ATRASO_RECUSADA_MS) continue;
            if (!instante.origem.equals(codigo)) continue;
            Oferta anterior = instante.oferta;
            if (!temBusca(anterior) || anterior.valor.compareTo(oferta.valor) != 0) continue;
            if (mesmoTrecho(oferta.viagemKm, oferta.viagemMin, anterior.viagemKm, anterior.viagemMin) || mesmoTrecho(oferta.viagemKm, oferta.viagemMin, anterior.buscaKm, anterior.buscaMin)) return true;
        }
        return false;
    }

    /** Menor tempo (ms, nunca negativo) que falta para alguma oferta recente completar o tempo de leitura. -1 = nao ha nenhuma. */
    public long tempoRestante(long agora) {
        long minimo = -1;
        for (Rastreio instante : ofertas.values()) {
            if (agora - instante.ultimaVez > ATRASO_RECUSADA_MS) continue;
            // For example, with the first reading at 1000 and now at 1300, 300 ms are left; the
            // value is floored at 0.
            long restante = Math.max(0, instante.primeiraVez + TEMPO_LEITURA_MS - agora);
            if (minimo < 0 || restante < minimo) minimo = restante;
        }
        return minimo;
    }

    public List<OfertaExpirada> removerExpiradas(long agora) {
        List<OfertaExpirada> recusadas = new ArrayList<>();
        Iterator<Rastreio> origens = ofertas.values().iterator();
        while (origens.hasNext()) {
            Rastreio instante = origens.next();
            if (agora - instante.ultimaVez > ATRASO_RECUSADA_MS) {
                // The reported origem is the offer's chave without the source code; the duration
                // runs from the first reading to the last.
                recusadas.add(new OfertaExpirada(instante.oferta.chave(), instante.vistas, instante.ultimaVez - instante.primeiraVez));
                origens.remove();
            }
        }
        return recusadas;
    }

    public ResultadoRastreio registrar(String codigo, Oferta oferta, long agora) {
        String origem = codigo + "|" + oferta.chave();
        Rastreio instante = ofertas.get(origem);
        // For example, an offer seen at 0 and again at 1300 restarts as NOVA with a count of 1.
        if (instante == null || agora - instante.ultimaVez > ATRASO_RECUSADA_MS) {
            ofertas.put(origem, new Rastreio(codigo, oferta, agora));
            return ResultadoRastreio.NOVA;
        }
        instante.ultimaVez = agora;
        instante.vistas++;
        // For example, with the first reading at 0, a reading at 300 gives ESPERANDO and one at
        // 700 gives CONFIRMADA, unless it is a duplicate.
        if (agora - instante.primeiraVez < TEMPO_LEITURA_MS) {
            return ResultadoRastreio.ESPERANDO;
        }
        if (duplicataRecente(codigo, oferta, agora)) return ResultadoRastreio.ESPERANDO;
        // Clears entries from every source, so the next reading of any offer starts again at NOVA.
        ofertas.clear();
        return ResultadoRastreio.CONFIRMADA;
    }

    private static final class Rastreio {
        final String origem;
        final Oferta oferta;
        final long primeiraVez;
        long ultimaVez;
        /**
         * Starts at 1 to count the reading that created the entry.
         */
        int vistas = 1;

        Rastreio(String origem, Oferta oferta, long agora) {
            this.origem = origem;
            this.oferta = oferta;
            this.primeiraVez = agora;
            this.ultimaVez = agora;
        }
    }

    public enum ResultadoRastreio {
        NOVA,
        ESPERANDO,
        CONFIRMADA
    }

    public static final class OfertaExpirada {
        public final String origem;
        public final int vistas;
        public final long duracaoMs;

        OfertaExpirada(String origem, int vistas, long duracaoMs) {
            this.origem = origem;
            this.vistas = vistas;
            this.duracaoMs = duracaoMs;
        }
    }
}
