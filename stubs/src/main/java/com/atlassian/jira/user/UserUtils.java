// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.user;

import java.util.function.Function;

public final class UserUtils {
    private static volatile Function<String, ApplicationUser> lookup = name -> null;

    private UserUtils() {
    }

    /** Host-facing: how user names are looked up. */
    public static void setLookup(Function<String, ApplicationUser> userLookup) {
        lookup = userLookup;
    }

    /** The user with this name, or null. */
    public static ApplicationUser getUser(String userName) {
        return lookup.apply(userName);
    }
}
