/*
 * Supplies the template context for the issue commits side panel. It hands the current issue, read
 * from the web-fragment context, to the web service together with an empty map and this class's
 * logger, and whatever map the service returns becomes the context.
 */
package com.dordedor.gitapp.web.contextproviders;

import com.dordedor.gitapp.services.gitservice.WebService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class CommitsSidePanelContextProvider extends AbstractJiraContextProvider {

    private WebService webService;

    private static final Logger log = LoggerFactory.getLogger(CommitsSidePanelContextProvider.class);

    @Inject
    public CommitsSidePanelContextProvider(WebService webService) {
        this.webService = webService;
    }

    /**
     * No descriptor params are used; the provider needs only the injected service.
     */
    @Override
    public void init(Map params) throws PluginParseException {

    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // A new map is created on every render, and the issue comes from the "issue" context
        // param.
        return webService.createContextMapForCommitsTabByIssue(new HashMap<>(), (Issue) jiraHelper.getContextParams().get("issue"), log);
    }
}
