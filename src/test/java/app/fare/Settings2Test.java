/*
 * Checks that Settings2.fromUri turns a settings link into values that survive a save and load,
 * and that it returns null when a value is outside its range or far too long written out. Each
 * test builds its own link, so no state is shared between them.
 */
package app.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Settings2Test {

    @Test
    public void linkComTodosOsValoresESalvoELido() {
        // The second argument comes back as savedAt (77), %20 in v decodes to the space in "meu
        // carro", and a negative m is accepted.
        Settings2 lido = Settings2.fromUri(Uri.parse("leitor://ajustes?e=0.5&d=0.3&km=2&h=30.5&m=-10&v=meu%20carro"), 77);
        Application app = RuntimeEnvironment.getApplication();
        // The asserts read from the loaded copy, so they check what save stored, not only what
        // fromUri parsed.
        lido.save(app);
        Settings2 carregado = Settings2.load(app);
        // BigDecimal.equals also compares scale, so each value must come back with the scale
        // written in the link: "2" for km, not "2.0".
        assertEquals(new BigDecimal("0.5"), carregado.fuelCostPerKm);
        assertEquals(new BigDecimal("0.3"), carregado.wearCostPerKm);
        assertEquals(new BigDecimal("2"), carregado.minValuePerKm);
        assertEquals(new BigDecimal("30.5"), carregado.minEarningsPerHour);
        assertEquals(new BigDecimal("-10"), carregado.minNetPercent);
        assertEquals("meu carro", carregado.note);
        assertEquals(77, carregado.savedAt);
    }

    @Test
    public void umValorForaDoLimiteDaNull() {
        // km=51 makes the whole link rejected even though every other value is ordinary.
        assertNull(Settings2.fromUri(Uri.parse("leitor://ajustes?e=0.5&d=0.3&km=51&h=30&m=20"), 0));
        // Cabe em 12 caracteres, mas por extenso teria um bilhão de casas.
        assertNull(Settings2.fromUri(Uri.parse("leitor://ajustes?e=1E-999999999&d=0.3&km=2&h=30&m=20"), 0));
    }
}
