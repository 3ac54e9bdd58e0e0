/*
 * Serves the repository management admin page over HTTP GET, gated the same way as the settings
 * page. With no logged-in user the browser is redirected to login, and a user who is neither admin
 * nor system admin is redirected to the dashboard. For admins it counts stored repository and
 * server entities through Active Objects and adds the license state, the absolute base URL and a
 * tab flag read from the query string. Depending on a Jira version check it may add a select flag,
 * and it then renders the repo-manage Velocity template into the response.
 */
package com.dordedor.gitapp.controllers;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.services.misc.LicenseService;
import com.dordedor.gitapp.util.JiraVersionUtil;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named
public class GitRepoManageServlet extends HttpServlet {
    @JiraImport
    private JiraAuthenticationContext authenticationContext;
    @JiraImport("com.atlassian.sal.api.ApplicationProperties")
    private final ApplicationProperties applicationProperties;
    @JiraImport
    private TemplateRenderer templateRenderer;
    @JiraImport
    private ActiveObjects ao;
    @JiraImport("com.atlassian.sal.api.user.UserManager")
    private final UserManager userManager;
    /**
     * The relative base URL is read once in the constructor and reused by both redirects, whereas
     * the template context asks for the absolute URL on each request.
     */
    private String jiraBaseUrl;
    private final LicenseService licenseService;

    @Inject
    public GitRepoManageServlet(JiraAuthenticationContext authenticationContext
            , ApplicationProperties applicationProperties
            , TemplateRenderer templateRenderer
            , ActiveObjects ao
            , UserManager userManager
            , LicenseService licenseService) {


        this.authenticationContext = authenticationContext;
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.licenseService = licenseService;
        this.jiraBaseUrl = this.applicationProperties.getBaseUrl(UrlMode.RELATIVE);
        this.templateRenderer = templateRenderer;
        this.ao = ao;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A user object without an id counts as not logged in. The login redirect gets the request
        // URL without its query string.
        if (authenticationContext.getLoggedInUser() == null || authenticationContext.getLoggedInUser().getId() == null) {
            resp.sendRedirect(UrlUtil.generateLoginPage(jiraBaseUrl, req.getRequestURL().toString()));
        } else {
            // The redirect fires only when the user holds neither role; holding either one is
            // enough to see the page.
            if (!userManager.isAdmin(userManager.getRemoteUserKey()) &&
                    !userManager.isSystemAdmin(userManager.getRemoteUserKey())) {
                resp.sendRedirect(UrlUtil.dashboard(jiraBaseUrl));
            } else {
                // RENDER

                Map<String, Object> context = new HashMap<>();

                // Both counts are totals over every stored row, with no query filter, and they are
                // recomputed on each page load.
                context.put("repositoriesSize", ao.count(DBRepoData.class));

                context.put("serversSize", ao.count(DBServer.class));

                context.put("licenseIsValid", licenseService.licenseIsValid());

                context.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

                // parseBoolean returns true only for the text "true" in any letter case. For
                // example, ?serversTab=True gives true, while a missing parameter (null), "1" or
                // "yes" gives false.
                context.put("serversTab", Boolean.parseBoolean(req.getParameter("serversTab")));

                // useSelect is added only when the version check for 7.1.9 returns false;
                // otherwise the key is left out of the context rather than set to false.
                if (!JiraVersionUtil.isVersionGreaterThan("7.1.9")) {
                    context.put("useSelect", true);
                }

                templateRenderer.render("/templates/repo-manage-page/repo-manage.vm",
                        context, resp.getWriter());

            }
        }
    }
}
