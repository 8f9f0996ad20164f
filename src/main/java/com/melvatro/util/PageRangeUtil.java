package com.melvatro.util;

/**
 * Page ranges such as "1-3,5,8-" (1-based, inclusive; an open end runs to the last page).
 */
public class PageRangeUtil {

    /** Highest page the range selects; Integer.MAX_VALUE for no range or an open end. */
    public static int getLastPage(String range) {
        // A blank range counts as no range, like null.
        if (range == null || range.trim().isEmpty()) return Integer.MAX_VALUE;
        int last = 0;
        for (String part : range.split(",")) {
            // An open end gives Integer.MAX_VALUE. "1-3,5" gives 5, and a range with no valid part
            // gives 0.
            int[] r = parse(part, Integer.MAX_VALUE);
            if (r != null) last = Math.max(last, r[1]);
        }
        return last;
    }

    /** Whether the 1-based page is in the range; a null or empty range selects every page. */
    public static boolean isPageSelected(int page, int totalPages, String range) {
        if (range == null || range.trim().isEmpty()) return true;
        for (String part : range.split(",")) {
            // Parts that are not numbers are skipped rather than failing.
            int[] r = parse(part, totalPages);
            if (r != null && page >= r[0] && page <= r[1]) return true;
        }
        return false;
    }

    private static int[] parse(String part, int last) {
        part = part.trim();
        try {
            int dash = part.indexOf('-');
            if (dash < 0) {
                int p = Integer.parseInt(part);
                return new int[]{p, p};
            }
            String a = part.substring(0, dash).trim(), b = part.substring(dash + 1).trim();
            // A missing start means page 1 and a missing end the given last page: "-4" is 1..4.
            return new int[]{a.isEmpty() ? 1 : Integer.parseInt(a), b.isEmpty() ? last : Integer.parseInt(b)};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
