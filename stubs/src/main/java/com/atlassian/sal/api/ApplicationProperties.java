// Stand-in for a Jira API (com.atlassian.sal...): written from the app's calls only.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();
}
