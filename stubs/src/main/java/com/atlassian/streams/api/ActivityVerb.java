// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

public final class ActivityVerb {
    private final String key;

    ActivityVerb(String key) {
        this.key = key;
    }

    /** The short name, e.g. "post". */
    public String key() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
