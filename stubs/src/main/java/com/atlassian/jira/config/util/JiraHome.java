// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getHome();
}
