/*
 * Maps a count to a plural-form index: 0 for zero, 1 for endings in 1, 2 for endings 2–4, and 5
 * otherwise, with 11–19 always giving 5.
 */
package com.dordedor.gitapp.util;

public class PluralsUtil {
    public static Integer plurals(Long number) {
        if (number == 0)
            return 0;
        number = Math.abs(number) % 100;
        long lastDigit = number % 10;

        if (number > 10 && number < 20)
            return 5;

        if (lastDigit > 1 && lastDigit < 5)
            return 2;

        if (lastDigit == 1)
            return 1;

        return 5;
    }
}
