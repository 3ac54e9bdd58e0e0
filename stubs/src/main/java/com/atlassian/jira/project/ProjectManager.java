// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.project;

public interface ProjectManager {
    Project getProjectByCurrentKey(String key);
}
