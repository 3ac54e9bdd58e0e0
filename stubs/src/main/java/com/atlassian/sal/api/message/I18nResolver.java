// Stand-in for a Jira API (com.atlassian.sal...): written from the app's calls only.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
