/*
 * Prefixes a text with the current local date-time and ends it with an HTML separator line.
 */
package com.dordedor.gitapp.util;

import java.time.LocalDateTime;

public class LogUtil {

    public static String formatLog(String stackTrace) {
        String separator = "<br>----------------------------------------------------------------------------------<br>";
        return LocalDateTime.now() + " : " + stackTrace + separator;
    }
}
