// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

public class CancelledException extends RuntimeException {
    public CancelledException() {
        super("cancelled");
    }
}
