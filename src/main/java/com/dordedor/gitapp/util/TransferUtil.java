/*
 * Converts between stored database entities, REST request and transfer objects, and the GitInfo
 * object used for Git operations, copying URLs, credentials and provider values field by field.
 * Provider strings from the database are turned into the GitProvider enum, and comma-separated
 * repository filters become lists.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GitInfo;
import com.dordedor.gitapp.services.gitprovider.GitProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;

public class TransferUtil {
    /**
     * Combines an opened Git handle and the provider with the URL, HTTPS flag, repository id and
     * credentials from the transfer object.
     */
    public static GitInfo repositoryTransferToGitInfo(Git git, AddRepositoryTransfer repositoryTransfer, GitProvider gitProvider) {
        return GitInfo.builder()
                .git(git)
                .gitProvider(gitProvider)
                .repoId(repositoryTransfer.getRepoId())
                .isHttps(repositoryTransfer.isHttps())
                .url(repositoryTransfer.getUrl())
                .accessToken(repositoryTransfer.getGitToken())
                .password(repositoryTransfer.getGitPassword())
                .username(repositoryTransfer.getGitUsername()).build();
    }

    /**
     * The repository id comes from the entity's ID, and the provider is rebuilt from its stored
     * string form.
     */
    public static AddRepositoryTransfer dBRepoDataToAddRepositoryTransfer(DBRepoData repo) {
        AddRepositoryTransfer addRepositoryTransfer = new AddRepositoryTransfer();
        addRepositoryTransfer.setRepoId(repo.getID());
        addRepositoryTransfer.setUrl(repo.getUrlName());
        addRepositoryTransfer.setGitUsername(repo.getUserName());
        addRepositoryTransfer.setGitPassword(repo.getPassword());
        addRepositoryTransfer.setPassphrase(repo.getSshPassphrase());
        addRepositoryTransfer.setGitToken(repo.getAccessToken());
        addRepositoryTransfer.setGitProvider(GitProvider.fromString(repo.getGitProvider()));
        return addRepositoryTransfer;
    }

    /**
     * The filter and skipped repository lists are stored as comma-separated text and split into
     * lists here.
     */
    public static AddServerRequest serverToAddServerRequest(DBServer server) {
        return AddServerRequest.builder()
                .serverId(server.getID())
                .gitProvider(GitProvider.fromString(server.getGitProvider()))
                .accessToken(server.getAccessToken())
                .customServerUrl(server.getUrlName())
                .password(server.getPassword())
                .username(server.getUserName())
                .groupFilter(server.getGroupFilter())
                .repositories(getListOfRepositories(server.getFilterRepositories()))
                .skippedRepositories(getListOfRepositories(server.getSkippedRepositories()))
                .build();
    }

    /**
     * Gives a single repository URL the server-level credentials and provider. No repository id is
     * set, because it comes from the server request, not a stored repository.
     */
    public static AddRepositoryTransfer buildRepositoryTransferByAddServerRequest(String repo, AddServerRequest addServerRequest) {
        AddRepositoryTransfer addRepositoryTransfer = new AddRepositoryTransfer();
        addRepositoryTransfer.setUrl(repo);
        addRepositoryTransfer.setGitUsername(addServerRequest.getUsername());
        addRepositoryTransfer.setGitPassword(addServerRequest.getPassword());
        addRepositoryTransfer.setGitToken(addServerRequest.getAccessToken());
        addRepositoryTransfer.setGitProvider(addServerRequest.getGitProvider());
        return addRepositoryTransfer;
    }

    /**
     * Null or empty input gives a new empty ArrayList. Otherwise the result is a fixed-size list
     * with no trimming, so "a, b" gives "a" and " b", and trailing empty parts are dropped by
     * split.
     */
    public static List<String> getListOfRepositories(String line) {
        if (StringUtils.isNotEmpty(line)) {
            return Arrays.asList(line.split(","));
        } else {
            return new ArrayList<>();
        }
    }
}
