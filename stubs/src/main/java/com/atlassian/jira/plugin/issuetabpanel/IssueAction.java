// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

public interface IssueAction {
    String getHtml();

    Date getTimePerformed();
}
