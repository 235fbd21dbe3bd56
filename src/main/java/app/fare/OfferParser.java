/*
 * Reads a ride offer from a list of screen texts. The texts are joined into one string, and
 * regexes then find time-and-distance pairs and prices in reais. Pairs found in either order are
 * sorted by position and deduplicated: with two pairs the first is the separate leg and the second
 * the trip. Prices are bounded, checked against per-km rates written in the text and against
 * "incluso" markers, and the one nearest the first pair wins. Null comes back when no pair, no
 * price or no plausible speed is found.
 */
package app.fare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class OfferParser {
    /**
     * Matches "R$" or "BRL" followed by one of four number forms, which priceFrom reads by group:
     * 1–2 are dot thousands with optional comma cents, 3–4 comma cents, 5–6 dot cents and 7 a
     * whole amount. The lookbehinds drop amounts after "+", "mais" or a minus sign, and the
     * trailing lookahead stops a match inside a longer number.
     */
    private static final Pattern currencyPattern = Pattern.compile(
            "(?<!\\+\\s{0,3})(?<!mais\\s{1,3})(?<![-−])(?:R\\$|BRL)\\s*(?:(\\d{1,3}(?:\\.\\d{3})+)(?:,(\\d{2}))?|(\\d+),(\\d{2})|(\\d+)\\.(\\d{2})|(\\d+))(?!\\d|[.,]\\d)"
                    // a price followed by a per-km/per-hour rate is that rate, not the offer
                    + "(?!\\s*(?:/|por)\\s*(?:km|h(?!\\p{L})|hrs?|hora|min|quil))",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Uses the same four number forms for amounts written with "reais" and refuses a start inside
     * a number. Group 8 holds an optional "centavos" part that priceWithCents adds, and a further
     * cents phrase right after makes the whole match fail.
     */
    private static final Pattern reaisPattern = Pattern.compile(
            "(?<!\\+\\s{0,3})(?<!mais\\s{1,3})(?<![-−])"
                    + "(?<![\\d.,])"
                    + "(?:(\\d{1,3}(?:\\.\\d{3})+)(?:,(\\d{2}))?|(\\d+),(\\d{2})|(\\d+)\\.(\\d{2})|(\\d+))(?!\\d|[.,]\\d)"
                    + "\\s*reais(?!\\p{L})"
                    + "(?:(?:\\s*,\\s*|\\s+e\\s+|\\s+)(\\d{1,2})\\s+centavos?(?!\\p{L}))?"
                    + "(?!(?:\\s*,\\s*|\\s+e\\s+|\\s+)\\d{1,2}\\s+centavos?)"
                    + "(?!\\s*(?:/|por)\\s*(?:km|h(?!\\p{L})|hrs?|hora|min|quil))",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches a duration, either hours with optional minutes in groups 1–2 or minutes alone in
     * group 3, followed by a distance, either km with a "." or "," decimal in group 4 or meters in
     * group 5. Between them it allows "de distância", one separator mark and a connective word.
     * Meters reject a following letter, digit, ² or ³, so areas are not taken.
     */
    private static final Pattern timeThenDistancePattern = Pattern.compile(
            "(?<![\\d.,])(?:(\\d{1,2})\\s*(?:horas?|hrs?|h)(?!\\p{L})\\.?"
                    + "(?:\\s*(?:,\\s*|e\\s+)?(\\d{1,2})\\s*min(?:utos?|s)?(?!\\p{L})\\.?)?|"
                    + "(\\d{1,3})\\s*min(?:utos?|s)?(?!\\p{L})\\.?)"
                    + "(?:\\s+de\\s+dist[aâ]ncia)?"
                    // "· 9 km", "• 7 km", "(5,5km" — a dot/paren or a connective before the distance
                    + "\\s*(?:[(\u00B7\u2022|,;.\\-\u2013]\\s*)?(?:(?:e|em|a)\\s+)?(?<![\\d.,])"
                    + "(?:(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*(?:kms?|quil[ôóo]metros?)(?!\\p{L})|"
                    + "(\\d{1,4})\\s*(?:metros?|m)(?![\\p{L}\\d²³]))"
                    + "\\s*\\)?",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches the same pair written distance first: km in group 1, meters in group 2, then hours
     * and minutes in groups 3–4 or minutes alone in group 5, the indexes parseOffer passes to
     * kmFrom and durationMinutes.
     */
    private static final Pattern distanceThenTimePattern = Pattern.compile(
            "(?<![\\d.,])(?:(\\d{1,3}(?:[.,]\\d{1,2})?)\\s*(?:kms?|quil[ôóo]metros?)(?!\\p{L})|"
                    + "(\\d{1,4})\\s*(?:metros?|m)(?![\\p{L}\\d²³]))"
                    + "(?:\\s+de\\s+dist[aâ]ncia)?\\s*(?:[(\u00B7\u2022|,;.\\-\u2013]\\s*)?(?:(?:e|em|a)\\s+)?(?<![\\d.,])"
                    + "(?:(\\d{1,2})\\s*(?:horas?|hrs?|h)(?!\\p{L})\\.?"
                    + "(?:\\s*(?:,\\s*|e\\s+)?(\\d{1,2})\\s*min(?:utos?|s)?(?!\\p{L})\\.?)?|"
                    + "(\\d{1,3})\\s*min(?:utos?|s)?(?!\\p{L})\\.?)"
                    + "\\s*\\)?",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Tests only for "r$" or a digit followed by a distance, minute or "reais" unit, and parses no
     * value.
     */
    private static final Pattern quickHintPattern = Pattern.compile(
            "r\\$|\\d\\s*(?:km|min|quil[ôóo]metro|metros|reais)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Unicode space separators plus no-break and narrow spaces are turned into plain spaces so the
     * "\s" parts of the other patterns match them.
     */
    private static final Pattern spacePattern = Pattern.compile("[\\p{Z}\u00A0\u2007\u202F]");
    /**
     * Prices outside 2.00 to 5000, bounds included, are dropped before any choice is made.
     */
    private static final BigDecimal minFare = new BigDecimal("2.00");
    private static final BigDecimal maxFare = new BigDecimal("5000");
    private static final BigDecimal thousand = new BigDecimal(1000);
    private static final BigDecimal minutesPerHour = new BigDecimal(60);
    /**
     * isPlausibleRate bounds speed in km/h with these values; halfUnit is the most distance a pair
     * without minutes may hold.
     */
    private static final BigDecimal maxSpeed = new BigDecimal(150);
    private static final BigDecimal minSpeed = BigDecimal.ONE;
    private static final BigDecimal halfUnit = new BigDecimal("0.5");

    // a rate written "R$ 3,00 / km" or "R$ 3,00 por km"
    private static final Pattern perKmPattern = Pattern.compile(
            "(?<!\\+\\s{0,3})(?<!mais\\s{1,3})(?<![-−])(?:R\\$|BRL)\\s*(?:(\\d{1,3}(?:\\.\\d{3})+)(?:,(\\d{2}))?|(\\d+),(\\d{2})|(\\d+)\\.(\\d{2})|(\\d+))(?!\\d|[.,]\\d)"
                    + "\\s*(?:/|por)\\s*(?:km|quil)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    // "incl." / "incluído" / "incluso" shortly after a price, not followed by another amount
    private static final Pattern includedPattern = Pattern.compile(
            "[^\\d$\\n]{0,60}?(?<!\\p{L})(?<!n[ãa]o )incl"
                    + "(?:\\.|u[íi]d[oa]s?(?!\\p{L})|us[oa]s?(?!\\p{L}))"
                    + "(?! *:? *(?:de +)?(?:R\\$|BRL|\\d))",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // text that ENDS with one of them, e.g. "INCLUSOS:"/"Incluso"
    private static final Pattern includedEndPattern = Pattern.compile(
            "(?:^|[^\\p{L}])(?<!n[ãa]o )incl(?:\\.|u[íi]d[oa]s?|us[oa]s?)"
                    + "\\s*:?\\s*(?:de\\s+)?$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    // how far a price may be from a rate times a distance: a part of the rate plus a part of the distance
    private static final BigDecimal relativeTolerance = new BigDecimal("0.15");
    private static final BigDecimal absoluteTolerance = new BigDecimal("0.01");

    // true when the price is close to some per-km rate times one of the two distances
    private static boolean matchesAnyRate(
            BigDecimal price, List<BigDecimal> rates, BigDecimal totalKm, BigDecimal legKm) {
        // Every rate is tried against both the summed trip distance and the trip pair's own
        // distance, and a distance of zero or less is skipped. An empty rate list always gives
        // false.
        for (BigDecimal rate : rates) {
            for (BigDecimal km : new BigDecimal[] {totalKm, legKm}) {
                if (km.signum() <= 0) {
                    continue;
                }
                BigDecimal mismatch = price.subtract(rate.multiply(km)).abs();
                // The allowed gap is 15% of the rate plus 1% of the distance. With a rate of 2.00
                // over 10 km the product is 20.00 and the gap may be 0.30 + 0.10 = 0.40, so 20.30
                // matches and 20.50 does not.
                if (mismatch.compareTo(rate.multiply(relativeTolerance).add(km.multiply(absoluteTolerance))) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The result always has two decimals: "R$ 1.234,50" gives 1234.50 with the dots removed, "R$
     * 1.234" gives 1234.00, "R$ 12,50" and "R$ 12.50" both give 12.50, and "R$ 12" gives 12.00.
     * Groups 1–7 must be laid out as in the currency, reais and per-km patterns.
     */
    private static BigDecimal priceFrom(Matcher matcher) {
        if (matcher.group(1) != null) {
            return new BigDecimal(matcher.group(1).replace(".", "") + "."
                    + (matcher.group(2) == null ? "00" : matcher.group(2)));
        }
        if (matcher.group(3) != null) {
            return new BigDecimal(matcher.group(3) + "." + matcher.group(4));
        }
        if (matcher.group(5) != null) {
            return new BigDecimal(matcher.group(5) + "." + matcher.group(6));
        }
        return new BigDecimal(matcher.group(7) + ".00");
    }

    // a distance in km, written in kilometers or in meters
    private static BigDecimal kmFrom(Matcher matcher, int start) {
        // Reads km at the given group with a comma turned into a dot, so "5,5" gives 5.5;
        // otherwise it divides the meter group after it by 1000, so "800" gives 0.8. Division by
        // 1000 always terminates, so no rounding is needed.
        String decimal = matcher.group(start);
        if (decimal != null) {
            return new BigDecimal(decimal.replace(',', '.'));
        }
        return new BigDecimal(matcher.group(start + 1)).divide(thousand);
    }

    // the text before the price on its line ends with "incluso" or the like, or such a word follows the price
    private static boolean isIncluded(String text, int start, int end) {
        // Looks back at most 25 characters and keeps only the part after the last line break, so a
        // marker at the end of the previous chunk does not count.
        String before = text.substring(Math.max(0, start - 25), start);
        String line = before.substring(before.lastIndexOf('\n') + 1);
        if (includedEndPattern.matcher(line).find()) {
            return true;
        }
        // The forward check starts exactly at the price's end. Transparent bounds let the
        // pattern's lookbehinds see the characters before that point, and lookingAt anchors the
        // match there.
        Matcher matcher = includedPattern.matcher(text);
        matcher.region(end, text.length());
        matcher.useTransparentBounds(true);
        return matcher.lookingAt();
    }

    /**
     * Each non-null chunk is followed by " \n ", so every chunk sits on its own line. isIncluded
     * and isSuperseded rely on these breaks.
     */
    private static String joinTexts(List<String> texts) {
        StringBuilder text = new StringBuilder();
        for (String chunk : texts) {
            if (chunk == null) {
                continue;
            }
            text.append(spacePattern.matcher(chunk).replaceAll(" "));
            text.append(" \n ");
        }
        return text.toString();
    }

    /**
     * Returns null when no pair is found, when no price lies within the bounds, or when the trip
     * pair, or a present leg, fails the minutes, distance or speed checks.
     */
    public static Oferta parseOffer(List<String> texts) {
        String text = joinTexts(texts);

        // time and distance pairs in either order; the second pass skips what the first one found
        List<Rate> rates = new ArrayList<>();
        List<int[]> rateSpans = new ArrayList<>();
        Matcher matcher = timeThenDistancePattern.matcher(text);
        while (matcher.find()) {
            // In this pattern groups 1–3 are the duration and groups 4–5 the distance.
            rates.add(new Rate(matcher.start(), durationMinutes(matcher, 1), kmFrom(matcher, 4)));
            rateSpans.add(new int[] {matcher.start(), matcher.end()});
        }
        matcher = distanceThenTimePattern.matcher(text);
        while (matcher.find()) {
            if (overlapsAny(rateSpans, matcher.start(), matcher.end())) {
                continue;
            }
            rates.add(new Rate(matcher.start(), durationMinutes(matcher, 3), kmFrom(matcher, 1)));
        }
        if (rates.isEmpty()) {
            return null;
        }
        // Sorting puts pairs from both passes into reading order, which then decides the leg, the
        // trip and the primary pair.
        rates.sort((a, b) -> Integer.compare(a.start, b.start));

        List<Rate> uniqueRates = new ArrayList<>();
        // Pairs with equal minutes and equal distance are kept once, at their first position.
        // Distances are compared by value, so 5.0 equals 5.
        for (Rate rate : rates) {
            boolean duplicate = false;
            for (Rate known : uniqueRates) {
                if (known.minutes == rate.minutes && known.km.compareTo(rate.km) == 0) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                uniqueRates.add(rate);
            }
        }
        Rate leg;
        Rate trip;
        // With one pair, that pair is the trip and the leg is null; with three or more, pairs
        // after the second are ignored.
        if (uniqueRates.size() >= 2) {
            // with two pairs, the first one is kept apart from the main one
            leg = uniqueRates.get(0);
            trip = uniqueRates.get(1);
        } else {
            trip = uniqueRates.get(0);
            leg = null;
        }
        List<Fare> fares = new ArrayList<>();
        // "R$" prices are collected first and "reais" prices after them, so this list is not in
        // text order. Each price records whether an inclusion marker sits beside it.
        matcher = currencyPattern.matcher(text);
        while (matcher.find()) {
            fares.add(new Fare(
                    matcher.start(), priceFrom(matcher), isIncluded(text, matcher.start(), matcher.end())));
        }
        matcher = reaisPattern.matcher(text);
        while (matcher.find()) {
            fares.add(new Fare(matcher.start(), priceWithCents(matcher),
                    isIncluded(text, matcher.start(), matcher.end())));
        }
        List<Fare> found = new ArrayList<>();
        for (Fare fare : fares) {
            if (fare.price.compareTo(minFare) < 0 || fare.price.compareTo(maxFare) > 0) {
                continue;
            }
            found.add(fare);
        }
        if (found.isEmpty()) {
            return null;
        }
        // The leg's distance is added to the trip's, so a 2 km leg and a 10 km trip give 12 km for
        // rate matching.
        BigDecimal tripKm = trip.km.add(leg == null ? BigDecimal.ZERO : leg.km);
        // per-km rates written on the card
        List<BigDecimal> kmRates = new ArrayList<>();
        matcher = perKmPattern.matcher(text);
        while (matcher.find()) {
            kmRates.add(priceFrom(matcher));
        }
        // candidates: first prices that match a rate and are not superseded, else those matching a rate,
        // else those not superseded
        List<Fare> matchingRate = new ArrayList<>();
        List<Fare> filtered = new ArrayList<>();
        List<Fare> matchingRateNotSuperseded = new ArrayList<>();
        for (Fare fare : found) {
            boolean notSuperseded = !isSuperseded(text, fare, found);
            boolean matchesRate = matchesAnyRate(fare.price, kmRates, tripKm, trip.km);
            if (matchesRate) {
                matchingRate.add(fare);
            }
            if (matchesRate && notSuperseded) {
                matchingRateNotSuperseded.add(fare);
            }
            if (notSuperseded) {
                filtered.add(fare);
            }
        }
        if (!matchingRateNotSuperseded.isEmpty()) {
            filtered = matchingRateNotSuperseded;
        } else if (matchingRate.isEmpty()) {
            filtered = filtered.isEmpty() ? matchingRate : filtered;
        } else {
            filtered = matchingRate;
        }
        // Closeness is measured from the first pair in reading order, which is the leg when there
        // are two pairs.
        Rate primary = uniqueRates.get(0);
        int best = Integer.MAX_VALUE;
        BigDecimal bestPrice = null;
        for (Fare fare : filtered) {
            // the price nearest the first pair wins; prices after it count twice their distance
            int cost = fare.start <= primary.start
                    ? primary.start - fare.start
                    : (fare.start - primary.start) * 2;
            // With the pair at 100, a price at 80 costs 20 and one at 115 costs 30, so the earlier
            // price wins. On equal cost the first in list order stays, because only a strictly
            // smaller cost replaces it.
            if (cost < best) {
                best = cost;
                bestPrice = fare.price;
            }
        }
        // These checks run after the price is chosen, so a price can be found and the result still
        // be null.
        if (trip.minutes <= 0 || trip.km.signum() <= 0 || !isPlausibleRate(trip)
                || (leg != null && !isPlausibleRate(leg))) {
            return null;
        }
        return new Oferta(bestPrice, leg == null ? BigDecimal.ZERO : leg.km,
                leg == null ? 0 : leg.minutes, trip.km, trip.minutes);
    }

    /**
     * Reads hours at the given group plus optional minutes at the next, or minutes alone two
     * groups on: "1h 20 min" gives 80 and "45 min" gives 45.
     */
    private static int durationMinutes(Matcher matcher, int start) {
        String hours = matcher.group(start);
        if (hours != null) {
            String leftover = matcher.group(start + 1);
            return Integer.parseInt(hours) * 60 + (leftover == null ? 0 : Integer.parseInt(leftover));
        }
        return Integer.parseInt(matcher.group(start + 2));
    }

    // an included price is superseded by a larger price, not included, at most five lines before it
    private static boolean isSuperseded(String text, Fare fare, List<Fare> found) {
        // Only a fare with an inclusion marker can be superseded. The superseding fare must have
        // no marker, start earlier and cost more.
        if (!fare.included) {
            return false;
        }
        for (Fare other : found) {
            if (other.included || other.start >= fare.start || other.price.compareTo(fare.price) <= 0) {
                continue;
            }
            // Counts line breaks between the two starts, and each chunk ends with one. "R$ 30,00"
            // in one chunk and "R$ 5,00 incluso" two chunks later are two lines apart, so the 5,00
            // fare is superseded.
            int lines = 0;
            for (int i = other.start; i < fare.start; i++) {
                if (text.charAt(i) == '\n') {
                    lines++;
                }
            }
            if (lines <= 5) {
                return true;
            }
        }
        return false;
    }

    // the implied speed must lie between 1 and 150 km/h; without minutes, at most half a km
    private static boolean isPlausibleRate(Rate rate) {
        if (rate.minutes <= 0) {
            return rate.km.compareTo(halfUnit) <= 0;
        }
        // Compares km·60 with the speed bound times the minutes, so no division is needed. For 5
        // km in 10 minutes, 300 lies between 10 and 1500 and passes; for 30 km in 5 minutes, 1800
        // exceeds 750 and fails.
        BigDecimal km = rate.km.multiply(minutesPerHour);
        BigDecimal minutes = new BigDecimal(rate.minutes);
        if (km.compareTo(maxSpeed.multiply(minutes)) > 0) {
            return false;
        }
        return rate.km.signum() == 0 || km.compareTo(minSpeed.multiply(minutes)) >= 0;
    }

    // "22 reais e 68 centavos": the cents are added to a whole amount
    private static BigDecimal priceWithCents(Matcher matcher) {
        BigDecimal price = priceFrom(matcher);
        String cents = matcher.group(8);
        // Cents are added only to a whole amount: 22.00 with "68" gives 22.68, and "5" adds 0.05.
        // An amount that already has cents keeps them, and the cents phrase is dropped.
        if (cents != null && price.stripTrailingZeros().scale() <= 0) {
            return price.add(new BigDecimal(cents).movePointLeft(2));
        }
        return price;
    }

    /**
     * Spans are half-open, so [10, 20) overlaps [19, 25) but not [20, 25).
     */
    private static boolean overlapsAny(List<int[]> spans, int start, int end) {
        for (int[] span : spans) {
            if (start < span[1] && end > span[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * DebugLog uses this check to choose which texts to record.
     */
    public static boolean hasRateHint(String message) {
        return quickHintPattern.matcher(message).find();
    }

    /**
     * A time-and-distance pair: its start in the joined text, its duration in minutes and its
     * distance in km.
     */
    private static final class Rate {
        final int start;
        final int minutes;
        final BigDecimal km;

        Rate(int start, int minutes, BigDecimal km) {
            this.start = start;
            this.minutes = minutes;
            this.km = km;
        }
    }

    /**
     * A price found in the joined text; included is true when isIncluded found an inclusion marker
     * beside it.
     */
    private static final class Fare {
        final int start;
        final BigDecimal price;
        final boolean included;

        Fare(int start, BigDecimal price, boolean included) {
            this.start = start;
            this.price = price;
            this.included = included;
        }
    }
}
