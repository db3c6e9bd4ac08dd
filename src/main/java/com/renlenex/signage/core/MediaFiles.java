/*
 * Classifies file names as image, video or neither by extension, filters out hidden and
 * temporary-looking names, reads an optional display time from a name suffix, and sorts names so
 * that digit runs compare by value. All methods are static functions of the name alone, with no
 * shared state.
 */
package com.renlenex.signage.core;

import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaFiles {

    public enum Kind { IMAGE, VIDEO, NONE }

    private MediaFiles() {
    }

    /** Filename convention: "name_7s.png" plays for 7 seconds. */
    private static final Pattern DURATION =
        Pattern.compile("_(\\d{1,5}(?:\\.\\d{1,3})?)s$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the text after the last dot, lower-cased in the root locale: "Clip.MP4" gives "mp4",
     * and a name with no dot gives "".
     */
    public static String extension(String name) {
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static Kind kindOf(String name) {
        switch (extension(name)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
                return Kind.IMAGE;
            case "mp4":
            case "m4v":
            case "webm":
                return Kind.VIDEO;
            default:
                return Kind.NONE;
        }
    }

    /**
     * Names starting with "." or "~" are rejected even when they have a media extension, e.g.
     * "._clip.mp4".
     */
    public static boolean isCandidate(String name) {
        return name != null
            && !name.isEmpty()
            && !name.startsWith(".")
            && !name.startsWith("~")
            && kindOf(name) != Kind.NONE;
    }

    /** Duration embedded in the filename ("ad_15s.png" → 15), or -1. */
    public static double durationOverride(String name) {
        // The extension is removed first because the pattern is anchored at the end of the stem:
        // "ad_15s.png" leaves "ad_15s", which gives 15.0.
        final int dot = name.lastIndexOf('.');
        final String stem = dot >= 0 ? name.substring(0, dot) : name;
        final Matcher matcher = DURATION.matcher(stem);
        if (!matcher.find()) {
            return -1;
        }
        try {
            final double seconds = Double.parseDouble(matcher.group(1));
            // A zero time such as "x_0s.png" becomes -1, so callers only ever see a positive value
            // or -1.
            return seconds > 0 ? seconds : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Case-insensitive "natural" sort: embedded integers compare numerically,
     * so "10.mp4" sorts after "9.mp4".
     */
    public static final Comparator<String> NATURAL = MediaFiles::naturalCompare;

    /**
     * Example: "clip9" vs "clip10" reaches the digit runs "9" and "10". After zero stripping, the
     * shorter run is the smaller number, so clip9 sorts first.
     */
    public static int naturalCompare(String a, String b) {
        final int length1 = a.length();
        final int length2 = b.length();
        int i = 0;
        int j = 0;
        while (i < length1 && j < length2) {
            final char c1 = a.charAt(i);
            final char c2 = b.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int i2 = i;
                while (i2 < length1 && Character.isDigit(a.charAt(i2))) {
                    i2++;
                }
                int j2 = j;
                while (j2 < length2 && Character.isDigit(b.charAt(j2))) {
                    j2++;
                }
                final String number1 = stripZeros(a.substring(i, i2));
                final String number2 = stripZeros(b.substring(j, j2));
                if (number1.length() != number2.length()) {
                    return number1.length() - number2.length();
                }
                final int cmp = number1.compareTo(number2);
                if (cmp != 0) {
                    return cmp;
                }
                i = i2;
                j = j2;
                continue;
            }
            final char lower1 = Character.toLowerCase(c1);
            final char lower2 = Character.toLowerCase(c2);
            if (lower1 != lower2) {
                return lower1 - lower2;
            }
            i++;
            j++;
        }
        if (i < length1) {
            return 1;
        }
        if (j < length2) {
            return -1;
        }
        // Strings that are equal under the rules above can still differ in case or zero padding.
        // This tie-break makes "007" sort before "7" and returns 0 only for identical strings.
        return a.compareTo(b);
    }

    /**
     * Keeps at least one digit, so "000" becomes "0" rather than an empty string.
     */
    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
