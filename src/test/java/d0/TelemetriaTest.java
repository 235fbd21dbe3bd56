package d0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import b0.r_2;
import b0.u_2;
import q0.f_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetriaTest {
    private static final String DESCRITOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    @Test
    public void dadosChegamAoServicoEATarefaConcluiComNull() {
        List<Integer> recebidos = new ArrayList<>();
        Binder servico = new Binder() {
            @Override
            protected boolean onTransact(int codigo, Parcel dados, Parcel resposta, int flags) {
                dados.enforceInterface(DESCRITOR);
                recebidos.add(r_2.CREATOR.createFromParcel(dados).a);
                return true;
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.common.telemetry.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "TelemetryService"), servico);

        e_2 cliente = new e_2(app, Looper.getMainLooper(), new b0.e_2(), new u_2("leitor"), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        f_2 fonte = new f_2();
        new b_2(new r_2(42)).c(cliente, fonte);

        assertEquals(List.of(42), recebidos);
        assertNull(fonte.a());
    }
}
