/*
 * Lists a github.com account's repositories, finds a commit author's avatar through the egit
 * GitHub client, and builds pull-request and changed-file links. Both network methods share
 * getGitHubClient, which sets up the default client with a token when one is given and with a user
 * and password otherwise. The listing maps RequestException to GitCredentialException or
 * InvalidDataException and lets other IOExceptions reach the caller. The avatar lookup prints any
 * failure and returns an empty string.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.exceptions.GitCredentialException;
import com.dordedor.gitapp.exceptions.InvalidDataException;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.util.MD5Util;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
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
public class GitHubProvider implements ProviderI {

    @Override
    public Set<String> getAllRepoUrlsForServer(AddServerRequest request) throws IOException {

        try {
            GitHubClient client = getGitHubClient(
                    request.getAccessToken(),
                    request.getUsername(),
                    request.getPassword());

            RepositoryService repoService = new RepositoryService(client);

            Set<String> repoUrls = new HashSet<>();
            // Each repository's HTML URL is collected; the set keeps a repeated URL only once.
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
        }
    }

    @Override
    public String getAvatarUrl(GetAvatarRequest getAvatarRequest) {

        try {
            GitHubClient client = getGitHubClient(
                    getAvatarRequest.getAccessToken(),
                    getAvatarRequest.getUsername(),
                    getAvatarRequest.getPassword()
            );

            RepositoryService repoService = new RepositoryService(client);
            CommitService commitService = new CommitService(client);

            String[] ownerAndRepoName = getSplitUrl(getAvatarRequest);
            Repository repository = repoService.getRepository(ownerAndRepoName[0], ownerAndRepoName[1]);

            RepositoryCommit commit = commitService.getCommit(repository, getAvatarRequest.getCommitSha());

            return commit.getAuthor().getAvatarUrl();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getPullRequestUrl(String repoUrl, String branchName) {
        return repoUrl + "/pull/new/" + branchName;
    }

    @Override
    public String getFileUrl(String commitUrl, String changedFileName) {
        // The anchor is "#diff-" plus MD5Util.md5Hex of the changed file's name, so the same name
        // always yields the same anchor.
        String hashedName = MD5Util.md5Hex(changedFileName);
        return commitUrl + "#diff-" + hashedName;
    }

    @Override
    public boolean supports(GitProvider gitProvider) {
        return GitProvider.GITHUB.equals(gitProvider);
    }

    /**
     * A non-empty token wins. Otherwise the user and password are set, and they may be null or
     * empty.
     */
    private GitHubClient getGitHubClient(String accessToken, String username, String password) {
        GitHubClient client;

        if (StringUtils.isNotEmpty(accessToken)) {
            client = new GitHubClient().setOAuth2Token(accessToken);
        } else {
            client = new GitHubClient().setCredentials(username, password);
        }

        return client;
    }


    private String[] getSplitUrl(GetAvatarRequest request) {
        return request.getUrl().replace("https://github.com/", "").split("/");
    }
}
