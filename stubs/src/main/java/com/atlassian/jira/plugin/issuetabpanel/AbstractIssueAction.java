// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueAction implements IssueAction {
    protected final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    protected abstract void populateVelocityParams(Map<String, Object> params);

    @Override
    public String getHtml() {
        Map<String, Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml("view", params);
    }
}
