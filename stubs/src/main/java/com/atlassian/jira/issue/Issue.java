// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

/** Implementations return the issue key from {@code toString()}. */
public interface Issue {
    String getKey();

    String getSummary();

    Project getProjectObject();
}
