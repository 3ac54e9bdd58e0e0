// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.issue;

public interface IssueManager {
    MutableIssue getIssueObject(String key);

    MutableIssue getIssueByKeyIgnoreCase(String key);

    MutableIssue getIssueByCurrentKey(String key);
}
