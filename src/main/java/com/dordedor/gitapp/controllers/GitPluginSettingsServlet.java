/*
 * Serves the plugin settings page over HTTP GET and gates it in two steps. A request with no
 * logged-in user is redirected to a login URL, and a signed-in user who is neither admin nor
 * system admin is redirected to the dashboard URL. Only for admins is the Velocity template
 * rendered, with the license state and the absolute base URL. Every collaborator arrives through
 * the constructor, and doGet only reads these fields.
 */
package com.dordedor.gitapp.controllers;

import com.dordedor.gitapp.services.misc.LicenseService;
import com.dordedor.gitapp.util.UrlUtil;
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
public class GitPluginSettingsServlet extends HttpServlet {
    @JiraImport
    private JiraAuthenticationContext authenticationContext;
    @JiraImport("com.atlassian.sal.api.ApplicationProperties")
    private final ApplicationProperties applicationProperties;
    @JiraImport
    private TemplateRenderer templateRenderer;
    @JiraImport("com.atlassian.sal.api.user.UserManager")
    private final UserManager userManager;
    private final LicenseService licenseService;

    /**
     * Constructor injection fills all five collaborators, and doGet dereferences every one of
     * them, so none may be left null.
     */
    @Inject
    public GitPluginSettingsServlet(JiraAuthenticationContext authenticationContext
            , ApplicationProperties applicationProperties
            , TemplateRenderer templateRenderer
            , UserManager userManager
            , LicenseService licenseService) {


        this.authenticationContext = authenticationContext;
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.licenseService = licenseService;
        this.templateRenderer = templateRenderer;

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A user object that exists but has no id is treated like no user at all. getRequestURL
        // leaves out the query string, so any request parameters are not handed to the login URL
        // builder.
        if (authenticationContext.getLoggedInUser() == null || authenticationContext.getLoggedInUser().getId() == null) {
            resp.sendRedirect(UrlUtil.generateLoginPage(applicationProperties.getBaseUrl(UrlMode.RELATIVE),
                    req.getRequestURL().toString()));
        } else {
            // Either role is enough, because the redirect fires only when both checks fail: an
            // admin who is not a system admin still gets the page. The remote user key is fetched
            // anew for each check.
            if (!userManager.isAdmin(userManager.getRemoteUserKey()) &&
                    !userManager.isSystemAdmin(userManager.getRemoteUserKey())) {
                resp.sendRedirect(UrlUtil.dashboard(applicationProperties.getBaseUrl(UrlMode.RELATIVE)));
            } else {
                // RENDER

                Map<String, Object> context = new HashMap<>();

                // The license is checked again on every request, so the page shows the current
                // license state rather than a cached one.
                context.put("licenseIsValid", licenseService.licenseIsValid());

                // The template gets the absolute base URL, while both redirects above build on the
                // relative one.
                context.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

                // The rendered HTML is written straight into the response writer; each request
                // ends in exactly one of the two redirects or this render.
                templateRenderer.render("/templates/plugin-settings-page/git-plugin-settings.vm",
                        context, resp.getWriter());

            }
        }
    }
}
