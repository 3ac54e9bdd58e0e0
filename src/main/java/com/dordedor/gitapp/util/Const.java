/*
 * Shared case-insensitive regex patterns for issue keys and issue-style branch names, plus a fixed
 * SHA constant.
 */
package com.dordedor.gitapp.util;

import java.util.regex.Pattern;

public class Const {

    /**
     * Matches a letter, at least one more letter or digit, a hyphen and digits, e.g. abc-12.
     */
    public static final Pattern issueKeyPattern = Pattern.compile("[A-Z][0-9A-Z]+-[0-9]+", Pattern.CASE_INSENSITIVE);
    public static final Pattern issueBranchNamePattern = Pattern.compile("[A-Z][0-9A-Z]+-[0-9-A-Z]+", Pattern.CASE_INSENSITIVE);
    public static final String NULL_SHA = "0000000000000000000000000000000000000000";
}
