/*
 * Keeps the plugin's database records of Git branches in step with a JGit repository and links
 * each branch to the Jira issue whose key appears in its name. A full sync
 * (connectIssueWithBranches) groups the local branches by issue, deletes stored branches that are
 * no longer among them, then creates or refreshes one DBBranch per branch and adds a
 * DBIssueToBranch link. Fetch updates go through saveSingleBranch or deleteBranch one ref at a
 * time. Every branch write passes through save(), which checks a stored status first, and the
 * merge checks rely on JGit commit ancestry.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueBranches;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueToBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBStatus;
import com.dordedor.gitapp.models.transfers.CommitDTO;
import com.dordedor.gitapp.models.transfers.GitInfo;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.StatusService;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.url.urltransformers.BranchUrlTransformerService;
import com.dordedor.gitapp.services.url.urltransformers.RepoUrlTransformerService;
import com.dordedor.gitapp.util.BranchUtils;
import com.dordedor.gitapp.util.Const;
import com.dordedor.gitapp.util.RepoPathUtil;
import com.dordedor.gitapp.util.TransferUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class BranchesService {
    private ActiveObjects activeObjects;
    private final Logger log = LoggerFactory.getLogger(BranchesService.class);
    private BranchUrlTransformerService branchUrlTransformer;
    private RepoUrlTransformerService repoUrlTransformer;
    private StatusService statusService;
    private GitProviderDeterminant gitProviderDeterminant;
    private GitStorageService gitStorageService;

    @Inject
    public BranchesService(ActiveObjects activeObjects, BranchUrlTransformerService branchUrlTransformer, RepoUrlTransformerService repoUrlTransformer, StatusService statusService, GitProviderDeterminant gitProviderDeterminant, GitStorageService gitStorageService) {
        this.activeObjects = activeObjects;
        this.branchUrlTransformer = branchUrlTransformer;
        this.repoUrlTransformer = repoUrlTransformer;
        this.statusService = statusService;
        this.gitProviderDeterminant = gitProviderDeterminant;
        this.gitStorageService = gitStorageService;
    }


    /**
     * Writes the row only when the "delete-all-repos" status is missing or holds "error" or
     * "true". Any other value skips the write, but rows already made by activeObjects.create stay
     * in the table without the pending setter values.
     */
    public void save(DBBranch dbBranch) {
        DBStatus status = statusService.getStatus("delete-all-repos");
        if (Objects.isNull(status) || status.getValue().equals("error") || status.getValue().equals("true")) {
            dbBranch.save();
        }
    }


    /**
     * Returns every stored branch of the repository in database order, or an empty list when it
     * has none.
     */
    public List<DBBranch> getBranchesByRepoID(int id) {
        Query query = Query.select().where("REPO_ID = ?", id);
        DBBranch[] branches = activeObjects.find(DBBranch.class, query);
        List<DBBranch> result = new ArrayList<>();
        Collections.addAll(result, branches);
        return result;
    }


    /**
     * Lists the local branches (refs/heads/...) and takes the first issue-key match in each full
     * ref name. Branches whose key matches no existing issue are left out of the map, so the
     * delete step that follows removes their stored rows.
     */
    public void connectIssueWithBranches(GitInfo gitInfo) throws GitAPIException, IOException {
        List<Ref> refs = gitInfo.getGit().branchList().call();
        Map<Issue, List<Ref>> issueBranches = new HashMap<>();
        for (Ref branchRef : refs) {
            Matcher matcher = Const.issueKeyPattern.matcher(branchRef.getName());
            if (matcher.find()) {
                // The lookup ignores case, so a branch named with a lower-case key still finds its
                // issue.
                IssueManager issueManager = ComponentAccessor.getIssueManager();
                Issue issue = issueManager.getIssueByKeyIgnoreCase(matcher.group());
                if (issue != null) {
                    List<Ref> branches = issueBranches.get(issue);
                    // The first branch seen for an issue starts a new list. Later branches for the
                    // same issue are appended to it.
                    if (Objects.isNull(branches)) {
                        branches = new ArrayList<>();
                    }
                    branches.add(branchRef);
                    issueBranches.put(issue, branches);
                }
            }
        }
        saveBranchesAndIssue(issueBranches, gitInfo);
    }

    /**
     * The delete pass runs before any save, using the flattened set of issue-linked refs as the
     * list of branches to keep.
     */
    private void saveBranchesAndIssue(Map<Issue, List<Ref>> issueBranches, GitInfo gitInfo) throws IOException {
        deleteFromDbIfNotExistsInRepo(gitInfo.getRepoId(), issueBranches.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        for (Map.Entry<Issue, List<Ref>> issueListEntry : issueBranches.entrySet()) {
            for (Ref branch : issueListEntry.getValue()) {
                // A null repository makes the merge check compare against the repository's current
                // HEAD branch rather than a stored default.
                saveBranchAndIssue(issueListEntry.getKey(), branch, gitInfo, null);
            }
        }
    }

    /**
     * Synchronized so that two callers cannot both miss the lookup and then create duplicate rows
     * for the same repository and branch name. It returns null and writes nothing when the issue
     * or the ref is null, for example when an issue key has no matching issue.
     */
    private synchronized DBBranch saveBranchAndIssue(Issue issue, Ref branch, GitInfo gitInfo, DBRepoData repository) throws IOException {
        if (Objects.nonNull(branch) && Objects.nonNull(issue)) {
            DBBranch dbBranch = branchByRepoIdAndName(gitInfo.getRepoId(), BranchUtils.getShortBranchName(branch.getName()));
            if (Objects.isNull(dbBranch)) {
                dbBranch = setUpBranchToConnect(branch, gitInfo);
            } else {
                Git git = gitInfo.getGit();
                // An existing row is refreshed in place with the new tip SHA, commit time and
                // merge state. A newly set-up row always starts as not merged.
                dbBranch.setShaName(branch.getObjectId().getName());
                dbBranch.setLatestCommitTime(getTimeOfLatestCommitOfBranch(branch, git));
                dbBranch.setIsMergedToMaster(isMergedIntoCurrentDefBranch(dbBranch.getBranchName(), git, repository));

            }
            // The link is added before save(). associateBranchAndIssue writes its own row, so the
            // link exists even when save() skips the branch.
            final DBIssueBranches issueBranchesConnection = gitStorageService.getIssueBranchesConnection(issue);
            associateBranchAndIssue(issueBranchesConnection, dbBranch);
            save(dbBranch);
            return dbBranch;
        }
        return null;
    }


    /**
     * Handles one fetched ref. If its name carries an issue key, that branch is saved and linked
     * directly. If it is the default branch, the issue key and branch name are taken from the
     * newest commit in the old..new range. That branch is linked only when it is already merged
     * into the default branch.
     */
    public void saveSingleBranch(TrackingRefUpdate update, Git git, DBRepoData repository) throws IOException, GitAPIException {
        Matcher matcher = Const.issueKeyPattern.matcher(update.getRemoteName());
        String branchName = git.getRepository().findRef(update.getRemoteName()).getName();
        if (matcher.find()) {
            String issueKey = matcher.group().toUpperCase();
            // The issue key is upper-cased before lookup, and the repository is passed through so
            // the merge check uses its stored default branch name.
            saveBranchAndIssue(ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(issueKey), git.getRepository().findRef(update.getRemoteName()),
                    TransferUtil.repositoryTransferToGitInfo(git, TransferUtil.dBRepoDataToAddRepositoryTransfer(repository),
                            this.gitProviderDeterminant.define(repository.getUrlName())), repository);
        } else if (branchName.endsWith("/" + repository.getDefaultBranchName())) {
            // Default branch update: link the merged branch named in the newest commit message
            String shortMessage = git.log().addRange(update.getOldObjectId(), update.getNewObjectId()).call().iterator().next().getShortMessage();
            // The same commit message is matched twice: once for the issue key and once for a
            // branch-name pattern, which is then resolved as a ref.
            matcher = Const.issueKeyPattern.matcher(shortMessage);
            if (matcher.find()) {
                String issueKey = matcher.group().toUpperCase();
                matcher = Const.issueBranchNamePattern.matcher(shortMessage);
                if (matcher.find()) {
                    String mrRefName = matcher.group();
                    if (isMergedIntoCurrentDefBranch(mrRefName, git, repository)) {
                        saveBranchAndIssue(ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(issueKey), git.getRepository().findRef(mrRefName),
                                TransferUtil.repositoryTransferToGitInfo(git, TransferUtil.dBRepoDataToAddRepositoryTransfer(repository),
                                        this.gitProviderDeterminant.define(repository.getUrlName())), repository);
                    }
                }
            }
        }
        log.info("Branch saved - " + update.getRemoteName() + " (repository - " + repository.getUrlName() + ")");
    }

    /**
     * Builds a DBBranch for a ref without saving it. The caller's save() persists the setters. The
     * repository URL comes from the "origin" remote in the repo config and is normalized for the
     * provider. The same normalized URL plus the short branch name produce the branch web URL.
     */
    public DBBranch setUpBranchToConnect(Ref branchRef, GitInfo gitInfo) throws IOException {
        Git git = gitInfo.getGit();
        GitProvider gitProvider = gitInfo.getGitProvider();
        DBBranch dbBranch = activeObjects.create(DBBranch.class);
        dbBranch.setRepoID(gitInfo.getRepoId());
        String repoURL = git.branchList().getRepository().getConfig().getString("remote", "origin", "url");
        repoURL = repoUrlTransformer.makeUrlUsable(repoURL, gitProvider, null);
        dbBranch.setRepoUrl(repoURL);
        dbBranch.setRepoName(RepoPathUtil.parseRepoName(repoURL));
        dbBranch.setBranchName(BranchUtils.getShortBranchName(branchRef.getName()));
        dbBranch.setShaName(branchRef.getObjectId().getName());
        String branchUrl = branchUrlTransformer.makeUrlUsable(repoURL, gitProvider, BranchUtils.getShortBranchName(branchRef.getName()));
        dbBranch.setBranchUrl(branchUrl);
        Date latestCommitTime = getTimeOfLatestCommitOfBranch(branchRef, git);
        dbBranch.setLatestCommitTime(latestCommitTime);
        dbBranch.setIsMergedToMaster(false);
        return dbBranch;
    }

    /**
     * JGit commit times are seconds since the epoch, so they are multiplied by 1000 for Date. For
     * example, 1600000000 becomes 1600000000000 ms. A null parse result gives epoch 0. Read
     * failures are reported and rethrown to the caller.
     */
    private Date getTimeOfLatestCommitOfBranch(Ref branchRef, Git git) throws IOException {
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            return Optional.ofNullable(revWalk.parseCommit(branchRef.getObjectId()))
                    .map(RevCommit::getCommitTime)
                    .map(t -> t * 1000L)
                    .map(Date::new)
                    .orElse(new Date(0));
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            throw e;
        }
    }

    /**
     * Idempotent: the join finds any existing link between this branch id and this issue, and a
     * new DBIssueToBranch is created only when none exists.
     */
    public void associateBranchAndIssue(DBIssueBranches issueBranchesConnection, DBBranch dbBranch) {
        Query query = Query.select().alias(DBIssueToBranch.class, "DBISSUE_TO_BRANCH").
                alias(DBIssueBranches.class, "DBISSUE_BRANCH").join(DBIssueBranches.class, "DBISSUE_TO_BRANCH.GLISSUE_BRANCHES_ID = DBISSUE_BRANCH.ID").
                where("BRANCHES_ID = ? AND DBISSUE_BRANCH.ISSUE = ?", dbBranch.getID(), issueBranchesConnection.getIssue());
        DBIssueToBranch[] dbIssueToBranches = activeObjects.find(DBIssueToBranch.class, query);
        if (dbIssueToBranches.length == 0) {
            DBIssueToBranch dbIssueToBranch = activeObjects.create(DBIssueToBranch.class);
            dbIssueToBranch.setBranches(dbBranch);
            dbIssueToBranch.setGLIssueBranches(issueBranchesConnection);
            dbIssueToBranch.save();
        }
    }

    /**
     * Returns the first matching row, or null when the branch was never stored.
     */
    private DBBranch branchByRepoIdAndName(Integer repoId, String branchName) {
        DBBranch[] branches = activeObjects.find(DBBranch.class, Query.select().where("REPO_ID = ? AND BRANCH_NAME = ?", repoId, branchName));
        return branches.length > 0 ? branches[0] : null;
    }

    /**
     * A stored branch is kept only if some ref equals "refs/heads/" plus its name. Any failure is
     * reported and swallowed, so the save loop still runs.
     */
    private void deleteFromDbIfNotExistsInRepo(Integer repoId, List<Ref> branches) {
        try {
            Query query = Query.select().alias(DBBranch.class, "DB_BRANCH").where("DB_BRANCH.REPO_ID = ?", repoId);
            DBBranch[] dbBranches = activeObjects.find(DBBranch.class, query);
            List<DBBranch> branchesToDelete = Arrays.stream(dbBranches).filter(dbBranch -> !branchesContains(branches, dbBranch.getBranchName())).collect(Collectors.toList());
            for (DBBranch dbBranch : branchesToDelete) {
                deleteBranch(dbBranch);
            }
        } catch (Exception e) {
            SentrySender.sendErrors(e);
        }
    }

    /**
     * Maps the fetched ref name to its short name to find the row. A null branch is ignored by the
     * private overload.
     */
    public synchronized void deleteBranch(TrackingRefUpdate update, DBRepoData repository) {
        try {
            final DBBranch branch = branchByRepoIdAndName(repository.getID(), BranchUtils.getShortBranchName(update.getRemoteName()));
            deleteBranch(branch);
            log.info("Branch deleted - " + update.getRemoteName() + " (repository - " + repository.getUrlName() + ")");
        } catch (NullPointerException e) {
            SentrySender.sendErrors(e);
        }
    }

    private void deleteBranch(DBBranch branch) {
        try {
            if (Objects.nonNull(branch)) {
                // Link rows are removed before the branch itself so that no DBIssueToBranch is
                // left pointing at a deleted branch id.
                activeObjects.delete(activeObjects.find(DBIssueToBranch.class,
                        Query.select().where("BRANCHES_ID = ?", branch.getID())));
                activeObjects.delete(branch);
            }
        } catch (NullPointerException e) {
            SentrySender.sendErrors(e);
        }
    }


    private boolean branchesContains(List<Ref> branches, String name) {
        for (Ref branch : branches) {
            if (branch.getName().equals("refs/heads/" + name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares against the stored default branch, or the checked-out branch when repo is null. The
     * default branch itself is never counted as merged; for example, "main" with default "main"
     * returns false. An IOException while reading HEAD is reported and yields false.
     */
    public boolean isMergedIntoCurrentDefBranch(String branchName, Git git, DBRepoData repo) {
        try {
            String defaultBranchName = repo != null ?
                    repo.getDefaultBranchName()
                    : git.getRepository().getBranch();
            if (defaultBranchName.equals(branchName)) {
                return false;
            }
            return isMergedToBranch(BranchUtils.getFullBranchName(branchName),
                    "refs/heads/" + defaultBranchName, git);
        } catch (IOException ioe) {
            SentrySender.sendErrors(ioe);
            log.error("Can not found repository master branch: " + ioe.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns true when the commit behind baseBranch is an ancestor of, or equal to, the commit
     * behind tipBranch. The walk is null when there is no repository, which try-with-resources
     * accepts. An unresolved ref or any exception also yields false.
     */
    public boolean isMergedToBranch(String baseBranch, String tipBranch, Git git) {
        Repository repository = git.getRepository();
        try (RevWalk revWalk = Objects.nonNull(repository) ? new RevWalk(repository) : null) {
            if (!Objects.nonNull(repository)) {
                return false;
            }
            ObjectId tipObject = repository.resolve(tipBranch);
            ObjectId baseObject = repository.resolve(baseBranch);
            if (Objects.nonNull(tipObject) && Objects.nonNull(baseObject)) {
                RevCommit tipCommit = revWalk.parseCommit(tipObject);
                RevCommit baseCommit = revWalk.parseCommit(baseObject);
                if (Objects.nonNull(tipCommit) && Objects.nonNull(baseCommit)) {
                    return revWalk.isMergedInto(baseCommit, tipCommit);
                } else {
                    return false;
                }
            }
        } catch (MissingObjectException | IncorrectObjectTypeException ex) {
            SentrySender.sendErrors(ex);
            log.error("MissingObject or IncorrectType" + ex.getMessage());
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.error(e.getMessage());
        } catch (NullPointerException e) {
            SentrySender.sendErrors(e);
            log.error("Failed to parse commit" + e.getLocalizedMessage());
        } catch (Exception e) {
            SentrySender.sendErrors(e);
            log.error(e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Builds a link per commit. The first commit's URL decides the mode: Azure and Gitea get a
     * branch name from the commit-to-branch map, while other providers pass the commit SHA to the
     * branch URL transformer. Each URL is still built with that commit's own provider.
     */
    public Map<CommitDTO, String> getBranchLinks(List<CommitDTO> commits) {
        Map<CommitDTO, String> branchLinks = new HashMap<>();
        if (commits.size() == 0) {
            return branchLinks;
        }
        GitProvider provider = gitProviderDeterminant.define(commits.get(0).getRemoteOriginalUrl());
        if (provider == GitProvider.AZURE || provider == GitProvider.GITEA) {
            Map<CommitDTO, String> commitToBranchMap = BranchUtils.getCommitToBranchMap(commits, log);
            for (CommitDTO commit : commits) {
                String branchName = commitToBranchMap.get(commit);
                branchLinks.put(commit,
                        branchUrlTransformer.makeUrlUsable(commit.getRemoteOriginalUrl(),
                                gitProviderDeterminant.define(commit.getRemoteOriginalUrl()), branchName));
            }
        } else {
            for (CommitDTO commit : commits) {
                branchLinks.put(commit,
                        branchUrlTransformer.makeUrlUsable(commit.getRemoteOriginalUrl(),
                                gitProviderDeterminant.define(commit.getRemoteOriginalUrl()), commit.getShaName()));
            }
        }
        return branchLinks;
    }
}
