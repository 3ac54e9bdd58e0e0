/*
 * Puts an access token into an HTTP(S) remote URL as user information, for GitHub and GitLab
 * providers only. With no token, or for any other provider, the URL is returned unchanged. The URL
 * is still parsed first, so a malformed URL throws MalformedURLException either way.
 */
package com.dordedor.gitapp.services;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

@Scanned
@Named
public class RemoteUrlBuilder {

    /**
     * If not empty accessToken - put it in remote origin url
     *
     * @param accessToken git access token
     */
    public String buildUrl(String url, String accessToken, String username, GitProvider gitProvider) throws MalformedURLException {
        URL uri = new URL(url);
        boolean hasAccessToken = StringUtils.isNoneEmpty(accessToken);
        if (hasAccessToken) {
            switch (gitProvider) {
                case GITHUB:
                    if (StringUtils.isEmpty(username)) {
                        return gitHubWithoutUsernameUrl(uri, accessToken);
                    }
                    // with a username, GitHub gets the same token user as GitLab
                    return gitLabUrl(uri, accessToken);
                case GITLAB:
                case GITLAB_E:
                    return gitLabUrl(uri, accessToken);
                default:
                    return url;
            }
        } else {
            return url;
        }
    }

    private String gitHubWithoutUsernameUrl(URL uri, String accessToken) {
        // The rebuilt URL keeps any port through the authority, but the query and fragment are
        // dropped because only the path is appended.
        return uri.getProtocol() + "://" + accessToken +
                "@" + uri.getAuthority() +
                uri.getPath();
    }

    private String gitLabUrl(URL uri, String accessToken) {
        return uri.getProtocol() + "://" +
                GitLabPrepareURL.NAME_FOR_GIT_LAB_USERNAME + ":" + accessToken +
                "@" + uri.getAuthority() +
                uri.getPath();
    }

    private static class GitLabPrepareURL {
        private static final String NAME_FOR_GIT_LAB_USERNAME = "gitlab-ci-token";
    }
}
