/*
 * Checks only the shape of an e-mail: one @, no whitespace, and a dot with characters on both
 * sides after the @.
 */
package com.dordedor.gitapp.util;

import java.util.regex.Pattern;

public class EmailUtil {
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static boolean emailIsValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
