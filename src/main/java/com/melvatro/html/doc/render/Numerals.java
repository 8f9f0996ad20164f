/*
 * Formats list-marker numbers; the nested roman form repeatedly subtracts the largest value that
 * fits and appends its digits each time.
 */
package com.melvatro.html.doc.render;

/** Number formats of list markers. */
public class Numerals {

    /** Upper-case roman numeral of a number. */
    public static class RomanNumber {
        private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        private static final String[] DIGITS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        private final int number;

        public RomanNumber(int number) {
            this.number = number;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            int n = number;
            // For 1994: M leaves 994, CM leaves 94, XC leaves 4, IV leaves 0, giving MCMXCIV; zero
            // or a negative number gives an empty string.
            for (int i = 0; i < VALUES.length; i++) {
                for (; n >= VALUES[i]; n -= VALUES[i]) {
                    sb.append(DIGITS[i]);
                }
            }
            return sb.toString();
        }
    }
}
