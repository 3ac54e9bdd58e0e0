/*
 * Checks authentication and permissions on plugin requests before they go down the filter chain. A
 * request whose URI contains "config" needs a logged-in Jira user who is both an administrator and
 * a system administrator. Every other request only needs a remote user that can be resolved from
 * the request. A failed check ends the request with an error status and does not call the chain.
 * After construction, the bean also sets up the Sentry client once.
 */
package com.dordedor.gitapp.security;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;

@Named
public class AuthFilter implements Filter {

    @JiraImport("com.atlassian.sal.api.user.UserManager")
    private UserManager userManager;

    @JiraImport
    private JiraAuthenticationContext authenticationContext;

    @Inject
    public AuthFilter(UserManager userManager,
                      JiraAuthenticationContext authenticationContext) {
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Runs once after the container builds the bean, so the Sentry client exists for later
     * captures. The servlet init below is a separate method and does nothing.
     */
    @PostConstruct
    public void init() {
        Sentry.init();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Both casts assume an HTTP request; any other kind of servlet request throws
        // ClassCastException here.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // This is a plain substring test, so any URI that contains "config" anywhere, such as
        // "/servlet/repo-config", takes the admin branch.
        if (request.getRequestURI().contains("config")) {
            if (authenticationContext.getLoggedInUser() == null
                    || authenticationContext.getLoggedInUser().getId() == null) {
                response.sendError(HttpStatus.UNAUTHORIZED.value());
                return;
            } else if (!userManager.isAdmin(userManager.getRemoteUserKey()) || !userManager.isSystemAdmin(userManager.getRemoteUserKey())) {
                // Reached when either permission check fails, so an administrator who is not also
                // a system administrator still gets 403.
                response.sendError(HttpStatus.FORBIDDEN.value());
                return;
            }
        } else {
            // Paths other than config only need some authenticated user; a null profile means the
            // request has no remote user and gets 403 rather than 401.
            UserProfile user = userManager.getRemoteUser(request);
            if (Objects.isNull(user)) {
                response.sendError(HttpStatus.FORBIDDEN.value());
                return;
            }
        }
        filterChain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
