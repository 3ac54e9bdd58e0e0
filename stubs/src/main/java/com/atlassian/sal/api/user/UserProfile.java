// Stand-in for a Jira API (com.atlassian.sal...): written from the app's calls only.
package com.atlassian.sal.api.user;

/** The app only tests it for null. */
public interface UserProfile {
}
