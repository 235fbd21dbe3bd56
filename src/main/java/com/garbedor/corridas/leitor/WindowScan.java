/*
 * Collects what each candidate returned in one screen scan, keyed by an id string, and picks the
 * candidate to read offers from. The scan calls getOuCriarNo per candidate and fills its counters,
 * flags and texts. escolherNo then runs OfferParser over each candidate's texts, preferring the
 * earlier pick stored with setEscolhido so the choice stays stable. The static helpers compare
 * texts by their digits and turn counts into ranges for log lines that hold counts only.
 */
package com.garbedor.corridas.leitor;

import app.fare.OfferParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Resultado de uma varredura da tela: o que cada candidata entregou, por
 * identificador, e as contagens usadas no registro.
 */
final class WindowScan {

    /** O que uma candidata entregou. */
    static final class InfoNo {
        int janelas;
        int nosTotal;
        int comTexto;

        /** A varredura encontrou motivo para acreditar que cortou a tela. */
        boolean cortada;

        /** Viu um número e o descartou por estar fora da tela. */
        boolean foraDaTela;

        /** Viu um número que ficou de fora porque o app estava lento. */
        boolean appLento;

        /** Os textos lidos, entregues ao leitor de ofertas. */
        final List<String> textos = new ArrayList<>();
        final List<String> identificadores = new ArrayList<>();
    }

    /** Quantas janelas a varredura viu. */
    int janelas;

    /** Quantas janelas vieram sem conteúdo. */
    int semTexto;

    /** As candidatas, na ordem em que foram vistas. */
    private final Map<String, InfoNo> nos = new LinkedHashMap<>();

    /** A candidata escolhida antes, preferida enquanto ainda entregar oferta. */
    private String escolhido;

    /** Uma contagem em faixas, para o registro. */
    static String faixa(int valor) {
        // For example, 0 gives "0", 7 gives "6 a 20" and 600 gives "mais de 500".
        return valor == 0 ? "0"
                : valor <= 5 ? "1 a 5"
                : valor <= 20 ? "6 a 20"
                : valor <= 100 ? "21 a 100"
                : valor <= 500 ? "101 a 500" : "mais de 500";
    }

    /** Só as letras e os dígitos, em minúsculas. */
    private static String alfanumerico(CharSequence texto) {
        StringBuilder v = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (Character.isLetterOrDigit(c)) v.append(c);
        }
        // Locale.ROOT makes the lowercasing independent of the device language.
        return v.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Dois textos são iguais se têm os mesmos dígitos; quando nenhum tem
     * dígito, compara as letras e os dígitos.
     */
    static boolean saoIguais(CharSequence primeiro, CharSequence outro) {
        if (primeiro == null || outro == null) return false;

        // For example, "R$ 12,50" and "12.50" both reduce to "1250" and match, and "Aceitar" and
        // "ACEITAR!" have no digits and compare as "aceitar". If only one side has digits, the
        // digit strings differ and the result is false.
        String digitosPrimeiro = apenasDigitos(primeiro);
        String digitosOutro = apenasDigitos(outro);
        if (digitosPrimeiro.isEmpty() && digitosOutro.isEmpty()) {
            return alfanumerico(primeiro).equals(alfanumerico(outro));
        }
        return digitosPrimeiro.equals(digitosOutro);
    }

    static boolean temDigito(CharSequence valor) {
        if (valor == null) return false;
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            // Only ASCII 0 to 9 count here, unlike Character.isLetterOrDigit in alfanumerico,
            // which also accepts digits from other scripts.
            if (c >= '0' && c <= '9') return true;
        }
        return false;
    }

    /** Só os dígitos. */
    private static String apenasDigitos(CharSequence texto) {
        StringBuilder v = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c >= '0' && c <= '9') v.append(c);
        }
        return v.toString();
    }

    /** A candidata com este identificador, criada se ainda não existe. */
    InfoNo getOuCriarNo(String id) {
        // Repeated ids return the same InfoNo, so several windows reporting one candidate add up
        // in one entry.
        InfoNo info = nos.get(id);
        if (info == null) {
            info = new InfoNo();
            nos.put(id, info);
        }
        return info;
    }

    /**
     * Qual candidata usar: de preferência uma cujos textos formam oferta.
     * Entre várias, a escolhida antes, depois {@code preservar}, depois a
     * primeira. Sem nenhuma oferta, {@code preservar}, a escolhida antes ou
     * a primeira.
     */
    String escolherNo(String preservar) {
        if (nos.isEmpty()) return null;
        // The texts of every candidate are parsed on each call.
        List<String> ofertas = new ArrayList<>();
        for (Map.Entry<String, InfoNo> entrada : nos.entrySet()) {
            if (OfferParser.parseOffer(entrada.getValue().textos) != null) ofertas.add(entrada.getKey());
        }
        // A lone candidate with an offer wins outright, whatever the earlier pick or preservar.
        if (ofertas.size() == 1) return ofertas.get(0);
        if (!ofertas.isEmpty()) {
            // Among several offers the earlier pick beats preservar, so the reading does not jump
            // between candidates while both show an offer.
            if (escolhido != null && ofertas.contains(escolhido)) return escolhido;
            if (preservar != null && ofertas.contains(preservar)) return preservar;
            return ofertas.get(0);
        }
        // With no offers the order flips: preservar comes before the earlier pick, and if neither
        // exists the first candidate seen is returned.
        if (preservar != null && nos.containsKey(preservar)) return preservar;
        if (escolhido != null && nos.containsKey(escolhido)) return escolhido;
        return nos.keySet().iterator().next();
    }

    /** Linha de registro com as contagens de janelas. */
    String descreverEstrutura() {
        // For example, 3 windows with 1 empty give "estrutura da tela: 3 janelas (1 sem
        // conteúdo)".
        return "estrutura da tela: " + janelas
                + (janelas == 1 ? " janela" : " janelas")
                + (semTexto > 0 ? " (" + semTexto + " sem conteúdo)" : "");
    }

    void setEscolhido(String id) {
        escolhido = id;
    }

    boolean isVazio() {
        return nos.isEmpty();
    }

    Map<String, InfoNo> getNos() {
        return nos;
    }

    /** Linha de registro de uma candidata: só contagens, nunca o texto da tela. */
    static String descrever(String rotulo, InfoNo info, int api) {
        // Node counts go through faixa, while window counts are printed exactly.
        return "estrutura " + rotulo + ": " + info.janelas
                + (info.janelas == 1 ? " janela" : " janelas") + ", "
                + faixa(info.nosTotal) + " nós, "
                + (info.comTexto == 0 ? "nenhum com texto" : faixa(info.comTexto) + " com texto")
                + (info.cortada ? ", tela cortada no limite" : "")
                + (info.foraDaTela ? ", número que saiu da tela ficou de fora" : "")
                + (info.appLento ? ", app lento: número ficou de fora" : "")
                + ", Android API " + api;
    }

}
