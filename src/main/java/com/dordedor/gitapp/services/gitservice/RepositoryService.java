/*
 * Manages the repository records stored through Active Objects. It deletes them together with
 * their commits, diffs, branches and pipeline data, removes their clone and SSH key folders from
 * disk, edits the comma-separated filter and skip lists on their server, and encodes and decodes
 * stored credentials. Each delete job records its progress in StatusService under a key: "false"
 * while running, "true" when finished and "error" after a failure. An entry point runs only when
 * the value under its key allows it, so a job already marked "false" is not started again. save()
 * reads the "delete-all-repos" key too, so repository rows are not written while a full wipe is
 * marked as running.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitAuthor;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitDiff;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitFileDiffs;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueBranches;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueToBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.entities.issueconnections.DBStatus;
import com.dordedor.gitapp.models.transfers.BranchDTO;
import com.dordedor.gitapp.services.CryptoService;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.StatusService;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.pipeline.PipelineManager;
import com.dordedor.gitapp.services.pipeline.PipelineManagerFactory;
import com.dordedor.gitapp.util.LogUtil;
import com.dordedor.gitapp.util.RepoPathUtil;
import com.dordedor.gitapp.util.SQLUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.java.ao.Query.select;

@Named
public class RepositoryService {

    /**
     * Supplied by the host through the constructor. It is the only store this class reads and
     * writes.
     */
    @JiraImport
    private ActiveObjects ao;

    private GitProviderDeterminant gitProviderDeterminant;
    private StatusService statusService;
    private CryptoService cryptoService;
    private PipelineManagerFactory pipelineManagerFactory;

    private static final Logger log = LoggerFactory.getLogger(RepositoryService.class);

    @Inject
    public RepositoryService(ActiveObjects ao,
                             GitProviderDeterminant gitProviderDeterminant,
                             StatusService statusService,
                             CryptoService cryptoService,
                             PipelineManagerFactory pipelineManagerFactory) {
        this.ao = ao;
        this.gitProviderDeterminant = gitProviderDeterminant;
        this.statusService = statusService;
        this.cryptoService = cryptoService;
        this.pipelineManagerFactory = pipelineManagerFactory;
    }

    /**
     * Each repository goes through deleteRepo on its own, so each one gets its own "delete-repo"
     * status key and transaction instead of one job for the whole server.
     */
    public void deleteReposByServer(DBServer dbServer) {
        DBRepoData[] dbRepoData = dbServer.getRepositories();
        for (DBRepoData dbRepoDatum : dbRepoData) deleteRepo(dbRepoDatum.getID());
    }

    /**
     * Looks up each distinct repository only once. For example, branches with repo IDs 3, 3 and 5
     * cause two lookups and give a map with keys 3 and 5, each mapped to that repository's default
     * branch name.
     */
    public HashMap<Integer, String> defaultBranchByRepoID(List<BranchDTO> branches) {
        Set<Integer> repoIds = branches.stream()
                .map(BranchDTO::getRepoID)
                .collect(Collectors.toSet());
        HashMap<Integer, String> repos = new HashMap<>();
        for (Integer repoId : repoIds) {
            DBRepoData repositoryById = getRepositoryById(repoId);
            repos.put(repoId, repositoryById.getDefaultBranchName());
        }
        return repos;
    }

    /**
     * Important: delete commits and branches from DB, clear filter, remove repository from disk
     *
     * @param urls all selected repos
     */
    public void deleteAllReposByUrls(List<String> urls) {
        // The job runs when there is no status yet or when the last value was "error", "true" or
        // "false". Any other stored value skips the whole call.
        log.info("DELETING SELECTED REPOS ...");
        DBStatus status = statusService.getStatus("delete-selected-repos");
        if (Objects.isNull(status) || status.getValue().equals("error") || status.getValue().equals("true") || status.getValue().equals("false")) {
            // The status row is updated when it already exists and created on the first run, so
            // there is one row per key.
            if (Objects.nonNull(status)) {
                statusService.updateStatus("delete-selected-repos", "false");
            } else {
                statusService.saveStatus("delete-selected-repos", "false");
            }
            try {
                // URLs with no matching row are skipped. An exception on one URL stops the
                // remaining URLs and sets the status to "error" without rethrowing.
                urls.forEach(url -> {
                    DBRepoData repository = getByUrl(url);
                    if (Objects.nonNull(repository)) {
                        // Commits and branches are removed before the repository row itself,
                        // because they are found by this repository's ID.
                        removeCommitsAndBranchesFromDB(repository.getID());
                        deleteRepoUrlFromFilter(repository);

                        Optional<PipelineManager> pipelineManager = pipelineManagerFactory.getPipelineManager(GitProvider.fromString(repository.getGitProvider()));
                        pipelineManager.ifPresent(manager -> manager.deletePipelinesForRepository(repository));

                        // The folder paths use the provider worked out from the URL, not the
                        // provider value stored on the row.
                        GitProvider gitProvider = gitProviderDeterminant.define(url);
                        ao.delete(repository);
                        deleteFileOrFolder(getRepoFolder(url, gitProvider));
                        deleteFileOrFolder(getSshFolder(url, gitProvider));
                    }
                });
                statusService.updateStatus("delete-selected-repos", "true");
            } catch (Exception e) {
                SentrySender.sendErrors(e);
                statusService.updateStatus("delete-selected-repos", "error");
            }
        }
    }

    /**
     * Returns null when the path cannot be resolved. deleteFileOrFolder then skips it, so a path
     * failure never stops a delete job.
     */
    private File getSshFolder(String url, GitProvider gitProvider) {
        File sshFolder = null;
        try {
            sshFolder = new File(RepoPathUtil.getPathToSshKey(url, gitProvider));
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.warn("Could not get SSH folder path");
            log.warn(e.getMessage());
        }
        return sshFolder;
    }

    private File getRepoFolder(String url, GitProvider gitProvider) {
        File repoFolder = null;
        try {
            repoFolder = new File(RepoPathUtil.getPathToRepo(url, gitProvider));
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.warn("Could not get Git repo folder path");
            log.warn(e.getMessage());
        }
        return repoFolder;
    }

    /**
     * Writes only when no full wipe is marked as running ("false"). While a wipe runs, the call
     * does nothing and gives no error.
     */
    public void save(DBRepoData dbRepoData) {
        DBStatus status = statusService.getStatus("delete-all-repos");
        if (Objects.isNull(status) || status.getValue().equals("error") || status.getValue().equals("true")) {
            dbRepoData.save();
        }
    }

    /**
     * Wipes every repository, server and issue link, then both general folders on disk. It runs
     * when the wipe status is absent, "error" or "true". Unlike the per-URL job, an exception here
     * is rethrown after the status is set to "error".
     */
    public void deleteAllRepos() {
        try {
            DBStatus status = statusService.getStatus("delete-all-repos");
            if (Objects.isNull(status) || status.getValue().equals("error") || status.getValue().equals("true")) {
                if (Objects.nonNull(status)) {
                    statusService.updateStatus("delete-all-repos", "false");
                } else {
                    statusService.saveStatus("delete-all-repos", "false");
                }
                // Order matters. File diffs, which hang off a diff (see deleteDBCommits), go
                // before diffs, and diffs go before commits. Issue links and branch-to-branch
                // references are cleared before branches are deleted.
                deleteAuthors();
                deleteCommitFileDiffs();
                deleteCommitDiffs();
                deleteCommits();
                deleteIssueToBranch();
                // Clears the branch-to-branch reference on every branch first, so deleteBranches
                // can remove the rows in any order.
                clearFamilyBranches(ao.find(DBBranch.class));
                deleteBranches();
                DBRepoData[] repositories = ao.find(DBRepoData.class);

                for (DBRepoData repository : repositories) {
                    // Pipelines are removed while the repository rows still exist, because the
                    // manager is given each row.
                    Optional<PipelineManager> pipelineManager = pipelineManagerFactory.getPipelineManager(GitProvider.fromString(repository.getGitProvider()));
                    pipelineManager.ifPresent(manager -> manager.deletePipelinesForRepository(repository));
                }
                ao.delete(repositories);
                ao.delete(ao.find(DBServer.class));
                deleteIssueCommits();
                deleteIssueBranches();
                deleteFileOrFolder(getGeneralSshFolder());
                deleteFileOrFolder(getGeneralGitReposFolder());
                // Ends as "true" only when no repository row is left. Otherwise the status stays
                // "false".
                statusService.updateStatus("delete-all-repos", String.valueOf(ao.count(DBRepoData.class) == 0));
            }

        } catch (Exception e) {
            statusService.updateStatus("delete-all-repos", "error");
            SentrySender.sendErrors(e);
            throw e;
        }
    }

    /**
     * Deletes in batches of 1000 and recurses until fewer than 1000 rows remain, then deletes the
     * rest in one query. For example, 2500 rows become 1500, then 500, then 0, over three calls.
     * The same pattern is used in each batch delete below.
     */
    private void deleteAuthors() {
        int count = ao.count(DBCommitAuthor.class);
        if (count >= 1000) {
            DBCommitAuthor[] dbCommitAuthors = ao.find(DBCommitAuthor.class, select().limit(1000));
            ao.delete(dbCommitAuthors);
            deleteAuthors();
        } else {
            ao.delete(ao.find(DBCommitAuthor.class));
        }
    }

    private void deleteCommitFileDiffs() {
        int count = ao.count(DBCommitFileDiffs.class);
        if (count >= 1000) {
            DBCommitFileDiffs[] dbCommitFileDiffs = ao.find(DBCommitFileDiffs.class, select().limit(1000));
            ao.delete(dbCommitFileDiffs);
            deleteCommitFileDiffs();
        } else {
            ao.delete(ao.find(DBCommitFileDiffs.class));
        }
    }

    private void deleteCommitDiffs() {
        int count = ao.count(DBCommitDiff.class);
        if (count >= 1000) {
            DBCommitDiff[] dbCommitDiffs = ao.find(DBCommitDiff.class, select().limit(1000));
            ao.delete(dbCommitDiffs);
            deleteCommitDiffs();
        } else {
            ao.delete(ao.find(DBCommitDiff.class));
        }
    }

    @SuppressWarnings("Duplicates")
    private void deleteCommits() {
        int count = ao.count(DBCommit.class);
        if (count >= 1000) {
            DBCommit[] dbCommits = ao.find(DBCommit.class, select().limit(1000));
            ao.delete(dbCommits);
            deleteCommits();
        } else {
            ao.delete(ao.find(DBCommit.class));
        }
    }

    /**
     * Rows are not deleted here. Only their branch references are set to null, so the branch rows
     * can be deleted afterwards. The batches take only rows that still hold a reference.
     */
    private void deleteIssueToBranch() {
        // For example, 1200 rows that still hold a reference are cleared as 1000 in this pass,
        // then the remaining 200 in the next call's else branch.
        int count = ao.count(DBIssueToBranch.class, select().where("BRANCHES_ID IS NOT NULL OR GLISSUE_BRANCHES_ID IS NOT NULL"));
        if (count >= 1000) {
            DBIssueToBranch[] dbIssueToBranches = ao.find(DBIssueToBranch.class, select().where("BRANCHES_ID IS NOT NULL OR GLISSUE_BRANCHES_ID IS NOT NULL").limit(1000));
            for (DBIssueToBranch dbIssueToBranch : dbIssueToBranches) {
                dbIssueToBranch.setBranches(null);
                dbIssueToBranch.setGLIssueBranches(null);
                dbIssueToBranch.save();
            }
            deleteIssueToBranch();
        } else {
            // This branch loads every row, including rows already cleared, and saves each one
            // again.
            for (DBIssueToBranch dbIssueToBranch : ao.find(DBIssueToBranch.class)) {
                dbIssueToBranch.setBranches(null);
                dbIssueToBranch.setGLIssueBranches(null);
                dbIssueToBranch.save();
            }
        }
    }

    /**
     * Called after servers and repositories are gone, near the end of deleteAllRepos.
     */
    private void deleteIssueBranches() {
        int count = ao.count(DBIssueBranches.class);
        if (count >= 1000) {
            DBIssueBranches[] dbIssueBranches = ao.find(DBIssueBranches.class, select().limit(1000));
            ao.delete(dbIssueBranches);
            deleteIssueBranches();
        } else {
            ao.delete(ao.find(DBIssueBranches.class));
        }
    }

    private void deleteIssueCommits() {
        int count = ao.count(DBIssueCommits.class);
        if (count >= 1000) {
            DBIssueCommits[] dbIssueCommits = ao.find(DBIssueCommits.class, select().limit(1000));
            ao.delete(dbIssueCommits);
            deleteIssueCommits();
        } else {
            ao.delete(ao.find(DBIssueCommits.class));
        }
    }

    private void deleteBranches() {
        int count = ao.count(DBBranch.class);
        if (count >= 1000) {
            DBBranch[] dbBranches = ao.find(DBBranch.class, select().limit(1000));
            ao.delete(dbBranches);
            deleteBranches();
        } else {
            ao.delete(ao.find(DBBranch.class));
        }
    }

    /**
     * Nulls each branch's reference to another branch and saves it, so deleting a referenced
     * branch does not fail on that reference.
     */
    private void clearFamilyBranches(DBBranch[] dbBranches) {
        for (DBBranch dbBranch : dbBranches) {
            dbBranch.setBranch(null);
            dbBranch.save();
        }
    }

    /**
     * Returns null on an IOException, the same way getSshFolder does.
     */
    private File getGeneralGitReposFolder() {
        File gitFolder = null;
        try {
            gitFolder = new File(RepoPathUtil.getPathToGeneralGitReposFolder());
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.warn("Could not get general Git repos folder path");
            log.warn(e.getMessage());
        }
        return gitFolder;
    }

    private File getGeneralSshFolder() {
        File sshFolder = null;
        try {
            sshFolder = new File(RepoPathUtil.getPathToGeneralSshFolder());
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.warn("Could not get general SSH folder path");
            log.warn(e.getMessage());
        }
        return sshFolder;
    }

    /**
     * A path that is null or does not exist is skipped. A failed delete is logged and reported, not
     * thrown.
     */
    private void deleteFileOrFolder(File file) {
        // FileUtils.forceDelete removes a directory together with its contents.
        if (Objects.nonNull(file) && file.exists()) {
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                SentrySender.sendErrors(e);
                log.error("Could not delete specified file or folder: " + file.toPath());
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Important: delete commits and branches from DB, clear filter, remove repository from disk,
     * update status of Delete Repo job
     */
    @Transactional
    public void deleteRepo(int repoID) {
        // IDs of zero or below do nothing.
        if (repoID > 0) {
            DBRepoData repo = ao.get(DBRepoData.class, repoID);
            log.info("Delete repository - {}", repo.getUrlName());
            try {
                String repoURL = repo.getUrlName();
                GitProvider gitProvider = GitProvider.fromString(repo.getGitProvider());
                // Each repository has its own key. A run happens only when the status is absent or
                // "error", so a repository already marked "true" or "false" is skipped.
                DBStatus status = statusService.getStatus("delete-repo" + repoID);
                if (Objects.isNull(status) || status.getValue().equals("error")) {
                    if (Objects.nonNull(status)) {
                        statusService.updateStatus("delete-repo" + repoID, "false");
                    } else {
                        statusService.saveStatus("delete-repo" + repoID, "false");
                    }
                    // Goes through this.save, so the flag is not written while a full wipe is
                    // marked as running.
                    repo.setIsClonedToLocal(false);
                    this.save(repo);
                    // Read before the row is deleted, because removeRepoFromDisk needs it after
                    // the row is gone. When it is true, only the clone folder is removed and the
                    // SSH key folder is left in place.
                    boolean isHttps = repo.getCloneType();
                    removeCommitsAndBranchesFromDB(repoID);
                    deleteRepoUrlFromFilter(repo);

                    Optional<PipelineManager> pipelineManager = pipelineManagerFactory.getPipelineManager(GitProvider.fromString(repo.getGitProvider()));
                    pipelineManager.ifPresent(manager -> manager.deletePipelinesForRepository(repo));

                    // The URL and provider were copied into locals above, so the disk cleanup
                    // still has them after this delete.
                    ao.delete(repo);

                    if ((gitProvider != null) && (repoURL != null)) {
                        removeRepoFromDisk(repoURL, gitProvider, isHttps);
                    } else {
                        log.error("Could not delete repo folder: url or provider are null.\nURL: " + (repoURL != null)
                                + " ; GIT_PROVIDER: " + (gitProvider != null));
                    }
                    statusService.updateStatus("delete-repo" + repoID, "true");
                }
            } catch (Exception e) {
                // On failure, the stack trace is stored in the repository's logs, where getLogs
                // can read it. The status is then set to "error", which allows a later retry.
                repo.setLogs(LogUtil.formatLog(ExceptionUtils.getStackTrace(e)));
                this.save(repo);
                statusService.updateStatus("delete-repo" + repoID, "error");
                log.warn("Error when delete repo!!!", e);
                SentrySender.sendErrors(e);
            }
        }
    }

    /**
     * IDs of zero or below do nothing. Commits are removed before branches.
     */
    public void removeCommitsAndBranchesFromDB(Integer repoID) {
        if (repoID > 0) {
            deleteDBCommits(repoID);
            deleteDBBranches(repoID);
        }
    }

    @SuppressWarnings("Duplicates")
    public synchronized void deleteDBCommits(int repoID) {
        DBCommit[] commits = ao.find(DBCommit.class, select().where("REPO_ID = ?", repoID));
        if (commits.length > 0) {
            for (DBCommit commit : commits) {
                DBCommitDiff glCommitDiff = commit.getGLCommitDiff();
                if (Objects.nonNull(glCommitDiff)) {
                    DBCommitFileDiffs[] dbCommitFilesDiffs = glCommitDiff.getDBCommitFilesDiffs();
                    if (Objects.nonNull(dbCommitFilesDiffs)) {
                        ao.delete(dbCommitFilesDiffs);
                    }
                    ao.delete(glCommitDiff);
                }
            }
            ao.delete(commits);
        }
    }

    /**
     * Unlike deleteIssueToBranch, the issue link rows that point at each branch are deleted here
     * rather than just cleared. Each branch's self-reference is nulled before the branches are
     * deleted in one call.
     */
    private void deleteDBBranches(int repoID) {
        DBBranch[] dbBranches = ao.find(DBBranch.class, select().where("REPO_ID = ?", repoID));
        if (dbBranches.length > 0) {
            for (DBBranch dbBranch : dbBranches) {
                dbBranch.setBranch(null);
                dbBranch.save();
                ao.delete(ao.find(DBIssueToBranch.class, select().where("BRANCHES_ID = ?", dbBranch.getID())));
            }
            ao.delete(dbBranches);
        }
    }

    /**
     * If a path cannot be resolved, the method returns before anything is deleted. For HTTPS
     * clones no SSH key path is resolved, and only the repository folder is removed.
     */
    public void removeRepoFromDisk(String repoURL, GitProvider gitProvider, boolean isHttps) {
        String repoFolderPath = null;
        String sshKeyPath = null;
        try {
            repoFolderPath = RepoPathUtil.getPathToRepo(repoURL, gitProvider);
            if (!isHttps) sshKeyPath = RepoPathUtil.getPathToSshKey(repoURL, gitProvider);
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.warn("Failed to get Jira home path " + e.getMessage());
            return;
        }
        Path repoPath = Paths.get(repoFolderPath);
        File repoFolder = repoPath.toFile();
        Path sshPath = null;
        File sshFile = null;
        if (!isHttps) {
            sshPath = Paths.get(sshKeyPath);
            sshFile = sshPath.toFile();
        }
        try {
            // Missing folders are skipped. An IOException during the walk is logged and reported,
            // not thrown, so the SSH folder is not tried after a failure in the repository folder.
            if (repoFolder.exists()) {
                deleteDirectoryWalkTree(repoPath);
            }
            if (sshPath != null && sshFile != null && sshFile.exists()) {
                deleteDirectoryWalkTree(sshPath);
            }
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.error(e.getMessage());
        }
    }

    /**
     * Deletes the tree bottom-up. Files are removed as they are visited, and each directory is
     * removed after its entries. The first Files.delete that fails ends the walk and throws to the
     * caller.
     */
    public void deleteDirectoryWalkTree(Path path) throws IOException {
        FileVisitor<Path> visitor = new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String fileName = file.getFileName().toString();
                // Only names with a dot are checked. The extension runs from the last dot, so
                // "pack-1.idx" gives ".idx" and "README" is left as it is.
                if (!Strings.isNullOrEmpty(fileName) && fileName.contains(".")) {
                    String extension = fileName.substring(fileName.lastIndexOf("."));
                    if (extension.equals(".idx") || extension.equals(".pack")) {
                        File idxFile = file.toFile();
                        // Gives these index and pack files full permissions for their owner before
                        // deleting them, so a read-only file of this kind can still be removed.
                        idxFile.setExecutable(true);
                        idxFile.setReadable(true);
                        idxFile.setWritable(true);
                    }
                }
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                if (exc != null) {
                    log.error("VISIT FILE EXCEPTION: " + exc.getMessage());
                }
                // Deletes even an entry that could not be visited, after logging the cause.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    log.error("POST VISIT DIRECTORY EXCEPTION: " + exc.getMessage());
                }
                // Runs after all entries have been deleted, so the directory is empty by this
                // point.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        };
        Files.walkFileTree(path, visitor);
    }

    /**
     * Removes the repository from the server's filter list and adds it to its skipped list, then
     * saves the server. Repositories without a server are left alone.
     */
    private void deleteRepoUrlFromFilter(DBRepoData repo) {
        DBServer server = repo.getServer();
        if (Objects.nonNull(server)) {
            String url = repo.getUrlName();
            // On GitLab servers the URL used in both lists has ".git" appended, for example
            // "host/group/app" becomes "host/group/app.git".
            if ("GITLAB".equals(server.getGitProvider())) {
                url = url + ".git";
            }
            server.setFilterRepositories(removeFilterRepository(server.getFilterRepositories(), url));
            server.setSkippedRepositories(addSkippedRepository(server.getSkippedRepositories(), url));
            server.save();
        }
    }

    /**
     * Entries are trimmed before comparing, and a URL already present is not added again. For
     * example, "a, b" plus "c" gives "a,b,c", and "a, b" plus "b" gives "a,b".
     */
    public String addFilterRepository(String filter, String url) {
        List<String> urls = getUrls(filter);
        if (!urls.contains(url)) {
            urls.add(url);
        }
        return String.join(",", urls);
    }

    /**
     * Removes every occurrence of the URL. For example, "a, b, a" without "a" gives "b". A null
     * filter stays null.
     */
    public String removeFilterRepository(String filter, String url) {
        if (filter != null) {
            List<String> urls = getUrls(filter);
            urls.removeAll(Collections.singleton(url));
            return String.join(",", urls);
        }
        return null;
    }

    /**
     * Adds the URL only when a skipped list already exists. A null list returns null, so no new
     * list is started here.
     */
    public String addSkippedRepository(String skipped, String url) {
        if (skipped != null) {
            List<String> urls = getUrls(skipped);
            if (!urls.contains(url)) {
                urls.add(url);
            }
            return String.join(",", urls);
        }
        return null;
    }

    /**
     * Splits on commas and trims each entry. The result is changed in place by the add and remove
     * methods above.
     */
    private List<String> getUrls(String urlsLine) {
        return Arrays.stream(urlsLine.split(","))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * Sets the logs to an empty string rather than null, and saves every repository one by one.
     */
    public void clearAllLogs() {
        DBRepoData[] repos = ao.find(DBRepoData.class);
        for (DBRepoData repo : repos) {
            repo.setLogs("");
            repo.save();
        }
    }

    public void clearRepoLogs(int repoId) {
        DBRepoData dbRepoData = ao.get(DBRepoData.class, repoId);
        if (Objects.nonNull(dbRepoData)) {
            dbRepoData.setLogs("");
            dbRepoData.save();
        }
    }

    /**
     * Returns null when no repository has this ID.
     */
    public String getLogs(int repoId) {
        DBRepoData dbRepoData = ao.get(DBRepoData.class, repoId);
        if (Objects.nonNull(dbRepoData)) {
            return dbRepoData.getLogs();
        }
        return null;
    }

    /**
     * Returns the first row matching the ID, or null when there is none.
     */
    public DBRepoData getRepositoryById(int id) {
        DBRepoData[] repoData = ao.find(DBRepoData.class, select().where("ID = ?", id).limit(1));
        if (repoData.length > 0) {
            return repoData[0];
        }
        return null;
    }

    /**
     * ao.create makes a new, empty repository row when no match is found. The caller fills it in.
     */
    public DBRepoData getByUrlOrCreateDBRepo(String url) {
        DBRepoData dbRepoData  = getByUrl(url);
        return Objects.nonNull(dbRepoData) ? dbRepoData : ao.create(DBRepoData.class);
    }

    public DBRepoData getByUrl(String url) {
        boolean isPostgreSQL = SQLUtils.isPostgreSQL();
        // PostgreSQL folds unquoted identifiers to lowercase, so the column name is quoted there
        // to keep it in upper case.
        String urlName = isPostgreSQL ? "\"URL_NAME\"" : "URL_NAME";
        Query query = select().where("LOWER(" + urlName + ") = ?", url.toLowerCase()).limit(1);
        DBRepoData[] dbRepoArray = ao.find(DBRepoData.class, query);
        if (Objects.nonNull(dbRepoArray) && dbRepoArray.length > 0 && Objects.nonNull(dbRepoArray[0])) {
            return  dbRepoArray[0];
        }
        return null;
    }

    /**
     * Sets a new key on every call and encodes only the non-empty password, SSH passphrase and
     * access token with it. The same object is changed and returned. Calling it twice encodes the
     * values again under a new key, so one decode then gives back the first encoding.
     */
    public DBRepoData encodeRepositoryData(DBRepoData repository) {
        repository.setSecretKey(cryptoService.generateKey());
        if (StringUtils.isNotEmpty(repository.getPassword())) {
            repository.setPassword(cryptoService.encode(repository.getPassword(), repository.getSecretKey()));
        }
        if (StringUtils.isNotEmpty(repository.getSshPassphrase())) {
            repository.setSshPassphrase(cryptoService.encode(repository.getSshPassphrase(), repository.getSecretKey()));
        }
        if (StringUtils.isNotEmpty(repository.getAccessToken())) {
            repository.setAccessToken(cryptoService.encode(repository.getAccessToken(), repository.getSecretKey()));
        }
        return repository;
    }

    /**
     * Reverses encodeRepositoryData with the key stored on the repository. Empty fields are left
     * as they are, and the object is changed in place.
     */
    public DBRepoData decodeRepositoryData(DBRepoData repository) {
        if (StringUtils.isNotEmpty(repository.getPassword())) {
            repository.setPassword(cryptoService.decode(repository.getPassword(), repository.getSecretKey()));
        }
        if (StringUtils.isNotEmpty(repository.getSshPassphrase())) {
            repository.setSshPassphrase(cryptoService.decode(repository.getSshPassphrase(), repository.getSecretKey()));
        }
        if (StringUtils.isNotEmpty(repository.getAccessToken())) {
            repository.setAccessToken(cryptoService.decode(repository.getAccessToken(), repository.getSecretKey()));
        }
        return repository;
    }

}
