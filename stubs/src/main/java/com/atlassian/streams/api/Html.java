// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

public final class Html {
    private final String html;

    public Html(String html) {
        this.html = html;
    }

    @Override
    public String toString() {
        return html;
    }
}
