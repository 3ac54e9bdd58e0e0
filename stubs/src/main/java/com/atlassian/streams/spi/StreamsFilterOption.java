// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

/** A provider's extra filter; the app declares none. */
public interface StreamsFilterOption {
}
