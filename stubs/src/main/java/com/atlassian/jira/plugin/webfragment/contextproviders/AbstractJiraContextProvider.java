// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

public abstract class AbstractJiraContextProvider implements ContextProvider {
    public abstract Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper);

    /** Host-facing: the logged-in user and a helper over {@code context}. */
    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        return getContextMap(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), new JiraHelper(context));
    }
}
