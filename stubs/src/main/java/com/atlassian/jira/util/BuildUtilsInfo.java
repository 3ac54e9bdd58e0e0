// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
    int[] getVersionNumbers();

    String getVersion();
}
