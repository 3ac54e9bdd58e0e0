// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

public final class ActivityVerbs {
    private ActivityVerbs() {
    }

    public static ActivityVerb like() {
        return new ActivityVerb("like");
    }

    public static ActivityVerb post() {
        return new ActivityVerb("post");
    }
}
