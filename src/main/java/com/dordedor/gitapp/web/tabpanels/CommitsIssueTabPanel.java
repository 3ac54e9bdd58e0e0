/*
 * Adds a Jira issue tab panel that is shown only when the plugin license is present, defined and
 * valid, and fills it with one action built for the current issue. The injected license manager
 * decides visibility in showPanel, and getActions passes the module descriptor, the issue and the
 * injected web service to a single MyIssueAction, which does the rendering.
 */
package com.dordedor.gitapp.web.tabpanels;

import com.dordedor.gitapp.services.gitservice.WebService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;

@Scanned
public class CommitsIssueTabPanel extends AbstractIssueTabPanel3 implements IssueTabPanel3 {

    private PluginLicenseManager plm;
    private WebService webService;

    @Inject
    public CommitsIssueTabPanel(final PluginLicenseManager plm, final WebService webService) {
        this.plm = plm;
        this.webService = webService;
    }

    @Override
    public boolean showPanel(ShowPanelRequest showPanelRequest) {
        // The short-circuit order means get() is reached only after the license is known to be
        // non-null and defined.
        return plm.getLicense() != null
                && plm.getLicense().isDefined()
                && plm.getLicense().get().isValid();
    }

    @Override
    public List<IssueAction> getActions(final GetActionsRequest request) {
        final Issue currentIssue = request.issue();
        // The descriptor is not declared here, so it comes from AbstractIssueTabPanel3.
        return Lists.<IssueAction>newArrayList(new MyIssueAction(descriptor, currentIssue, webService));
    }
}
