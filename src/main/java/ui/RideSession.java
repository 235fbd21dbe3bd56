/*
 * Resources of the ride screens that other parts share: the small icon of the watchdog warning.
 */
package ui;

import com.garbedor.corridas.R;

public abstract class RideSession {
    // Small icon (a drawable id) of the notification that says the reader was switched off.
    public static final int notificationIcon = R.drawable.aviso_leitor;
}
