package com.garbedor.corridas.leitor;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import app.fare.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inicia o app no Robolectric, que faz o papel do Android: abre a tela de ofertas de exemplo, liga
 * o leitor e mostra a ele essa tela; depois toca em "Aceitar". Não roda com os testes:
 * mvn -q test -Dtest=IniciarApp
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() {
        DebugLog.clear();
        SimuladorActivity simulador = Robolectric.buildActivity(SimuladorActivity.class).setup().get();
        View tela = simulador.findViewById(android.R.id.content);
        LeitorService leitor = Telas.ligarLeitor();

        List<String> textos = Telas.textosVisiveis(tela);
        Telas.mostrar(leitor, simulador.getPackageName(), textos);
        Telas.esperar(1500);
        System.out.println("== Oferta na tela de exemplo\n  " + String.join("\n  ", textos.subList(2, 5)));
        System.out.println("== Bolha do leitor\n  " + String.join("\n  ", Telas.bolha(leitor)));
        System.out.println("== Registro do leitor\n" + Telas.registro());

        ArrayList<View> aceitar = new ArrayList<>();
        tela.findViewsWithText(aceitar, "Aceitar", View.FIND_VIEWS_WITH_TEXT);
        DebugLog.clear();
        aceitar.get(0).performClick();
        leitor.onAccessibilityEvent(Telas.evento(
                AccessibilityEvent.TYPE_VIEW_CLICKED, simulador.getPackageName(), "Aceitar"));
        Telas.mostrar(leitor, simulador.getPackageName(), Telas.textosVisiveis(tela));
        Telas.esperar(3000);
        System.out.println("== Depois de tocar em Aceitar\n  " + String.join("\n  ", Telas.textosVisiveis(tela))
                + "\n== Registro do leitor\n" + Telas.registro());
    }
}
