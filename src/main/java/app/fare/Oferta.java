/*
 * One ride offer as OfferParser reads it: the price, the pickup leg (busca) and the trip leg
 * (viagem), each in km and minutes. chave is the offer's identity, price and both legs, and
 * assinatura is what the screen showed of it apart from the price: the two legs.
 */
package app.fare;

import java.math.BigDecimal;

// A ride offer read off the screen; an offer with no pickup leg has zero km and zero minutes there.
public final class Oferta {
    public final BigDecimal valor;
    public final BigDecimal buscaKm;
    public final int buscaMin;
    public final BigDecimal viagemKm;
    public final int viagemMin;

    public Oferta(BigDecimal valor, BigDecimal buscaKm, int buscaMin, BigDecimal viagemKm, int viagemMin) {
        this.valor = valor;
        this.buscaKm = buscaKm;
        this.buscaMin = buscaMin;
        this.viagemKm = viagemKm;
        this.viagemMin = viagemMin;
    }

    /**
     * Price and both legs; numbers are written without trailing zeros, so 5.50 km and 5.5 km give
     * the same key.
     */
    public String chave() {
        return "R$ " + texto(valor) + " · " + assinatura();
    }

    // The two legs, without the price.
    public String assinatura() {
        return "busca " + buscaMin + " min " + texto(buscaKm) + " km · viagem "
                + viagemMin + " min " + texto(viagemKm) + " km";
    }

    private static String texto(BigDecimal valor) {
        return valor.stripTrailingZeros().toPlainString();
    }
}
