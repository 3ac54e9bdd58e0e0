// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

/** Keys of the standard filters in {@code ActivityRequest.getStandardFilters()}. */
public enum StandardStreamsFilterOption {
    USER("user"), ISSUE_KEY("issue-key"), PROJECT_KEY("key"), UPDATE_DATE("update-date");

    private final String key;

    StandardStreamsFilterOption(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
