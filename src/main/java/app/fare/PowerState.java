/*
 * Tells whether the system's battery saver (the power manager's power-save mode) is on.
 */
package app.fare;

import android.content.Context;
import android.os.PowerManager;

public abstract class PowerState {
    // False when the power manager is not available.
    public static boolean isBatterySaverOn(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isPowerSaveMode();
    }
}
