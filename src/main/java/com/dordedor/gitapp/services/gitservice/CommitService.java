/*
 * Links commits to issues and answers queries about stored commits. saveCommits walks the commits
 * brought in by one ref update, and connectIssueWithCommits walks every commit reachable from any
 * ref. Both scan the first message line for issue keys and pass each found issue to
 * GitStorageService along with repository info. The SHA-based lookups all go through
 * getDBCommitFromCommitSha, which throws IOException when the commit is not stored. The public
 * wrappers turn that into an empty string or list after reporting it. Diff text and full messages
 * are not stored; they are read again from the repository on disk each time.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitDiff;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitFileDiffs;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.transfers.CommitDTO;
import com.dordedor.gitapp.models.transfers.CommitDifference;
import com.dordedor.gitapp.models.transfers.GitInfo;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.provider.ProviderFactory;
import com.dordedor.gitapp.services.provider.ProviderI;
import com.dordedor.gitapp.util.Const;
import com.dordedor.gitapp.util.TransferUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class CommitService {

    private static final Logger log = LoggerFactory.getLogger(CommitService.class);

    /**
     * Used to look up DBCommit rows by repository id and by SHA.
     */
    @JiraImport
    private ActiveObjects ao;
    private ProviderFactory providerFactory;
    private GitStorageService gitStorageService;
    private IssueManager issueManager;
    private GitProviderDeterminant gitProviderDeterminant;

    @Inject
    public CommitService(ActiveObjects activeObjects,
                         ProviderFactory providerFactory,
                         GitStorageService gitStorageService,
                         IssueManager issueManager,
                         GitProviderDeterminant gitProviderDeterminant) {
        this.ao = activeObjects;
        this.providerFactory = providerFactory;
        this.gitStorageService = gitStorageService;
        this.issueManager = issueManager;
        this.gitProviderDeterminant = gitProviderDeterminant;
    }

    public void saveCommits(TrackingRefUpdate update, Git git, DBRepoData repository) throws IOException, GitAPIException {
        // When the old id is not Const.NULL_SHA, only commits reachable from the new id and not
        // from the old one are logged. Otherwise the whole history reachable from the new id is
        // processed.
        if (!(update.getOldObjectId().equals(ObjectId.fromString(Const.NULL_SHA)))) {
            Iterable<RevCommit> commits = git.log()
                    .addRange(update.getOldObjectId(), update.getNewObjectId())
                    .call();
            for (RevCommit commit : commits) {
                saveSingleCommit(git, commit, repository);
            }
        } else {
            Iterable<RevCommit> commits = git.log()
                    .add(update.getNewObjectId())
                    .call();
            for (RevCommit commit : commits) {
                saveSingleCommit(git, commit, repository);
            }
        }
    }

    public void saveSingleCommit(Git git, RevCommit commit, DBRepoData repository) {
        // Only the first line of the message is searched, and every match is handled, so a key
        // repeated in the message is saved once per occurrence.
        Matcher matcher = Const.issueKeyPattern.matcher(commit.getShortMessage());
        // A stored provider of OTHER is replaced by whatever gitProviderDeterminant derives from
        // the repository URL before building the GitInfo.
        GitProvider gitProvider = GitProvider.fromString(repository.getGitProvider());
        if (gitProvider.equals(GitProvider.OTHER)) {
            gitProvider = gitProviderDeterminant.define(repository.getUrlName());
        }
        // Keys are upper-cased before the lookup by current key, and a fresh GitInfo is built for
        // each match.
        while (matcher.find()) {
            String issueKey = matcher.group().toUpperCase();
            gitStorageService.saveCommitsAndIssue(commit,
                    issueManager.
                            getIssueByCurrentKey(issueKey),
                    TransferUtil.repositoryTransferToGitInfo(git,
                            TransferUtil.dBRepoDataToAddRepositoryTransfer(repository),
                            gitProvider));
        }
        // Logged for every commit, including ones whose message held no issue key.
        log.info("Commit saved - " + commit.getName() + " (repository - " + repository.getUrlName() + ")");
    }

    /**
     * Every ref's commit is marked as a start, and RevWalk yields each reachable commit once even
     * when several refs reach it. The RevWalk is closed when the walk ends, but the Git instance
     * belongs to the caller.
     */
    public void connectIssueWithCommits(GitInfo gitInfo) throws IOException {
        Git git = gitInfo.getGit();
        List<Ref> allRefs = git.getRepository()
                .getRefDatabase()
                .getRefs();
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            for (Ref ref : allRefs) {
                revWalk.markStart(revWalk.parseCommit(ref.getObjectId()));
            }
            log.info("Walking all commits starting with " + allRefs.size() + " refs: " + allRefs);
            for (RevCommit commit : revWalk) {
                Matcher matcher = Const.issueKeyPattern.matcher(commit.getShortMessage());
                while (matcher.find()) {
                    // This local manager shadows the injected field. Keys here are matched
                    // case-insensitively, and keys with no issue are skipped.
                    IssueManager issueManager = ComponentAccessor.getIssueManager();
                    Issue issue = issueManager.getIssueByKeyIgnoreCase(matcher.group());
                    if (issue != null) {
                        gitStorageService.saveCommitsAndIssue(commit, issue, gitInfo);
                    }
                }
            }
        }
    }

    /**
     * The walk is returned open and unstarted. The caller owns it and must close it.
     */
    public RevWalk getRevWalk(Git gitRepo) throws IOException {
        List<Ref> allRefs = gitRepo.getRepository()
                .getRefDatabase()
                .getRefs();
        RevWalk walk = new RevWalk(gitRepo.getRepository());
        for (Ref ref : allRefs) {
            walk.markStart(walk.parseCommit(ref.getObjectId()));
        }
        return walk;
    }

    /**
     * Rows are sorted newest first, so the first one holds the latest commit time. Returns null
     * when the repository has no stored commits.
     */
    public Date getLatestCommitTime(int repoId) {
        DBCommit[] commits = ao.find(DBCommit.class, Query.select()
                .where("REPO_ID = ?", repoId)
                .order("COMMIT_TIME DESC"));
        if (commits.length > 0) return commits[0].getCommitTime();
        return null;
    }

    /**
     * Returns an empty string when the commit is not stored or the repository cannot be opened or
     * read.
     */
    public String getDifference(String commitSha, String fileName) {
        String result;
        try {
            DBCommit dbCommit = getDBCommitFromCommitSha(commitSha);
            result = getCommitDiffAsString(commitSha, fileName, dbCommit);
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.error(e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * One entry per stored file diff, in the order the records come back. Each entry reopens the
     * repository and rescans the whole commit, so N files cost N scans. Without a diff record the
     * list is empty. An error partway returns the entries built so far.
     */
    public List<CommitDifference> getDifference(String commitSha) {
        List<CommitDifference> commitDifferences = new ArrayList<>();
        try {
            DBCommit dbCommit = getDBCommitFromCommitSha(commitSha);
            DBCommitDiff dbCommitDiff = dbCommit.getGLCommitDiff();
            if (Objects.nonNull(dbCommitDiff)) {
                DBCommitFileDiffs[] dbCommitFileDiffs = dbCommitDiff.getDBCommitFilesDiffs();
                if (Objects.nonNull(dbCommitFileDiffs) && dbCommitFileDiffs.length > 0) {
                    for (DBCommitFileDiffs fileDiffs : dbCommitFileDiffs) {
                        String changedFileName = fileDiffs.getChangedFileName();
                        commitDifferences.add(CommitDifference.builder()
                                .fileName(changedFileName)
                                .difference(getCommitDiffAsString(commitSha, changedFileName, dbCommit))
                                .build());
                    }
                }
            }
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.error(e.getMessage());
        }
        return commitDifferences;
    }

    /**
     * The diff is taken against the first parent, or against an empty tree for a root commit,
     * matching how CommitDiffService counted the lines.
     */
    private String getCommitDiffAsString(String commitSha, String fileName, DBCommit dbCommit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Git git = Git.open(new File(dbCommit.getRepoDirectoryPath())); DiffFormatter formatter = new DiffFormatter(out)) {
            RevCommit revCommit = git.getRepository().parseCommit(ObjectId.fromString(commitSha));
            RevCommit parentCommit = null;
            if (revCommit.getParentCount() > 0) {
                parentCommit = revCommit.getParent(0);
            }
            formatter.setRepository(git.getRepository());
            List<DiffEntry> scan = formatter.scan(parentCommit, revCommit);
            // Either path may match, so a deleted file (new path "/dev/null") or a renamed file is
            // found under its stored name. When nothing matches, the result is an empty string.
            scan.stream().filter(e -> e.getNewPath().equals(fileName) || e.getOldPath().equals(fileName))
                    .forEach(e -> {
                        // A formatting failure for one entry is reported and skipped, so the
                        // returned text may cover only some of the matching entries.
                        try {
                            formatter.format(formatter.toFileHeader(e));
                        } catch (IOException exc) {
                            SentrySender.sendErrors(exc);
                            log.warn("Failed to format difference: " + exc.getMessage());
                        }
                    });
            return out.toString();
        }
    }

    public String getFullCommitMessage(String commitSha) {
        String result;
        try {
            DBCommit dbCommit = getDBCommitFromCommitSha(commitSha);
            result = getCommitMessageAsString(commitSha, dbCommit);
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.warn(e.getMessage());
            result = "";
        }
        return result;
    }

    /**
     * Only the first matching row is used. The IOException carries no message and is only a signal
     * that the commit is missing.
     */
    private DBCommit getDBCommitFromCommitSha(String commitSha) throws IOException {
        DBCommit[] commits = ao.find(DBCommit.class,
                Query.select().where("SHA_NAME = ?", commitSha).limit(1));
        DBCommit dbCommit = (commits.length != 0) ? (commits[0]) : (null);
        if (dbCommit == null) {
            log.warn("No such commit in DB");
            throw new IOException();
        }
        return dbCommit;
    }

    /**
     * Returns the full message, not just the first line that issue keys were read from.
     */
    private String getCommitMessageAsString(String commitSha, DBCommit dbCommit) throws IOException {
        try (Git git = Git.open(new File(dbCommit.getRepoDirectoryPath()))) {
            RevCommit commit = git.getRepository().parseCommit(ObjectId.fromString(commitSha));
            return commit.getFullMessage();
        }
    }

    /**
     * Returns an empty string when the commit is not stored.
     */
    public String getRepoOfCommit(String commitSha) {
        String result;
        try {
            DBCommit dbCommit = getDBCommitFromCommitSha(commitSha);
            result = dbCommit.getRepoName();
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Returns an empty string when the commit is not stored.
     */
    public String getRepoUrlOfCommit(String commitSha) {
        String result;
        try {
            DBCommit dbCommit = getDBCommitFromCommitSha(commitSha);
            result = dbCommit.getRemoteOriginUrl();
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * The result follows commit time newest first, not the input order. For example, input [A at
     * t1, B at t2] with t2 later gives [files of B, files of A]. A null or empty input yields an
     * immutable empty list.
     */
    public List<Integer> getNumberOfFilesChangedInCommits(List<CommitDTO> commits) {
        if (commits != null && commits.size() > 0) {
            return commits.stream()
                    .sorted(Comparator.comparing(CommitDTO::getCommitTime).reversed())
                    .map(this::getNumberOfFilesChangedInCommit)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Returns 0 for a null commit, or when its diff or file list is null, because the
     * NullPointerException is caught and reported.
     */
    public Integer getNumberOfFilesChangedInCommit(CommitDTO commit) {
        int numFiles = 0;
        if (commit != null) {
            try {
                numFiles = commit.getGLCommitDiff().getCommitFileDiffDTO().size();
            } catch (NullPointerException npe) {
                SentrySender.sendErrors(npe);
                log.error("GETTING NUMBER OF FILES CHANGED IN COMMIT: NULL POINTER EXC\n"
                        + npe.getMessage());
            }
        }
        return numFiles;
    }

    /**
     * Returns null for provider OTHER. Otherwise the URL is built by the matching provider
     * implementation.
     */
    public String getUrlOfFileInCommit(String gitProvider, String commitUrl, String changedFileName) {
        GitProvider gitProviderEnum = GitProvider.fromString(gitProvider);
        if (!gitProviderEnum.equals(GitProvider.OTHER)) {
            ProviderI gProvider = providerFactory.getProvider(gitProviderEnum);
            return gProvider.getFileUrl(commitUrl, changedFileName);
        }
        return null;
    }

    /**
     * Commits without a diff are left out of the map, not mapped to 0 as
     * getNumberOfFilesChangedInCommit would do.
     */
    public Map<CommitDTO, Integer> changedFilesInEachCommit(List<CommitDTO> commits) {
        Map<CommitDTO, Integer> result = new HashMap<>();
        for (CommitDTO commit : commits) {
            if (commit.getGLCommitDiff() != null) {
                result.put(commit, commit.getGLCommitDiff().getCommitFileDiffDTO().size());
            }
        }
        return result;
    }
}
