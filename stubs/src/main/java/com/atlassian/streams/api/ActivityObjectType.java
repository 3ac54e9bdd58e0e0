// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

public final class ActivityObjectType {
    private final String iri;
    private final String key;

    ActivityObjectType(String iri, String key) {
        this.iri = iri;
        this.key = key;
    }

    /** The short name, e.g. "commit". */
    public String key() {
        return key;
    }

    @Override
    public String toString() {
        return iri;
    }
}
