/*
 * Scores one ride offer against the driver's profile. It derives net earnings, value per km,
 * earnings per hour and net percentage with BigDecimal, counts how many of the three profile
 * minimums these reach, and returns the figures and a rating together in an Avaliacao.
 */
package com.garbedor.corridas.leitor;

import app.fare.Oferta;
import app.fare.Settings2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Compara uma oferta com os valores mínimos que o motorista configurou.
 */
public abstract class OfferAnalyzer {
    public static final class Avaliacao {
        public final String tipo;
        public final BigDecimal ganhoLiquido;
        public final BigDecimal valorPorKm;
        public final BigDecimal ganhoPorHora;
        public final BigDecimal percentual;
        public final BigDecimal totalKm;

        Avaliacao(String tipo, BigDecimal ganhoLiquido, BigDecimal valorPorKm,
                  BigDecimal ganhoPorHora, BigDecimal percentual, BigDecimal totalKm) {
            this.tipo = tipo;
            this.ganhoLiquido = ganhoLiquido;
            this.valorPorKm = valorPorKm;
            this.ganhoPorHora = ganhoPorHora;
            this.percentual = percentual;
            this.totalKm = totalKm;
        }
    }

    private static final BigDecimal CEM = new BigDecimal("100");
    private static final BigDecimal SESSENTA = new BigDecimal("60");
    /**
     * Floor for the percentage, which a tiny positive fare against large costs would otherwise
     * push arbitrarily far below zero.
     */
    private static final BigDecimal MINIMO = new BigDecimal("-9999.99");

    // Precisão das contas: 28 dígitos, arredondando meio para o par.
    private static final MathContext CONTEXTO = new MathContext(28, RoundingMode.HALF_EVEN);

    public static Avaliacao avaliar(Oferta oferta, Settings2 perfil) {
        BigDecimal totalKm = arredondar3(oferta.buscaKm.add(oferta.viagemKm, CONTEXTO));
        // Rejecting zero distance and zero ride minutes keeps both later divisors positive; pickup
        // minutes may be zero.
        if (totalKm.signum() <= 0 || oferta.viagemMin <= 0 || oferta.buscaMin < 0) {
            throw new IllegalArgumentException("oferta sem distância ou sem tempo");
        }
        BigDecimal minutosTotais = new BigDecimal(oferta.viagemMin + oferta.buscaMin);

        // Os dois custos por km são arredondados um a um antes da soma.
        BigDecimal custoCombustivel = arredondar2(multiplicar(totalKm, perfil.fuelCostPerKm));
        BigDecimal custoDesgaste = arredondar2(multiplicar(totalKm, perfil.wearCostPerKm));
        BigDecimal custoTotal = arredondar2(custoCombustivel.add(custoDesgaste, CONTEXTO));
        BigDecimal ganhoLiquido = arredondar2(oferta.valor.subtract(custoTotal, CONTEXTO));

        BigDecimal valorPorKm = arredondar4(dividir(oferta.valor, totalKm));
        // Every division goes through the 28-digit context, because a plain BigDecimal divide
        // throws on non-terminating results, such as 20 minutes over 60.
        BigDecimal horas = dividir(minutosTotais, SESSENTA);
        BigDecimal ganhoPorHora = arredondar2(dividir(ganhoLiquido, horas));
        // A zero or negative fare gets 0.00 instead of being used as a divisor.
        BigDecimal percentual = oferta.valor.signum() > 0
                ? arredondar2(multiplicar(dividir(ganhoLiquido, oferta.valor), CEM))
                : new BigDecimal("0.00");
        percentual = percentual.max(MINIMO);

        int atendidos = 0;
        if (valorPorKm.compareTo(perfil.minValuePerKm) >= 0) atendidos++;
        if (ganhoPorHora.compareTo(perfil.minEarningsPerHour) >= 0) atendidos++;
        if (percentual.compareTo(perfil.minNetPercent) >= 0) atendidos++;

        String tipo;
        // A net of zero or less is always RECUSAR, even with all three minimums met; otherwise 3,
        // 2, 1 or 0 minimums met give OTIMA, BOA, REGULAR or RECUSAR.
        if (ganhoLiquido.signum() > 0) {
            if (atendidos == 3) tipo = "OTIMA";
            else if (atendidos == 2) tipo = "BOA";
            else if (atendidos == 1) tipo = "REGULAR";
            else tipo = "RECUSAR";
        } else {
            tipo = "RECUSAR";
        }
        return new Avaliacao(tipo, ganhoLiquido, valorPorKm, ganhoPorHora, percentual, totalKm);
    }

    private static BigDecimal arredondar(BigDecimal valor, int escala) {
        // Stored values round HALF_UP, so 2.345 becomes 2.35, while intermediate results use the
        // context's HALF_EVEN.
        return valor.setScale(escala, RoundingMode.HALF_UP);
    }

    private static BigDecimal arredondar2(BigDecimal valor) {
        return arredondar(valor, 2);
    }

    private static BigDecimal arredondar3(BigDecimal valor) {
        return arredondar(valor, 3);
    }

    private static BigDecimal arredondar4(BigDecimal valor) {
        return arredondar(valor, 4);
    }

    private static BigDecimal multiplicar(BigDecimal a, BigDecimal b) {
        return a.multiply(b, CONTEXTO);
    }

    private static BigDecimal dividir(BigDecimal a, BigDecimal b) {
        return a.divide(b, CONTEXTO);
    }
}
