/*
 * Renders the commits tab for one issue: the web service fills the velocity parameter map from the
 * stored issue, and the inherited getHtml renders it. A NullPointerException during rendering is
 * reported through SentrySender and yields an empty string, so the tab shows blank instead of
 * failing.
 */
package com.dordedor.gitapp.web.tabpanels;

import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitservice.WebService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyIssueAction extends AbstractIssueAction {

    private Issue currentIssue;
    private WebService webService;

    private static final Logger log = LoggerFactory.getLogger(MyIssueAction.class);

    public MyIssueAction(IssueTabPanelModuleDescriptor descriptor, Issue currentIssue, WebService webService) {
        super(descriptor);
        this.currentIssue = currentIssue;
        this.webService = webService;
    }

    @Override
    protected void populateVelocityParams(final Map map)
    {
        // The static logger is passed in so the service's messages are logged under this class.
        webService.createContextMapForCommitsTabByIssue(map, currentIssue, log);
    }

    @Override
    public Date getTimePerformed() {
        return null;
    }

    @Override
    public String getHtml() {
        try {
            return super.getHtml();
        } catch (NullPointerException e) {
            SentrySender.sendErrors(e);
            return "";
        }
    }
}
