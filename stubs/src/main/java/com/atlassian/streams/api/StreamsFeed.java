// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

public final class StreamsFeed {
    private final String title;
    private final Iterable<StreamsEntry> entries;

    public StreamsFeed(String title, Iterable<StreamsEntry> entries, Option<String> subtitle) {
        this.title = title;
        this.entries = entries;
    }

    public String getTitle() {
        return title;
    }

    public Iterable<StreamsEntry> getEntries() {
        return entries;
    }
}
