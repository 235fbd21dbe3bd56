/*
 * Tracks one ride offer at a time and turns the signals around it into an accepted or lost
 * verdict. iniciar opens an offer and clears the previous signals. registrarToque, registrarMapa,
 * marcarTelaAceita and registrarNotificacao record evidence. decidir or decidirAoTrocar then turn
 * that evidence into a Decisao and set pacoteOferta to null, so later signals are ignored until the
 * next iniciar. The static helpers compare normalised screen texts against the word lists. All
 * times are caller-supplied millisecond timestamps on one clock, and the state is mutable with no
 * synchronisation.
 */
package com.garbedor.corridas.leitor;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * O decisor: acompanha a oferta atual (tempo na tela, toque em aceitar ou
 * recusar, mapa aberto, tela de corrida aceita) e decide se a corrida foi
 * aceita ou perdida.
 */
public final class DecisorOferta {

    public enum TipoDecisao { ACEITA, PERDIDA }

    /**
     * Immutable verdict with a free-text reason; toString gives, for example, "perdida (chegou
     * outra oferta)".
     */
    public static final class Decisao {
        public final TipoDecisao tipo;
        public final String motivo;

        Decisao(TipoDecisao tipo, String motivo) {
            this.tipo = tipo;
            this.motivo = motivo;
        }

        @Override
        public String toString() {
            return (tipo == TipoDecisao.ACEITA ? "aceita" : "perdida") + " (" + motivo + ")";
        }
    }

    /** Frases de corrida em andamento, procuradas em qualquer ponto do texto normalizado. */
    static final String[] FRASES_CAMINHO = {"a caminho", "indo buscar", "iniciar viagem", "iniciar corrida", "cheguei", "chegou ao local", "aguardando passageiro", "aguardando o passageiro", "corrida aceita", "viagem aceita", "deslize para iniciar", "confirmar embarque"};
    /** Frases de corrida em andamento que so valem no inicio do texto normalizado. */
    static final String[] FRASES_ENCONTRO = {"encontro com"};
    /**
     * All lists are compared with normalised text, so entries must be lowercase and without
     * accents.
     */
    static final String[] PALAVRAS_ACEITAR = {"aceitar"};
    /**
     * Used with combinaExato, so these match only the whole text or its first word; "x" does not
     * hit inside longer words.
     */
    static final String[] PALAVRAS_RECUSAR = {"recusar", "rejeitar", "pular", "ignorar", "fechar", "cancelar", "nao aceitar", "dispensar", "x", "×"};
    /**
     * Used with contemTrecho, so these match anywhere in the text; the short or generic entries
     * "x", "×" and "pular" are left out.
     */
    static final String[] PALAVRAS_RECUSAR_ESTRITAS = {"recusar", "rejeitar", "ignorar", "fechar", "cancelar", "dispensar", "nao aceitar"};
    /** Descricoes de toque que contam como toque em aceitar. */
    static final String[] PALAVRAS_CONFIRMAR = {"aceitar", "aceito", "confirmar"};

    /**
     * Null means no offer is being watched; almost every method checks this first.
     */
    private String pacoteOferta;
    private long mostradaEm;
    /**
     * -1 means no counted tap for this offer.
     */
    private long tocouEm = -1L;
    private boolean tocouRecusar, tocouAceitar;
    /**
     * -1 means the map has not been opened for this offer.
     */
    private long mapaAbertoEm = -1L;
    private boolean telaAceitaVista;
    /** Ligado: abrir o mapa nao conta como aceite desta oferta. */
    private boolean mapaBloqueado;
    /** Ligado: a tela de corrida aceita nao conta como aceite desta oferta. */
    private boolean semAceite;

    /** True se o texto NORMALIZADO e exatamente uma das palavras OU comeca com "palavra ". */
    static boolean combinaExato(String texto, String[] palavras) {
        String normalizado = normaliza(texto);
        // Empty or null text never matches, whatever the list holds.
        if (normalizado.isEmpty()) return false;
        for (String palavra : palavras) {
            // For example, "Recusar oferta" normalises to "recusar oferta" and matches "recusar ",
            // while "recusaram" does not match.
            if (normalizado.equals(palavra) || normalizado.startsWith(palavra + " ")) return true;
        }
        return false;
    }

    /** True se o texto normalizado contem alguma das palavras, em qualquer ponto. */
    static boolean contemTrecho(String texto, String[] palavras) {
        String normalizado = normaliza(texto);
        if (normalizado.isEmpty()) return false;
        for (String palavra : palavras) {
            // This is a plain substring test, so "aceitar" also hits "nao aceitar".
            if (normalizado.contains(palavra)) return true;
        }
        return false;
    }

    /** minusculas, sem acento, trim. */
    static String normaliza(String texto) {
        if (texto == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
        // the marks, so "Não" becomes "nao". Locale.ROOT keeps lowercasing independent of the
        // device language.
        return Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /** True se algum dos textos contem "aceitar". */
    public static boolean temAceite(List<String> textos) {
        // Null elements normalise to "" and never match.
        for (String texto : textos) {
            if (contemTrecho(texto, PALAVRAS_ACEITAR)) return true;
        }
        return false;
    }

    /** True se algum dos textos mostra uma frase de corrida em andamento. */
    public static boolean temFraseCaminho(List<String> textos) {
        for (String texto : textos) {
            if (contemTrecho(texto, FRASES_CAMINHO)) return true;
            // as frases de encontro so valem no inicio do texto
            String normalizado = normaliza(texto);
            for (String frase : FRASES_ENCONTRO) {
                if (normalizado.startsWith(frase)) return true;
            }
        }
        return false;
    }

    private boolean tocouRecentemente() {
        // This compares against mostradaEm, which atualizarExibicao moves forward. A tap at 1000
        // still counts with mostradaEm at 3500, but not after a refresh to 5000, because 4000 >
        // 3000.
        return tocouEm >= 0 && mostradaEm - tocouEm <= 3000;
    }

    /** Ha oferta e ela ja esta na tela ha pelo menos 1,5 s: vale avaliar. */
    public boolean passouTempoMinimo(long agora) {
        return pacoteOferta != null && agora - mostradaEm >= 1500L;
    }

    public boolean temOferta() { return pacoteOferta != null; }

    public boolean registrarMapa(long agora) {
        // Only the first opening counts. Returns false when there is no offer, the map is blocked,
        // or an opening was already recorded.
        if (pacoteOferta == null || mapaBloqueado || mapaAbertoEm >= 0) return false;
        this.mapaAbertoEm = agora;
        return true;
    }

    public void marcarTelaAceita() {
        if (pacoteOferta == null || semAceite) return;
        this.telaAceitaVista = true;
    }

    /** Comeca a acompanhar uma oferta nova, zerando os sinais da anterior. */
    public void iniciar(String pacote, long agora, boolean mapaBloqueado, boolean semAceite) {
        this.pacoteOferta = pacote;
        this.mostradaEm = agora;
        this.tocouEm = -1L;
        this.tocouRecusar = false;
        this.tocouAceitar = false;
        this.mapaAbertoEm = -1L;
        this.telaAceitaVista = false;
        this.mapaBloqueado = mapaBloqueado;
        this.semAceite = semAceite;
    }

    /** A decisao quando OUTRA oferta chega antes desta ser decidida. Consome a oferta. */
    public Decisao decidirAoTrocar() {
        // Taps are not consulted here: without a map opening or an accepted-ride screen, the
        // result is always PERDIDA.
        if (pacoteOferta == null) return null;
        Decisao decisao;
        if (mapaAbertoEm >= 0) decisao = new Decisao(TipoDecisao.ACEITA, "abriu o Waze/Maps");
        else if (telaAceitaVista) decisao = new Decisao(TipoDecisao.ACEITA, "tela de corrida aceita");
        else decisao = new Decisao(TipoDecisao.PERDIDA, "chegou outra oferta");
        this.pacoteOferta = null;
        return decisao;
    }

    public Decisao decidir(long agora) {
        // Precedence: a recent refuse tap, then map opening, then accepted-ride screen. After
        // that, a verdict comes only at 25 s, when a recent accept tap counts as ACEITA and
        // anything else as PERDIDA. Between 1.5 s and 25 s with no signal the method returns null.
        // For example, an offer shown at 0 with a refuse tap at 800 gives PERDIDA at
        // decidir(1500).
        if (!passouTempoMinimo(agora)) return null;
        Decisao decisao = null;
        boolean tocouAgora = tocouRecentemente();
        if (tocouAgora && tocouRecusar) decisao = new Decisao(TipoDecisao.PERDIDA, "tocou em recusar");
        else if (mapaAbertoEm >= 0) decisao = new Decisao(TipoDecisao.ACEITA, "abriu o Waze/Maps");
        else if (telaAceitaVista) decisao = new Decisao(TipoDecisao.ACEITA, "tela de corrida aceita");
        else if (agora - mostradaEm >= 25000L) {
            if (tocouAgora && tocouAceitar) decisao = new Decisao(TipoDecisao.ACEITA, "tocou em aceitar e a oferta sumiu");
            else decisao = new Decisao(TipoDecisao.PERDIDA, "sumiu sem sinal de aceite");
        }
        // Decidida, a oferta sai de cena: sinais posteriores nao mudam a decisao.
        if (decisao != null) pacoteOferta = null;
        return decisao;
    }

    public void registrarToque(String pacoteDaJanela, String descricaoToque, long agora) {
        // Taps in a package other than the tracked offer's are ignored.
        if (pacoteOferta == null || !pacoteOferta.equals(pacoteDaJanela)) return;
        // Toques depois do tempo minimo nao contam.
        if (passouTempoMinimo(agora)) return;
        // Refusal is checked first, so a description that matches both lists counts as refusal.
        // Each counted tap overwrites the flags of the previous one.
        if (combinaExato(descricaoToque, PALAVRAS_RECUSAR) || contemTrecho(descricaoToque, PALAVRAS_RECUSAR_ESTRITAS)) {
            this.tocouEm = agora;
            this.tocouRecusar = true;
            this.tocouAceitar = false;
        } else if (combinaExato(descricaoToque, PALAVRAS_CONFIRMAR)) {
            this.tocouEm = agora;
            this.tocouAceitar = true;
            this.tocouRecusar = false;
        }
    }

    /** A mesma oferta continua na tela: reinicia a contagem de tempo dela. */
    public void atualizarExibicao(long agora) {
        // Moving mostradaEm pushes back both the 1.5 s minimum and the 25 s timeout.
        if (pacoteOferta != null) mostradaEm = agora;
    }

    /** Ha oferta e a tela de corrida aceita nao conta como aceite dela. */
    public boolean aguardandoAceite() {
        return pacoteOferta != null && semAceite;
    }

    /** Marca a tela de corrida aceita quando a janela da oferta atual mostra uma frase de corrida em andamento. */
    public void registrarNotificacao(String pacote, List<String> candidatos, long agora) {
        if (pacoteOferta == null || semAceite) return;
        // Same package match as registrarToque: only the window of the current offer counts.
        if (!pacoteOferta.equals(pacote)) return;
        if (temFraseCaminho(candidatos)) telaAceitaVista = true;
    }

    public String getPacoteOferta() {
        return pacoteOferta;
    }
}
