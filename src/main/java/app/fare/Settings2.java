/*
 * Holds two per-km costs and three minimums, a short note and a save time. fromUri builds them
 * from a link's query, checking each value against fixed bounds. save and load keep them in the
 * "leitor" preferences under the same keys the link uses, with "em" for the save time. load falls
 * back to defaults when a stored value cannot be parsed, and defaults gives the starting values.
 */
package app.fare;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.math.BigDecimal;

// Reader settings, kept in shared preferences or read from a link.
public final class Settings2 {
    /**
     * The fields are final, so a change means building a new instance and calling save.
     */
    public final BigDecimal fuelCostPerKm;
    public final BigDecimal wearCostPerKm;
    public final BigDecimal minValuePerKm;
    public final BigDecimal minEarningsPerHour;
    public final BigDecimal minNetPercent;
    public final String note;
    public final long savedAt;

    public Settings2(
            BigDecimal fuelCostPerKm,
            BigDecimal wearCostPerKm,
            BigDecimal minValuePerKm,
            BigDecimal minEarningsPerHour,
            BigDecimal minNetPercent,
            String note,
            long savedAt) {
        this.fuelCostPerKm = fuelCostPerKm;
        this.wearCostPerKm = wearCostPerKm;
        this.minValuePerKm = minValuePerKm;
        this.minEarningsPerHour = minEarningsPerHour;
        this.minNetPercent = minNetPercent;
        this.note = note;
        this.savedAt = savedAt;
    }

    // Reads settings from a link's query; null unless every value is present and within its range.
    public static Settings2 fromUri(Uri uri, long savedAt) {
        // Each key has inclusive bounds, and only minNetPercent may be negative, down to -100. One
        // missing or rejected value makes the whole result null.
        BigDecimal fuelCostPerKm = readBounded(uri, "e", "0", "10");
        BigDecimal wearCostPerKm = readBounded(uri, "d", "0", "10");
        BigDecimal minValuePerKm = readBounded(uri, "km", "0", "50");
        BigDecimal minEarningsPerHour = readBounded(uri, "h", "0", "1000");
        BigDecimal minNetPercent = readBounded(uri, "m", "-100", "100");
        if (fuelCostPerKm == null
                || wearCostPerKm == null
                || minValuePerKm == null
                || minEarningsPerHour == null
                || minNetPercent == null) {
            return null;
        }
        // The note is optional: a missing note becomes empty, and a longer one is cut to its first
        // 60 characters.
        String note = uri.getQueryParameter("v");
        if (note == null) {
            note = "";
        }
        if (note.length() > 60) {
            note = note.substring(0, 60);
        }
        return new Settings2(
                fuelCostPerKm, wearCostPerKm, minValuePerKm, minEarningsPerHour, minNetPercent, note, savedAt);
    }

    public static Settings2 load(Context context) {
        // A missing key falls back to its own default, but one unparsable stored value returns the
        // full defaults, with an empty note and savedAt of 0.
        SharedPreferences prefs = context.getSharedPreferences("leitor", Context.MODE_PRIVATE);
        Settings2 defaults = defaults();
        try {
            return new Settings2(
                    new BigDecimal(prefs.getString("e", defaults.fuelCostPerKm.toPlainString())),
                    new BigDecimal(prefs.getString("d", defaults.wearCostPerKm.toPlainString())),
                    new BigDecimal(prefs.getString("km", defaults.minValuePerKm.toPlainString())),
                    new BigDecimal(prefs.getString("h", defaults.minEarningsPerHour.toPlainString())),
                    new BigDecimal(prefs.getString("m", defaults.minNetPercent.toPlainString())),
                    prefs.getString("v", ""),
                    prefs.getLong("em", 0));
        } catch (NumberFormatException ignored) {
            return defaults;
        }
    }

    /**
     * Rejects a missing value, one longer than 12 characters, one that is not a decimal, and one
     * outside the inclusive bounds. Exponent forms such as "1E1" parse and are then bounded like
     * any other value, and one with more than 12 decimal places, which save would write out in
     * full, is rejected.
     */
    private static BigDecimal readBounded(Uri uri, String key, String min, String max) {
        String value = uri.getQueryParameter(key);
        if (value == null || value.length() > 12) {
            return null;
        }
        try {
            BigDecimal decimal = new BigDecimal(value);
            return decimal.compareTo(new BigDecimal(min)) < 0
                            || decimal.compareTo(new BigDecimal(max)) > 0
                            || decimal.scale() > 12
                    ? null
                    : decimal;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * savedAt of 0 matches what load reads when nothing was stored under "em".
     */
    public static Settings2 defaults() {
        return new Settings2(
                new BigDecimal("0.45"),
                new BigDecimal("0.25"),
                new BigDecimal("1.50"),
                new BigDecimal("25.00"),
                new BigDecimal("30.00"),
                "",
                0);
    }

    /**
     * Writes every field under the keys load reads. apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    public void save(Context context) {
        context.getSharedPreferences("leitor", Context.MODE_PRIVATE)
                .edit()
                .putString("e", fuelCostPerKm.toPlainString())
                .putString("d", wearCostPerKm.toPlainString())
                .putString("km", minValuePerKm.toPlainString())
                .putString("h", minEarningsPerHour.toPlainString())
                .putString("m", minNetPercent.toPlainString())
                .putString("v", note)
                .putLong("em", savedAt)
                .apply();
    }
}
