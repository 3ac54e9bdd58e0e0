// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.user;

public interface ApplicationUser {
    Long getId();

    String getName();

    String getEmailAddress();
}
