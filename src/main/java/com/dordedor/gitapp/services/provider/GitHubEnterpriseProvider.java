/*
 * Lists the repositories a GitHub Enterprise account can reach, finds a commit author's avatar
 * through the egit GitHub client, and builds pull-request and changed-file links. Both network
 * methods get their client from getGitHubClient, which takes the server's host and either a token
 * or a user and password. The listing turns every failure into GitCredentialException or
 * InvalidDataException, while the avatar lookup turns any failure into an empty string.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.exceptions.GitCredentialException;
import com.dordedor.gitapp.exceptions.InvalidDataException;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.util.MD5Util;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryCommit;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.service.CommitService;
import org.eclipse.egit.github.core.service.RepositoryService;

@Scanned
@Named
public class GitHubEnterpriseProvider implements ProviderI {

    @Override
    public Set<String> getAllRepoUrlsForServer(AddServerRequest request) {

        // Every failure, a malformed custom URL included, leaves as one of the two unchecked
        // exceptions; only a RequestException whose message contains "Bad credentials" counts as a
        // credential error.
        try {
            GitHubClient client = getGitHubClient(request.getCustomServerUrl(), request.getAccessToken(),
                    request.getUsername(), request.getPassword());

            RepositoryService repoService = new RepositoryService(client);

            Set<String> repoUrls = new HashSet<>();
            for (Repository repo : repoService.getRepositories()) {
                repoUrls.add(repo.getHtmlUrl());
            }

            return repoUrls;

        } catch (RequestException ex) {
            if (ex.getMessage().contains("Bad credentials")) {
                throw new GitCredentialException(ex);
            } else {
                throw new InvalidDataException(ex);
            }
        } catch (Exception ex) {
            throw new InvalidDataException(ex);
        }
    }

    @Override
    public String getAvatarUrl(GetAvatarRequest getAvatarRequest) {

        try {
            // The host comes from the request's repository URL, not from a custom server URL.
            GitHubClient client = getGitHubClient(getAvatarRequest.getUrl(), getAvatarRequest.getAccessToken(),
                    getAvatarRequest.getUsername(), getAvatarRequest.getPassword());

            RepositoryService repoService = new RepositoryService(client);
            CommitService commitService = new CommitService(client);

            // A URL with fewer than two path parts makes the indexing below throw, which ends in
            // the empty string.
            String[] ownerAndRepoName = getSplitUrl(getAvatarRequest);
            Repository repository = repoService.getRepository(ownerAndRepoName[0], ownerAndRepoName[1]);

            RepositoryCommit commit = commitService.getCommit(repository, getAvatarRequest.getCommitSha());

            return commit.getAuthor().getAvatarUrl();

        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String getPullRequestUrl(String repoUrl, String branchName) {
        return repoUrl + "/pull/new/" + branchName;
    }

    @Override
    public String getFileUrl(String commitUrl, String changedFileName) {
        // The anchor is "#diff-" plus MD5Util.md5Hex of the changed file's name.
        String hashedName = MD5Util.md5Hex(changedFileName);
        return commitUrl + "#diff-" + hashedName;
    }

    @Override
    public boolean supports(GitProvider gitProvider) {
        return GitProvider.GITHUB_ENTERPRISE.equals(gitProvider);
    }

    private GitHubClient getGitHubClient(
            String serverUrl, String accessToken, String username,
            String password) throws MalformedURLException {

        GitHubClient client;
        if (StringUtils.isNotEmpty(serverUrl)) {
            URL server = new URL(serverUrl);
            String hostname = server.getHost();

            client = new GitHubClient(hostname);
        } else {
            client = new GitHubClient();
        }

        if (StringUtils.isNotEmpty(accessToken)) {
            client.setOAuth2Token(accessToken);
        } else {
            client.setCredentials(username, password);
        }

        return client;
    }

    private String[] getSplitUrl(GetAvatarRequest request) {
        return request.getUrl().replaceFirst("^[a-z]+://[^/]+/", "").split("/");
    }
}
