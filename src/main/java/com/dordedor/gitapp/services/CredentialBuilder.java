/*
 * Builds JGit username/password credentials, choosing how an access token is sent based on the
 * provider kind. GitHub-style hosts send the token as the username with an empty password.
 * GitLab-style hosts send it as the password under a fixed username. Any other provider sends the
 * password, or the token when the password is empty.
 */
package com.dordedor.gitapp.services;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

@Scanned
@Named
public class CredentialBuilder {

    public UsernamePasswordCredentialsProvider createCredential(String username, String userPassword, String accessToken, GitProvider gitProvider) {
        // Null or empty inputs become empty strings, so no null ever reaches the credentials
        // provider; a null gitProvider still throws NullPointerException at the switch.
        username = StringUtils.isNotEmpty(username) ? username : "";
        userPassword = StringUtils.isNotEmpty(userPassword) ? userPassword : "";
        accessToken = StringUtils.isNotEmpty(accessToken) ? accessToken : "";
        switch (gitProvider) {
            case GITHUB:
            case GITHUB_ENTERPRISE:
            case GITEA:
                return createGitHubCredential(username, userPassword, accessToken);
            case GITLAB:
            case GITLAB_E:
                return createGitLabCredential(username, userPassword, accessToken);
            default:
                return new UsernamePasswordCredentialsProvider(username,
                        StringUtils.isEmpty(userPassword) ? accessToken : userPassword);
        }
    }

    public UsernamePasswordCredentialsProvider createGitHubCredential(String username, String userPassword, String accessToken) {
        // A non-empty token takes priority over username and password; for example, token "abc"
        // yields user "abc" with an empty password.
        return StringUtils.isNotEmpty(accessToken) ?
                new UsernamePasswordCredentialsProvider(accessToken, "") :
                new UsernamePasswordCredentialsProvider(username, userPassword);

    }

    public UsernamePasswordCredentialsProvider createGitLabCredential(String username, String userPassword, String accessToken) {
        // Token "abc" yields user "gitlab-ci-token" with password "abc", the same fixed name that
        // RemoteUrlBuilder puts into remote URLs.
        return StringUtils.isNotEmpty(accessToken) ?
                new UsernamePasswordCredentialsProvider("gitlab-ci-token", accessToken) :
                new UsernamePasswordCredentialsProvider(username, userPassword);
    }
}
