/*
 * Shared logic for bringing a repository's local clone and its stored commit and branch data up to
 * date. Subclasses supply the transport-specific clone, fetch, ls-remote, credential check and
 * `cloneRepository`, and this class builds its workflows from them. `reindexRepository` checks the
 * deletion statuses and then calls `actualizeRepository`. That method takes one of two paths:
 * `updateRepositoryAndDb` fetches into an existing local clone, while `cloneRepository` performs a
 * first clone, which calls back into `cloneRepoToLocal`. Failures in both paths are caught and
 * written back onto the stored entity as an error flag and a stack trace, so callers never see
 * them.
 */
package com.dordedor.gitapp.services.gitservice.gitcloneservices;

import com.dordedor.gitapp.exceptions.JgitNotAuthorized;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBStatus;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.models.transfers.GitInfo;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.StatusService;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.BranchesService;
import com.dordedor.gitapp.services.gitservice.CommitService;
import com.dordedor.gitapp.services.gitservice.GitProviderDeterminant;
import com.dordedor.gitapp.services.gitservice.GitStorageService;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.dordedor.gitapp.services.pipeline.PipelineManager;
import com.dordedor.gitapp.services.pipeline.PipelineManagerFactory;
import com.dordedor.gitapp.util.BranchUtils;
import com.dordedor.gitapp.util.FileManageUtil;
import com.dordedor.gitapp.util.RepoPathUtil;
import com.dordedor.gitapp.util.TransferUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GitCloneService {

    private ActiveObjects activeObjects;

    public GitCloneService(RepositoryService repositoryService,
                              GitStorageService gitStorageService,
                              ActiveObjects activeObjects,
                              BranchesService branchesService,
                              StatusService statusService,
                              CommitService commitService,
                              GitProviderDeterminant gitProviderDeterminant,
                              PipelineManagerFactory pipelineManagerFactory) {
        this.repositoryService = repositoryService;
        this.gitStorageService = gitStorageService;
        this.activeObjects = activeObjects;
        this.branchesService = branchesService;
        this.statusService = statusService;
        this.commitService = commitService;
        this.gitProviderDeterminant = gitProviderDeterminant;
        this.pipelineManagerFactory = pipelineManagerFactory;
    }

    public  abstract boolean cloneRepository(AddRepositoryTransfer repositoryTransfer, boolean withCheckCreds) throws Exception;

    public abstract boolean checkCreds(AddRepositoryTransfer repositoryTransfer, GitProvider gitProvider) throws MalformedURLException, GitAPIException;

    public abstract FetchResult fetch(Git git, GitProvider gitProvider, AddRepositoryTransfer repositoryTransfer) throws IOException, GitAPIException, InterruptedException;

    public abstract Git clone(GitProvider gitProvider, AddRepositoryTransfer repositoryTransfer) throws IOException, GitAPIException, InterruptedException;

    public abstract Ref lsRemoteRepository(Git git, GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws IOException, InterruptedException, GitAPIException;

    private RepositoryService repositoryService;
    private GitStorageService gitStorageService;
    private BranchesService branchesService;
    private CommitService commitService;
    private StatusService statusService;
    private GitProviderDeterminant gitProviderDeterminant;
    private final static Logger log = LoggerFactory.getLogger(GitCloneService.class);
    private PipelineManagerFactory pipelineManagerFactory;

    /**
     * Removes any existing copy on disk first, so the clone target directory is free. It then
     * clones, clears the commits stored for the repo id and reconnects issues with the fresh
     * commits and branches. Finally it stamps the update time. The Git handle is closed by
     * try-with-resources.
     */
    protected void cloneRepoToLocal(GitProvider gitProvider, AddRepositoryTransfer repositoryTransfer) throws Exception {
        log.info("Clone repository - {}", repositoryTransfer.getUrl());
        repositoryService.removeRepoFromDisk(repositoryTransfer.getUrl(), gitProvider, repositoryTransfer.isHttps());
        try (Git git = clone(gitProvider, repositoryTransfer)) {
        Integer id = repositoryTransfer.getRepoId();
            GitInfo gitInfo = TransferUtil.repositoryTransferToGitInfo(git,
                    repositoryTransfer,
                    gitProvider);
            repositoryService.deleteDBCommits(id);
            commitService.connectIssueWithCommits(gitInfo);
            branchesService.connectIssueWithBranches(gitInfo);
            gitStorageService.updateTimeOnRepo(id);
        } catch(Exception e) {
            // The null check guards `contains`; an exception message containing "not authorized"
            // is turned into `JgitNotAuthorized` and is not sent to Sentry, while every other
            // exception is reported and rethrown unchanged.
            if (Objects.nonNull(e.getMessage()) && e.getMessage().contains("not authorized")) {
                log.error("NOT AUTHORIZED \n", e);
                throw new JgitNotAuthorized();
            }
            SentrySender.sendErrors(e);
            log.error(": COULD NOT CLONE OR PULL REPO.\n", e);
            throw e;
        }
    }

    /**
     * Reindexing runs only when two conditions hold. First, there must be no "delete-repo<ID>"
     * status for this repository. Second, the global "delete-all-repos" status must be missing or
     * have the value "error" or "true". For example, repo 7 with a "delete-repo7" status present
     * is skipped, and a global value of "false" skips every repository.
     */
    public void reindexRepository(DBRepoData repo) {
        DBStatus status = statusService.getStatus("delete-all-repos");
        DBStatus repoStatus = statusService.getStatus("delete-repo" + repo.getID());
        if (Objects.isNull(repoStatus) && (Objects.isNull(status) || status.getValue().equals("error") || status.getValue().equals("true"))) {
            actualizeRepository(repo);
        }
    }

    public void actualizeRepository(DBRepoData repo) {
        try {
            // An existing local clone is only fetched and synced; otherwise a full clone with a
            // credential check is done and the entity is marked as cloned.
            if (repo.getIsClonedToLocal()) {
                updateRepositoryAndDb(repo);
            } else {
                AddRepositoryTransfer repositoryTransfer =
                        TransferUtil.dBRepoDataToAddRepositoryTransfer(
                                repositoryService.decodeRepositoryData(repo)
                        );
                // `encodeRepositoryData` is applied to the entity after the transfer was built
                // from its decoded form, so the clone uses the decoded values while the saved
                // entity holds the encoded ones.
                repositoryService.encodeRepositoryData(repo);
                cloneRepository(repositoryTransfer, true);
                repo.setIsClonedToLocal(true);
                repositoryService.save(repo);
            }
        } catch (Exception e) {
            // The entity is re-read by URL name before the error is recorded; if the row no longer
            // exists, nothing is saved and the error is dropped.
            repo = repositoryService.getByUrl(repo.getUrlName());
            if (Objects.nonNull(repo)) {
                repo.setErrorStatus(true);
                repo.setLogs(ExceptionUtils.getStackTrace(e));
                repositoryService.save(repo);
            }
        }
    }

    /**
     * Uses the remote HEAD symbolic ref from the subclass's ls-remote and passes its target name
     * (for example refs/heads/main) to `BranchUtils.getShortBranchName`. It returns "" when the
     * remote reports no HEAD.
     */
    public String getDefaultBranchName(Git git, GitProvider provider, AddRepositoryTransfer repositoryTransfer, FetchResult result) throws GitAPIException, IOException, InterruptedException {
        Ref head = lsRemoteRepository(git, provider, repositoryTransfer);
        if (head != null) {
            return BranchUtils.getShortBranchName(head.getTarget().getName());
        }
        return "";
    }

    /**
     * Opens the existing local repository, fetches with deleted-ref pruning and records the remote
     * default branch. It then applies each tracking-ref change to the stored commits and branches.
     * After that it sets the last-updated time from the newest stored commit, clears the error
     * flag and reindexes pipelines when the provider has a pipeline manager. The `git` handle is
     * declared outside the try so the finally block can close it even when fetch fails.
     */
    public void updateRepositoryAndDb(DBRepoData repo) {
        Git git = null;
        try {
            log.info("Reindex repository - {}", repo.getUrlName());
            AddRepositoryTransfer repositoryTransfer =
                    TransferUtil.dBRepoDataToAddRepositoryTransfer(
                            repositoryService.decodeRepositoryData(repo)
                    );
            GitProvider provider;
            // The "BITBUCKET_SERVER" string maps straight to its enum constant; every other
            // provider string goes through `GitProvider.fromString`.
            if (!repo.getGitProvider().equals("BITBUCKET_SERVER")) {
                provider = GitProvider.fromString(repo.getGitProvider());
            } else {
                provider = GitProvider.BITBUCKET_SERVER;
            }
            git = getConnection(provider, repositoryTransfer);
            FetchResult result = fetch(git, provider, repositoryTransfer);

            repo.setDefaultBranchName(getDefaultBranchName(git, provider, repositoryTransfer, result));

            // CREATE, UPDATE and UPDATE_NONFASTFORWARD store new commits and the branch tip.
            // DELETE, which comes from the fetch's deleted-ref pruning, removes the stored branch.
            for (TrackingRefUpdate update : result.getTrackingRefUpdates()) {
                ReceiveCommand command = update.asReceiveCommand();
                switch (command.getType()) {
                    case CREATE:
                    case UPDATE:
                    case UPDATE_NONFASTFORWARD:
                        commitService.saveCommits(update, git, repo);
                        branchesService.saveSingleBranch(update, git, repo);
                        break;
                    case DELETE:
                        branchesService.deleteBranch(update, repo);
                        break;

                }
            }
            // Runs after the loop so the newest commit time includes the commits just saved.
            repo.setLastUpdatedTime(commitService.getLatestCommitTime(repo.getID()));
            repo.setDownloadStatus(true);
            repo.setErrorStatus(false);

            Optional<PipelineManager> pipelineManager = pipelineManagerFactory.getPipelineManager(provider);
                // The value returned by `encodeRepositoryData` is what both the pipeline reindex
                // and the final save receive.
                DBRepoData encodedRepository = repositoryService.encodeRepositoryData(repo);
            pipelineManager.ifPresent(manager ->manager.reindexPipelinesForRepository(encodedRepository));
            repositoryService.save(encodedRepository);
        } catch (Exception e) {
            log.error("ERROR WHEN UPDATE REPO " + repo.getUrlName(), e);
            // Same recovery as in `actualizeRepository`, but the download flag is also cleared; a
            // repository deleted in the meantime is left untouched.
            repo = repositoryService.getByUrl(repo.getUrlName());
            if (Objects.nonNull(repo)) {
                repo.setDownloadStatus(false);
                repo.setErrorStatus(true);
                repo.setLogs(ExceptionUtils.getStackTrace(e));
                repositoryService.save(repo);
            }
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Opens the repository at the path derived from the URL and provider. JGit throws an
     * `IOException` subtype when no repository exists there. The config is rewritten on every
     * open.
     */
    public Git getConnection(GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws IOException {
        Git git = Git.open(new File(RepoPathUtil.getPathToRepo(addRepositoryTransfer.getUrl(), gitProvider)));
        saveConfig(git);
        return git;
    }

    /**
     * Removes the `http.sslVerify` key from the repository config and saves it; a save failure is
     * reported and logged but not thrown, so clone and fetch continue.
     */
    protected void saveConfig(Git git) {
        try {
            StoredConfig config = git.getRepository().getConfig();
            config.unset("http", null, "sslVerify");
            config.save();
        } catch (IOException ioException) {
            SentrySender.sendErrors(ioException);
            log.error("Failed to save config: " + ioException.getLocalizedMessage());
        }
    }

    /**
     * When no entity exists for the id, leftovers on disk and in the database are removed with
     * `isHttps` passed as false, and the caller is told not to proceed.
     */
    protected boolean checkExistsRepoInDb(Integer id, String url, GitProvider gitProvider) {
        if (Objects.isNull(activeObjects.get(DBRepoData.class, id))) {
            deleteRepoFromDbAndDisk(id, url, gitProvider, false);
            log.error("COULD NOT UPDATE REPO: DB ENTITY DOES NOT EXIST");
            return false;
        }
        return true;
    }

    /**
     * A null or empty path is ignored. An existing file is removed before the key is written.
     * `IOException` is reported and printed, not thrown, so the caller cannot tell whether the key
     * was written.
     */
    public void writeSshKeyFile(String sshKeyPath, String sshKey) {
        if (!Strings.isNullOrEmpty(sshKeyPath)) {
            File sshKeyFile = new File(sshKeyPath);
            try {
                if (sshKeyFile.exists()) {
                    repositoryService.deleteDirectoryWalkTree(sshKeyFile.toPath());
                }
                FileManageUtil.writeDataToFile(sshKeyFile, sshKey);
            } catch (IOException e) {
                SentrySender.sendErrors(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The `deleteRepoById` failure is caught so that the disk, commit and branch cleanup below
     * still runs.
     */
    private void deleteRepoFromDbAndDisk(Integer id, String url, GitProvider gitProvider, boolean isHttps) {
        try {
            gitStorageService.deleteRepoById(id);
        } catch (Exception e) {
            SentrySender.sendErrors(e);
            log.error("Error when try delete repo by id", e);
        }
        repositoryService.removeRepoFromDisk(url, gitProvider, isHttps);
        repositoryService.removeCommitsAndBranchesFromDB(id);
        log.info("DELETED FAILED REPO");
    }
}
