// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

public class StreamsException extends RuntimeException {
    public StreamsException(String message) {
        super(message);
    }
}
