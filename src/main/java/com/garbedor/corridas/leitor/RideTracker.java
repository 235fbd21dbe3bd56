/*
 * Remembers offers already read, keyed by platform and fare, to tell repeated readings apart. A
 * reading is either the same offer still on screen, or a different screen with the same fare,
 * which counts as the ride once it lasts 10 seconds. Callers classify each reading and register it
 * when the result is NOVA, since classificar never stores anything. Entries expire 10 minutes
 * after they were last seen and are purged on each registrar. removerNaoEncerrada spares entries
 * flagged by marcarEncerrada.
 */
package com.garbedor.corridas.leitor;

import app.fare.Oferta;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Memória das ofertas já lidas, por plataforma e valor, para reconhecer a
 * mesma oferta de novo e a tela da corrida que vem depois dela.
 */
public final class RideTracker {

    /** Quanto tempo uma oferta fica na memória depois da última vez que foi vista. */
    private static final long TTL = 10 * 60 * 1000L;

    private static final class Entrada {
        String assinatura;
        long expiraEm;

        /** Marcada: {@link #removerNaoEncerrada} não a tira. */
        boolean encerrada;
        /** Início e última leitura da sequência atual de telas diferentes da oferta; -1 sem sequência. */
        long primeiraVista = -1;
        long ultimaVista = -1;
    }

    /**
     * O que a leitura atual é, comparada com a oferta guardada.
     *
     * <ul>
     *   <li>{@link #NOVA}: nada guardado para esta plataforma e valor, ou já venceu.</li>
     *   <li>{@link #MESMA_OFERTA}: a mesma oferta continua na tela.</li>
     *   <li>{@link #TELA_DA_CORRIDA}: mesma plataforma e valor, mas tela diferente
     *       da oferta.</li>
     *   <li>{@link #CORRIDA_CONFIRMADA}: essa tela diferente continua há pelo
     *       menos 10 segundos.</li>
     * </ul>
     */
    public enum Situacao {
        NOVA, MESMA_OFERTA, TELA_DA_CORRIDA, CORRIDA_CONFIRMADA
    }

    /** Intervalo máximo entre leituras para continuarem na mesma sequência. */
    private static final long CONFERENCIA = 2500;

    /**
     * Maps each chaveOferta string to its Entrada.
     */
    private final Map<String, Entrada> entradas = new HashMap<>();

    /** Chave da memória: plataforma e valor, sem zeros à direita. */
    private static String chaveOferta(String plataforma, BigDecimal valor) {
        // Trailing zeros are stripped so 12.50 and 12.5 share a key, and toPlainString turns
        // 10.00, stripped to 1E+1, into "10".
        return plataforma + "|" + valor.stripTrailingZeros().toPlainString();
    }

    /** Marca a oferta para que {@link #removerNaoEncerrada} não a tire. */
    public void marcarEncerrada(String plataforma, Oferta oferta) {
        Entrada entrada = entradas.get(chaveOferta(plataforma, oferta.valor));
        // Offers never registered, or already purged, are ignored.
        if (entrada != null) entrada.encerrada = true;
    }

    /**
     * Classifica a leitura atual e renova o prazo da oferta guardada.
     */
    public Situacao classificar(String plataforma, Oferta oferta, long agora) {
        Entrada entrada = entradas.get(chaveOferta(plataforma, oferta.valor));
        // An expired entry reports NOVA but stays in the map until registrar purges or overwrites
        // it.
        if (entrada == null || agora > entrada.expiraEm) return Situacao.NOVA;
        // Any match, same screen or not, renews the 10-minute lease.
        entrada.expiraEm = agora + TTL;
        if (oferta.assinatura().equals(entrada.assinatura)) {
            // A oferta voltou: a sequência recomeça.
            entrada.primeiraVista = -1;
            return Situacao.MESMA_OFERTA;
        }
        // Example: an offer registered at 0 and different screens read at 1000, 3000 and 5000 form
        // one sequence started at 1000. With readings at most 2500 ms apart it becomes
        // CORRIDA_CONFIRMADA at 11000, and any gap above 2500 ms restarts it.
        if (entrada.primeiraVista < 0 || agora - entrada.ultimaVista > CONFERENCIA) {
            entrada.primeiraVista = agora;
        }
        entrada.ultimaVista = agora;
        return agora - entrada.primeiraVista >= 10000 ? Situacao.CORRIDA_CONFIRMADA : Situacao.TELA_DA_CORRIDA;
    }

    /**
     * Registra a primeira leitura desta oferta, guardando a assinatura do
     * que estava na tela naquele momento. As entradas vencidas saem antes.
     */
    public void registrar(String plataforma, Oferta oferta, long agora) {
        Iterator<Entrada> iterator = entradas.values().iterator();
        while (iterator.hasNext()) {
            if (agora > iterator.next().expiraEm) {
                iterator.remove();
            }
        }
        Entrada entrada = new Entrada();
        entrada.assinatura = oferta.assinatura();
        entrada.expiraEm = agora + TTL;
        // Overwrites any entry under the same key, which also clears the encerrada flag and the
        // sequence.
        entradas.put(chaveOferta(plataforma, oferta.valor), entrada);
    }

    /**
     * Tira a oferta da memória, a não ser que tenha sido marcada como
     * encerrada.
     */
    public void removerNaoEncerrada(String plataforma, Oferta oferta) {
        if (plataforma == null || oferta == null) return;
        String chave = chaveOferta(plataforma, oferta.valor);
        Entrada entrada = entradas.get(chave);
        if (entrada != null && !entrada.encerrada) entradas.remove(chave);
    }

    /**
     * Tira a oferta da memória, para que a mesma oferta possa ser lida de novo.
     */
    public void remover(String plataforma, Oferta oferta) {
        if (plataforma == null || oferta == null) return;
        entradas.remove(chaveOferta(plataforma, oferta.valor));
    }
}
