// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.util;

/** The host's version: a Jira 8 version. */
public class BuildUtilsInfoImpl implements BuildUtilsInfo {
    @Override
    public int[] getVersionNumbers() {
        return new int[]{8, 20, 0};
    }

    @Override
    public String getVersion() {
        return "8.20.0";
    }
}
