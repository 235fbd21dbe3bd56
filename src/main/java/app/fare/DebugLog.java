/*
 * Keeps a static, size-capped list of timestamped lines for showing recent activity. Every public
 * writer is synchronized on the class and goes through append, which stamps the time, adds the
 * line at the head and drops the oldest lines past 80. logOffer, logAfterOffer and logValue each
 * skip a line equal to the last one of their kind. clear resets the lines and that skip state
 * together. looksLikeName is a separate text test that touches no shared state.
 */
package app.fare;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// A short in-memory log of recent entries, newest first, capped at 80.
public abstract class DebugLog {
    /**
     * The head of the deque is the newest entry.
     */
    private static final ArrayDeque<String> entries = new ArrayDeque<>();
    /**
     * lastMessage and lastOffer hold the key of the last line written by logOffer and
     * logAfterOffer, so an identical repeat is skipped until clear.
     */
    private static String lastMessage = "";
    private static String lastOffer = "";
    // The last value logged for each key.
    private static final Map<String, String> lastValues = new HashMap<>();

    /**
     * Only texts that pass OfferParser.hasRateHint are kept, trimmed and each followed by " | ".
     * When none pass, nothing is logged.
     */
    public static synchronized void logOffer(String packageName, List<String> texts, String summary) {
        StringBuilder message = new StringBuilder();
        for (String text : texts) {
            if (text == null) {
                continue;
            }
            if (!OfferParser.hasRateHint(text)) {
                continue;
            }
            message.append(text.trim()).append(" | ");
        }
        String matched = message.toString();
        if (matched.isEmpty()) {
            return;
        }
        // The summary is part of the key, so the same texts with a new summary are logged again.
        String key = matched + "\n" + summary;
        if (key.equals(lastMessage)) {
            return;
        }
        lastMessage = key;
        append(packageName + "\n  " + matched + "\n  \u2192 " + summary);
    }

    public static synchronized void logAfterOffer(String packageName, List<String> values) {
        if (values.isEmpty()) {
            return;
        }
        String key = joinWithBar(values);
        if (key.equals(lastOffer)) {
            return;
        }
        lastOffer = key;
        append(packageName + " depois da oferta\n  " + key);
    }

    // Logs a value only when it differs from the last one logged for its key.
    public static synchronized void logValue(String key, String value) {
        // The map keeps one entry per key, and only clear empties it.
        if (value.equals(lastValues.get(key))) {
            return;
        }
        lastValues.put(key, value);
        append(value);
    }

    public static synchronized void log(String message) {
        append(message);
    }

    /**
     * Every caller is a synchronized method, so the class lock guards the deque. Past 80 entries
     * the oldest are removed from the tail.
     */
    private static void append(String message) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        entries.addFirst(time + " " + message);
        while (entries.size() > 80) {
            entries.removeLast();
        }
    }

    private static String joinWithBar(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) {
                joined.append(" | ");
            }
            joined.append(value);
        }
        return joined.toString();
    }

    public static synchronized void clear() {
        entries.clear();
        lastMessage = "";
        lastOffer = "";
        lastValues.clear();
    }

    // The log starts with the most recent entry, ready to be shown in that order.
    public static synchronized List<String> getEntries() {
        return new ArrayList<>(entries);
    }

    /**
     * Returns false for empty text, for an editable field, for text over 25 characters, and for
     * text with a digit, "@" or "$". A single word passes only when it is clickable. With several
     * words, any word after the first that starts with a capital rules it out, so "ponto central"
     * passes and "Ponto Central" does not.
     */
    public static boolean looksLikeName(String value, boolean clickable, boolean editable) {
        String text = value == null ? null : value.trim();
        if (text == null || text.isEmpty() || editable) {
            return false;
        }
        if (text.length() > 25) {
            return false;
        }
        if (text.matches(".*[0-9@$].*")) {
            return false;
        }
        String[] words = text.split("\\s+");
        if (words.length == 1) {
            // a single word counts only when the caller allows it
            return clickable;
        }
        for (int index = 1; index < words.length; index++) {
            if (Character.isUpperCase(words[index].codePointAt(0))) {
                // a capitalised word after the first one rules it out
                return false;
            }
        }
        return true;
    }
}
