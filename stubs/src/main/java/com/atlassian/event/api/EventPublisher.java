// Stand-in for a Jira API (com.atlassian.event...): written from the app's calls only.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);
}
