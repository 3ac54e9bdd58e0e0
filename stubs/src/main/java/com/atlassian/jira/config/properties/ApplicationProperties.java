// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
