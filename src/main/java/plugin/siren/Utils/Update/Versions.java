package plugin.siren.Utils.Update;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Version strings as the manifests write them ("1.4.2", "2.0.0-beta.1"): compared part by part as
 * numbers, a pre-release ordering before its release, and matched against the ranges of a
 * manifest's dependencies ("*", ">=2.0.0", ">=1.2 <2").
 */
final class Versions {

    private Versions() {
    }

    /**
     * Negative, zero or positive as {@code a} is older than, the same as or newer than {@code b}.
     * Missing parts count as 0, so "1.2" equals "1.2.0"; a part that is not a number compares as
     * text after the numbers.
     */
    static int compare(@Nonnull String a, @Nonnull String b) {
        String[] coreA = core(a).split("\\.");
        String[] coreB = core(b).split("\\.");
        for (int i = 0; i < Math.max(coreA.length, coreB.length); i++) {
            String partA = i < coreA.length ? coreA[i] : "0";
            String partB = i < coreB.length ? coreB[i] : "0";
            int result = comparePart(partA, partB);
            if (result != 0) {
                return result;
            }
        }
        String preA = preRelease(a);
        String preB = preRelease(b);
        if (preA == null || preB == null) {
            // A release is newer than any pre-release of the same version.
            return preA == null ? (preB == null ? 0 : 1) : -1;
        }
        String[] partsA = preA.split("\\.");
        String[] partsB = preB.split("\\.");
        for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            int result = comparePart(partsA[i], partsB[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(partsA.length, partsB.length);
    }

    /**
     * Whether {@code version} lies in {@code range}: "*" or blank matches everything; otherwise
     * every space-separated condition (">=", ">", "<=", "<", "=" or a bare version meaning "=")
     * must hold.
     */
    static boolean satisfies(@Nonnull String version, @Nullable String range) {
        if (range == null || range.isBlank() || range.strip().equals("*")) {
            return true;
        }
        for (String condition : conditions(range)) {
            String operator = condition.replaceAll("^([<>=]*).*$", "$1");
            String bound = condition.substring(operator.length());
            int order = compare(version, bound);
            boolean holds = switch (operator) {
                case ">=" -> order >= 0;
                case ">" -> order > 0;
                case "<=" -> order <= 0;
                case "<" -> order < 0;
                case "", "=", "==" -> order == 0;
                default -> false;
            };
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /** Splits a range into its conditions, joining an operator written apart from its version. */
    private static List<String> conditions(String range) {
        List<String> conditions = new ArrayList<>();
        String pending = "";
        for (String token : range.strip().split("\\s+")) {
            if (token.matches("[<>=]+")) {
                pending = token;
            } else {
                conditions.add(pending + token);
                pending = "";
            }
        }
        return conditions;
    }

    private static String core(String version) {
        String trimmed = version.strip().toLowerCase(Locale.ROOT);
        if (trimmed.startsWith("v")) {
            trimmed = trimmed.substring(1);
        }
        int cut = indexOfAny(trimmed, '-', '+');
        return cut < 0 ? trimmed : trimmed.substring(0, cut);
    }

    @Nullable
    private static String preRelease(String version) {
        String trimmed = version.strip().toLowerCase(Locale.ROOT);
        int plus = trimmed.indexOf('+');
        if (plus >= 0) {
            trimmed = trimmed.substring(0, plus);
        }
        int dash = trimmed.indexOf('-');
        return dash < 0 ? null : trimmed.substring(dash + 1);
    }

    private static int comparePart(String a, String b) {
        boolean numberA = a.matches("\\d+");
        boolean numberB = b.matches("\\d+");
        if (numberA && numberB) {
            return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
        }
        if (numberA != numberB) {
            return numberA ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static int indexOfAny(String text, char first, char second) {
        int a = text.indexOf(first);
        int b = text.indexOf(second);
        if (a < 0) {
            return b;
        }
        return b < 0 ? a : Math.min(a, b);
    }
}
