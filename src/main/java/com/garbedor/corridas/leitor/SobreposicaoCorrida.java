package com.garbedor.corridas.leitor;

import app.fare.Oferta;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Shows an accessibility overlay card near the top of the screen summing up one evaluated offer:
 * class tag, net profit, per-km and per-hour figures, margin, and the offer's price, distance and
 * total minutes. mostrar posts all of its work to the main looper, replaces any card already shown
 * and schedules removal after 15 s. Tapping the card or calling remover takes it down earlier.
 * cartao holds at most one card at a time.
 */
final class SobreposicaoCorrida {
    /**
     * pt-BR symbols: comma for decimals, dot for grouping.
     */
    private static final Locale LOCALE_BR = new Locale("pt", "BR");
    private final AccessibilityService servico;
    private final WindowManager janela;
    /**
     * The card is built, added and timed out on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when no card is on screen.
     */
    private View cartao;

    /**
     * Kept as a single instance so removeCallbacks can cancel the pending timeout.
     */
    private final Runnable removerCartao = this::remover;

    SobreposicaoCorrida(AccessibilityService servico) {
        this.servico = servico;
        this.janela = (WindowManager) servico.getSystemService(Context.WINDOW_SERVICE);
    }

    private static int corDaClasse(String tipo) {
        // Any class not listed gets the same colour as the "RECUSAR" label in rotuloClasse. A null
        // tipo makes the switch throw NullPointerException.
        switch (tipo) {
            case "OTIMA": return Color.parseColor("#8FD1A8");
            case "BOA": return Color.parseColor("#9CC3E6");
            case "REGULAR": return Color.parseColor("#E6C27E");
            default: return Color.parseColor("#E0A1A5");
        }
    }

    private int dp(int valor) {
        return Math.round(valor * servico.getResources().getDisplayMetrics().density);
    }

    private static String formatarKm(BigDecimal valor) {
        // For example, 12.5 gives "12,5" and 1234.56 gives "1.234,6".
        return new java.text.DecimalFormat("#,##0.0", java.text.DecimalFormatSymbols.getInstance(LOCALE_BR)).format(valor);
    }

    private View montarCartao(Oferta oferta, OfferAnalyzer.Avaliacao avaliacao) {
        LinearLayout card = new LinearLayout(servico);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable fundo = new GradientDrawable();
        // The leading F0 is the alpha byte, so the dark background is slightly translucent.
        fundo.setColor(Color.parseColor("#F01D2129"));
        fundo.setCornerRadius(dp(18));
        // The border uses the same class colour as the tag.
        fundo.setStroke(dp(2), corDaClasse(avaliacao.tipo));
        card.setBackground(fundo);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout topo = new LinearLayout(servico);
        topo.setGravity(Gravity.CENTER_VERTICAL);
        // Etiqueta com a classe da oferta, na cor da classe.
        TextView tag = criarTexto(servico, rotuloClasse(avaliacao.tipo), 15, Color.parseColor("#0A0A0B"), true);
        GradientDrawable tagFundo = new GradientDrawable();
        tagFundo.setColor(corDaClasse(avaliacao.tipo));
        // A radius larger than the tag height gives a pill shape.
        tagFundo.setCornerRadius(dp(99));
        tag.setBackground(tagFundo);
        tag.setPadding(dp(10), dp(3), dp(10), dp(3));
        topo.addView(tag);
        TextView lucro = criarTexto(servico, "  lucro " + formatarReais(avaliacao.ganhoLiquido), 19, Color.WHITE, true);
        topo.addView(lucro);
        card.addView(topo);

        // The margin is rounded half-up to a whole number, so 37.5 shows as "38%".
        TextView numeros = criarTexto(servico,
                formatarReais(avaliacao.valorPorKm) + "/km  ·  " + formatarReais(avaliacao.ganhoPorHora) + "/h  ·  margem " + avaliacao.percentual.setScale(0, java.math.RoundingMode.HALF_UP).toPlainString() + "%",
                15, Color.parseColor("#E6E8EE"), false);
        card.addView(numeros);

        // Shows the raw offer price and pickup plus trip minutes next to the evaluated distance.
        TextView detalhe = criarTexto(servico,
                "oferta " + formatarReais(oferta.valor) + " · " + formatarKm(avaliacao.totalKm) + " km · " + (oferta.buscaMin + oferta.viagemMin) + " min   —   MobAI · toque para fechar",
                12, Color.parseColor("#9BA0AC"), false);
        card.addView(detalhe);
        // A tap anywhere on the card removes it; FLAG_NOT_FOCUSABLE does not block touches.
        card.setOnClickListener(v -> remover());

        // Margem lateral em volta do cartao.
        LinearLayout tela = new LinearLayout(servico);
        // The window spans the full width, so this wrapper provides the side margin.
        tela.setPadding(dp(12), 0, dp(12), 0);
        tela.addView(card, lp);
        return tela;
    }

    private static String rotuloClasse(String tipo) {
        switch (tipo) {
            case "OTIMA": return "ÓTIMA";
            case "BOA": return "BOA";
            case "REGULAR": return "REGULAR";
            default: return "RECUSAR";
        }
    }

    private static String formatarReais(BigDecimal valor) {
        // For example, 1234.5 gives "R$ 1.234,50".
        return new java.text.DecimalFormat("R$ #,##0.00", java.text.DecimalFormatSymbols.getInstance(LOCALE_BR)).format(valor);
    }

    private TextView criarTexto(Context contexto, String texto, int tamanhoSp, int cor, boolean negrito) {
        TextView view = new TextView(contexto);
        view.setText(texto);
        view.setTextColor(cor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanhoSp);
        if (negrito) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    void remover() {
        if (cartao != null) {
            // A failed removal, for example when the view is already detached, is swallowed, and
            // cartao is cleared anyway so the next mostrar starts clean.
            try { janela.removeView(cartao); } catch (RuntimeException ignorado) {}
            cartao = null;
        }
    }

    void mostrar(Oferta oferta, OfferAnalyzer.Avaliacao avaliacao) {
        // Everything runs later on the main thread, so callers may call mostrar from any thread.
        handler.post(() -> {
            remover();
            cartao = montarCartao(oferta, avaliacao);
            // TYPE_ACCESSIBILITY_OVERLAY windows can be added only through an accessibility
            // service, which is why the service's WindowManager is used. FLAG_NOT_FOCUSABLE leaves
            // input focus with the app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.TOP;
            // Um pouco abaixo do topo da tela.
            params.y = dp(36);
            try {
                janela.addView(cartao, params);
            } catch (RuntimeException ex) {
                // When the add fails, no card is tracked and no timeout is scheduled.
                cartao = null;
                return;
            }
            // Some sozinha depois de 15 s.
            handler.removeCallbacks(removerCartao);
            // Cancelling first restarts the 15 s count for each new card, so an older timer cannot
            // remove it early.
            handler.postDelayed(removerCartao, 15_000);
        });
    }
}
