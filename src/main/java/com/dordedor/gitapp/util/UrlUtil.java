/*
 * Builds Jira page URLs and normalizes and inspects Git remote URLs. It decides between HTTP(S)
 * and SSH forms by their prefixes, strips or adds a ".git" suffix depending on the detected
 * provider, and derives a scheme-and-host string usable for either form. It also reads the Jira
 * base URL setting and returns only its path.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.GitProviderDeterminant;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.util.UrlBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class UrlUtil {
    public static final String JIRA_DESTINATION_PARAM_NAME = "os_destination";
    public static final String JIRA_PERMISSION_VIOLATION_PARAM_NAME = "permissionViolation";
    public static final String JIRA_CONFIGURATION_PARAM = "plugins/servlet/git/configuration";
    public static final String JIRA_REPO_MANAGE = "plugins/servlet/git/repos/manage";
    public static final String JIRA_LOGIN_PAGE = "login.jsp";
    public static final String JIRA_DASHBOARD_PAGE = "Dashboard.jspa";


    /**
     * Appends "login.jsp" to the base and adds permissionViolation=true plus the destination as
     * query parameters.
     */
    public static String generateLoginPage(String base, String destination) {
        final UrlBuilder urlBuilder = new UrlBuilder(base + "/" + UrlUtil.JIRA_LOGIN_PAGE);
        urlBuilder.addParameter(UrlUtil.JIRA_PERMISSION_VIOLATION_PARAM_NAME, true);
        urlBuilder.addParameter(UrlUtil.JIRA_DESTINATION_PARAM_NAME, destination);
        return urlBuilder.asUrlString();
    }

    public static String dashboard(String base) {
        final UrlBuilder urlBuilder = new UrlBuilder(base + "/" + UrlUtil.JIRA_DASHBOARD_PAGE);
        return urlBuilder.asUrlString();
    }

    /**
     * Exactly one branch applies. For a non-Beanstalk URL ending in ".git", the last ".git" is cut
     * off. For a Beanstalk URL without it, ".git" is appended. Otherwise spaces become "%20". So
     * spaces are encoded only when the suffix is left unchanged.
     */
    public static String urlConverter(String url) {
        GitProviderDeterminant gitProviderDeterminant = new GitProviderDeterminant();
        GitProvider gitProvider = gitProviderDeterminant.define(url);

        boolean isBeanstalk = gitProvider.equals(GitProvider.BEANSTALK);
        if (url.endsWith(".git") && !isBeanstalk) {
            return url.substring(0, url.lastIndexOf(".git"));
        } else if (isBeanstalk && !url.endsWith(".git")) {
            return url + ".git";
        } else {
            return url.replaceAll(" ", "%20");
        }
    }

    public static boolean protocolIsHttps(String url) {
        return url.startsWith("https://") || url.startsWith("http://");
    }

    /**
     * The third pattern must match the whole string: 2–15 lowercase letters, "@", then
     * non-whitespace, as in "user@host:repo".
     */
    public static boolean protocolIsSSH(String url) {
        if (url.startsWith("ssh://") || url.startsWith("git@") || url.matches("[a-z]{2,15}@\\S+")) {
            return true;
        }
        return false;
    }

    public static String getAuthorityWithProtocol(String url) throws MalformedURLException {
        if (UrlUtil.protocolIsHttps(url)) {
            URL uri = new URL(url);
            return uri.getProtocol() + "://" + uri.getAuthority();
        } else {
            final String urlWithoutGit = url.replaceFirst("^ssh://", "").replaceFirst("git@", "");
            return "http://" + urlWithoutGit.split("[:/]")[0];
        }
    }

    public static String getBaseUrl(){
        final String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
        if (StringUtils.isNotEmpty(baseUrl)) {
            URL url;
            try {
                url = new URL(baseUrl);
                if (Objects.nonNull(url.getPath())) {
                    return url.getPath();
                } else {
                    return StringUtils.EMPTY;
                }
            } catch (MalformedURLException e) {
                return StringUtils.EMPTY;
            }
        } else {
            return StringUtils.EMPTY;
        }
    }
}
