/*
 * Keeps one avatar record per commit-author email and Git provider. The record is created the
 * first time a commit by that author is processed and refreshed when the provider later returns a
 * different avatar URL. Avatar URLs come from the provider implementation chosen by
 * ProviderFactory, and the OTHER provider never gets one. The stored records are later read back
 * to map commit ids to avatar URLs for display.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitAuthor;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.transfers.CommitDTO;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.models.transfers.GitInfo;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.provider.ProviderFactory;
import com.dordedor.gitapp.services.provider.ProviderI;
import com.dordedor.gitapp.util.SQLUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class CommitAuthorService {
    @JiraImport
    private ActiveObjects activeObjects;
    private final ProviderFactory providerFactory;
    private final RepositoryService repositoryService;
    private static final Logger log = LoggerFactory.getLogger(CommitAuthorService.class);

    @Inject
    public CommitAuthorService(ActiveObjects activeObjects, ProviderFactory providerFactory, RepositoryService repositoryService) {
        this.activeObjects = activeObjects;
        this.providerFactory = providerFactory;
        this.repositoryService = repositoryService;
    }

    /**
     * Synchronized so that concurrent calls for the same email and provider cannot both find no
     * record and insert two. Calls with any null argument do nothing.
     */
    public synchronized void saveOrUpdateCommitAuthor(GitInfo gitInfo, DBCommit dbCommit, RevCommit revCommit) {
        if (Objects.nonNull(gitInfo) && Objects.nonNull(dbCommit) && Objects.nonNull(revCommit)) {
            GitProvider gitProvider = gitInfo.getGitProvider();
            DBCommitAuthor commitAuthor = getCommitAuthor(dbCommit.getCommitAuthorEmail(), gitProvider);
            if (Objects.isNull(commitAuthor)) {
                saveCommitAuthor(gitInfo, dbCommit, revCommit);
            } else {
                updateCommitAuthor(commitAuthor, gitInfo, revCommit);
            }
        }
    }

    public void saveCommitAuthor(GitInfo gitInfo, DBCommit dbCommit, RevCommit revCommit) {
        // The avatar may be null, for example for the OTHER provider or a failed lookup, and the
        // record is still stored so later commits take the update path. The provider is stored as
        // its string form, which getCommitsIdToAvatarUrlMap reads back with
        // GitProvider.fromString.
        DBCommitAuthor commitAuthor = activeObjects.create(DBCommitAuthor.class);
        commitAuthor.setEmail(dbCommit.getCommitAuthorEmail());
        commitAuthor.setAvatarUrl(getAvatarUrl(gitInfo, revCommit));
        commitAuthor.setGitProvider(gitInfo.getGitProvider().toString());
        commitAuthor.save();
    }

    /**
     * OTHER providers are never refreshed. A row is written only when the URL changed; a failed
     * lookup returns null or an empty string, which keeps the stored URL.
     */
    public void updateCommitAuthor(DBCommitAuthor commitAuthor, GitInfo gitInfo, RevCommit revCommit) {
        if (!Objects.equals(GitProvider.OTHER, gitInfo.getGitProvider())) {
            String avatarUrl = getAvatarUrl(gitInfo, revCommit);
            if (Objects.nonNull(commitAuthor) && StringUtils.isNotEmpty(avatarUrl) && !Objects.equals(commitAuthor.getAvatarUrl(), avatarUrl)) {
                commitAuthor.setAvatarUrl(avatarUrl);
                commitAuthor.save();
            }
        }
    }

    /**
     * Commits whose repository or author record is not found are left out of the map. A found
     * author with no avatar maps to null.
     */
    public Map<Integer, String> getCommitsIdToAvatarUrlMap(List<CommitDTO> commits) {
        Map<Integer, String> result = new HashMap<>();
        for (CommitDTO commit: commits) {
            DBRepoData repoData = this.repositoryService.getRepositoryById(commit.getRepoId());
            if (Objects.nonNull(repoData)) {
                DBCommitAuthor author = getCommitAuthor(commit.getCommitAuthorEmail(), GitProvider.fromString(repoData.getGitProvider()));
                if (Objects.nonNull(author)) {
                    String avatarUrl = author.getAvatarUrl();
                    result.put(commit.getID(), avatarUrl);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for OTHER, so callers must treat a missing provider as "no avatar".
     */
    private ProviderI providerResolve(GitInfo gitInfo) {
        if (!gitInfo.getGitProvider().equals(GitProvider.OTHER)) {
            return providerFactory.getProvider(gitInfo.getGitProvider());
        }
        return null;
    }

    /**
     * On Oracle the EMAIL column is compared through to_char. The query is limited to one row, so
     * a length of 1 means found. A null email returns null without querying.
     */
    private DBCommitAuthor getCommitAuthor(String commitAuthorEmail, GitProvider gitProvider) {
        if (Objects.nonNull(commitAuthorEmail)) {
            DBCommitAuthor[] authors = activeObjects.find(DBCommitAuthor.class,
                    Query.select().where(SQLUtils.isOracle()
                            ? "to_char(EMAIL) = ? AND GIT_PROVIDER = ?"
                            : "EMAIL = ? AND GIT_PROVIDER = ?", commitAuthorEmail, gitProvider).limit(1));
            if (authors.length == 1) {
                return authors[0];
            }
        }
        return null;
    }

    /**
     * Carries the repository credentials and URL along with the commit's author identity and SHA,
     * so the provider can look up that author.
     */
    private GetAvatarRequest createGetAvatarRequest(GitInfo gitInfo, RevCommit revCommit) {
        return GetAvatarRequest.builder().gitProvider(gitInfo.getGitProvider())
                .accessToken(gitInfo.getAccessToken())
                .password(gitInfo.getPassword())
                .username(gitInfo.getUsername())
                .authorIdent(revCommit.getAuthorIdent())
                .commitSha(revCommit.getName())
                .url(gitInfo.getUrl()).build();
    }

    /**
     * Returns null for null input, for OTHER, when no provider resolves, or when the provider call
     * throws. Errors are reported rather than propagated.
     */
    private String getAvatarUrl(GitInfo gitInfo, RevCommit revCommit) {
        try {
            if (Objects.nonNull(gitInfo) && Objects.nonNull(revCommit)) {
                ProviderI provider = this.providerResolve(gitInfo);
                if (Objects.equals(gitInfo.getGitProvider(), GitProvider.OTHER) || !Objects.nonNull(provider)) {
                    return null;
                }
                return provider.getAvatarUrl(this.createGetAvatarRequest(gitInfo, revCommit));
            }
        } catch (Exception e) {
            SentrySender.sendErrors(e);
        }
        return null;
    }
}
