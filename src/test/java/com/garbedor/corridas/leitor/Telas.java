package com.garbedor.corridas.leitor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import app.fare.DebugLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Faz o papel do Android diante do leitor: liga o serviço, mostra telas e manda eventos. */
final class Telas {
    private Telas() {
    }

    static LeitorService ligarLeitor() {
        LeitorService leitor = Robolectric.buildService(LeitorService.class).create().get();
        leitor.onServiceConnected();
        return leitor;
    }

    /** Uma janela ativa de aplicativo, com um nó por texto, na ordem da tela. */
    static void mostrar(LeitorService leitor, String pacote, List<String> textos) {
        AccessibilityNodeInfo raiz = AccessibilityNodeInfo.obtain();
        raiz.setPackageName(pacote);
        for (String texto : textos) {
            AccessibilityNodeInfo filho = AccessibilityNodeInfo.obtain();
            filho.setPackageName(pacote);
            filho.setText(texto);
            shadowOf(raiz).addChild(filho);
        }
        AccessibilityWindowInfo janela = AccessibilityWindowInfo.obtain();
        shadowOf(janela).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(janela).setActive(true);
        shadowOf(janela).setRoot(raiz);
        shadowOf(leitor).setWindows(Collections.singletonList(janela));
        leitor.onAccessibilityEvent(evento(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, pacote, null));
    }

    /** Um evento como o Android entrega: selado. */
    static AccessibilityEvent evento(int tipo, String pacote, String texto) {
        AccessibilityEvent evento = AccessibilityEvent.obtain(tipo);
        evento.setPackageName(pacote);
        if (texto != null) {
            evento.getText().add(texto);
        }
        evento.setSealed(true);
        return evento;
    }

    static void esperar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Os textos visíveis da árvore de views, na ordem da tela. */
    static List<String> textosVisiveis(View view) {
        List<String> textos = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return textos;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            textos.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textos.addAll(textosVisiveis(((ViewGroup) view).getChildAt(i)));
            }
        }
        return textos;
    }

    /** Os textos da bolha que o leitor pôs na tela; vazio sem bolha. */
    static List<String> bolha(LeitorService leitor) {
        List<String> textos = new ArrayList<>();
        WindowManager janelas = (WindowManager) leitor.getSystemService(LeitorService.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(janelas)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                textos.addAll(textosVisiveis(view));
            }
        }
        return textos;
    }

    /** O que o leitor registrou, do mais antigo ao mais novo. */
    static String registro() {
        List<String> linhas = DebugLog.getEntries();
        Collections.reverse(linhas);
        return String.join("\n", linhas);
    }
}
