/*
 * Builds, entirely in code, a test screen with a randomly drawn ride offer card showing the price,
 * the pickup leg and the trip leg. onCreate assembles the views and calls sortearOferta, which
 * each "Nova oferta" tap repeats. Each draw also restarts the optional blink runnable, which
 * toggles the card between VISIBLE and INVISIBLE on the main-thread handler. Recusar and Aceitar
 * set the card to GONE and show a status line. That also ends the blinking, because the runnable
 * stops reposting once it sees GONE.
 */
package com.garbedor.corridas.leitor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Simulador de ofertas para teste. Mostra uma oferta sorteada: valor da
 * corrida primeiro e, embaixo, o tempo e a distancia de cada trecho separados
 * (buscar passageiro e viagem).
 *
 *  - o botao "Nova oferta" sorteia outra oferta sem fechar a tela;
 *  - com o extra "piscar" ligado, o cartao some e volta em intervalos
 *    aleatorios (extra "piscar_ms" da a base do intervalo);
 *  - "Recusar" e "Aceitar" trocam o cartao por uma mensagem de status.
 */
public class SimuladorActivity extends Activity {

    /**
     * Shared by the distance and price draw and by the blink interval.
     */
    private final Random aleatorio = new Random();
    /**
     * Main-looper handler, so the blink runnable can change views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Assigned in onCreate; sortearOferta, mostrarStatus and piscar assume onCreate has already
     * run.
     */
    private TextView textoPreco, textoBusca, textoViagem, textoStatus;
    private LinearLayout cartao;

    /**
     * Converts dp to pixels with rounding; for example, 16 at density 2.75 gives 44.
     */
    private int dp(int valor) {
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }

    private final Runnable piscar = new Runnable() {
        @Override
        public void run() {
            // GONE means a status message replaced the card. Returning without reposting ends the
            // loop until the next draw restarts it.
            if (cartao.getVisibility() == View.GONE) return;
            cartao.setVisibility(cartao.getVisibility() == View.VISIBLE
                    ? View.INVISIBLE : View.VISIBLE);
            // Each cycle draws a fresh delay, so the interval is irregular.
            handler.postDelayed(this, proximaPiscada());
        }
    };

    /**
     * GONE here, unlike INVISIBLE, is what makes the blink loop stop at its next run.
     */
    private void mostrarStatus(String mensagem) {
        cartao.setVisibility(View.GONE);
        textoStatus.setText(mensagem);
        textoStatus.setVisibility(View.VISIBLE);
    }

    private long proximaPiscada() {
        // The delay in ms lies between base/2 and base/2+base, and base is floored at 50. With the
        // default 300 this is 150 + nextInt(301), so 150 to 450 ms; with the floor of 50 it is 25
        // to 75 ms.
        int base = Math.max(50, getIntent().getIntExtra("piscar_ms", 300));
        return base / 2 + aleatorio.nextInt(base + 1);
    }

    private void sortearOferta() {
        // Brings the card back and hides any status left by Recusar or Aceitar.
        cartao.setVisibility(View.VISIBLE);
        textoStatus.setVisibility(View.GONE);

        // Reinicia a piscada, se ela foi pedida no intent.
        handler.removeCallbacks(piscar);
        // Without the extra, blinking stays off, because pending callbacks were just removed.
        if (getIntent().getBooleanExtra("piscar", false)) {
            handler.postDelayed(piscar, proximaPiscada());
        }

        // Pickup is 0.5 to 4.4 km in 0.1 km steps, at about 2.4 min per km with a minimum of 1.
        // For example, 0.5 km gives round(1.2) = 1 min.
        double kmBusca = 0.5 + aleatorio.nextInt(40) / 10.0;
        int minBusca = Math.max(1, (int) Math.round(kmBusca * 2.4));
        // Trip is 2.0 to 21.9 km at about 2.1 min per km with a minimum of 4. For example, 2.0 km
        // gives round(4.2) = 4.
        double kmViagem = 2.0 + aleatorio.nextInt(200) / 10.0;
        int minViagem = Math.max(4, (int) Math.round(kmViagem * 2.1));
        // The per-km factor runs from 0.90 to 2.49, and the price has a floor of 6.0. For example,
        // 0.5 + 2.0 km times 0.9 gives 2.25, which is raised to 6.00.
        double fator = 0.9 + aleatorio.nextInt(160) / 100.0;
        double preco = Math.max(6.0, (kmBusca + kmViagem) * fator);

        // The pt-BR locale formats decimals with a comma, as in "R$ 6,00" and "0,5 km".
        java.util.Locale ptBr = new java.util.Locale("pt", "BR");
        textoPreco.setText(String.format(ptBr, "R$ %.2f", preco));
        textoBusca.setText(String.format(ptBr, "Buscar passageiro: %d min (%.1f km)", minBusca, kmBusca));
        textoViagem.setText(String.format(ptBr, "Viagem: %d min (%.1f km)", minViagem, kmViagem));
    }

    private TextView texto(String valor, int tamanhoSp, int cor, boolean negrito) {
        TextView vista = new TextView(this);
        vista.setText(valor);
        vista.setTextColor(cor);
        vista.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanhoSp);
        if (negrito) vista.setTypeface(Typeface.DEFAULT_BOLD);
        return vista;
    }

    @Override
    protected void onCreate(Bundle estadoSalvo) {
        super.onCreate(estadoSalvo);
        // Abrir o app rearma o vigia, se o leitor já foi ligado alguma vez.
        ControleLeitor.rescheduleOnOpen(this);
        setTitle("Ofertas de exemplo");

        LinearLayout tela = new LinearLayout(this);
        tela.setOrientation(LinearLayout.VERTICAL);
        // Gravity BOTTOM stacks the content at the bottom of the screen.
        tela.setGravity(Gravity.BOTTOM);
        tela.setBackgroundColor(Color.parseColor("#2B3038"));
        tela.setPadding(dp(16), dp(16), dp(16), dp(24));

        TextView origem = texto("Oferta de exemplo · MobAI", 13, Color.parseColor("#C9CCD3"), false);
        tela.addView(origem);
        TextView instrucao = texto("Com o leitor ligado, cada oferta nova faz a bolha do MobAI aparecer no alto da tela.", 14, Color.parseColor("#C9CCD3"), false);
        instrucao.setPadding(0, dp(4), 0, dp(16));
        tela.addView(instrucao);

        // Aparece no lugar do cartao depois de tocar em Recusar ou Aceitar.
        textoStatus = texto("", 20, Color.WHITE, true);
        textoStatus.setPadding(0, 0, 0, dp(16));
        textoStatus.setVisibility(View.GONE);
        tela.addView(textoStatus);

        // Cartao da oferta, branco com cantos arredondados.
        cartao = new LinearLayout(this);
        cartao.setOrientation(LinearLayout.VERTICAL);
        cartao.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable fundoCartao = new GradientDrawable();
        fundoCartao.setColor(Color.WHITE);
        fundoCartao.setCornerRadius(dp(20));
        cartao.setBackground(fundoCartao);

        textoPreco = texto("", 34, Color.parseColor("#111113"), true);
        cartao.addView(textoPreco);
        textoBusca = texto("", 16, Color.parseColor("#111113"), false);
        cartao.addView(textoBusca);
        textoViagem = texto("", 16, Color.parseColor("#111113"), false);
        cartao.addView(textoViagem);

        LinearLayout botoes = new LinearLayout(this);
        botoes.setOrientation(LinearLayout.HORIZONTAL);

        Button recusar = new Button(this);
        recusar.setText("Recusar");
        // Nothing shows the card again until the next "Nova oferta" tap.
        recusar.setOnClickListener(v -> mostrarStatus("Procurando corridas"));
        Button aceitar = new Button(this);
        aceitar.setText("Aceitar");
        aceitar.setOnClickListener(v -> mostrarStatus("A caminho do passageiro"));

        // Zero width with weight 1 gives each button half the row; the same params object is used
        // for both.
        LinearLayout.LayoutParams metade = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        botoes.addView(recusar, metade);
        botoes.addView(aceitar, metade);
        LinearLayout.LayoutParams alinhaBotoes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alinhaBotoes.topMargin = dp(14);
        cartao.addView(botoes, alinhaBotoes);
        tela.addView(cartao);

        Button novaOferta = new Button(this);
        novaOferta.setText("Nova oferta");
        novaOferta.setOnClickListener(v -> sortearOferta());
        LinearLayout.LayoutParams alinhaNova = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alinhaNova.topMargin = dp(12);
        tela.addView(novaOferta, alinhaNova);

        setContentView(tela);
        // First draw, so the card is filled on first display and blinking starts if requested.
        sortearOferta();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending blink so it cannot run after the activity is destroyed.
        handler.removeCallbacks(piscar);
        super.onDestroy();
    }
}
