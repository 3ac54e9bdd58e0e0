// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    RELATIVE, RELATIVE_WITHOUT_TIME, RELATIVE_ALWAYS_WITH_TIME, COMPLETE
}
