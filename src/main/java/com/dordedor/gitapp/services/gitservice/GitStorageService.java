/*
 * Records the git commits found for Jira issues in Active Objects tables and keeps per-repository
 * metadata current. saveCommitsAndIssue checks for a duplicate with commitIsExists, looks up the
 * issue's link row through getIssueCommitsConnection, builds a DBCommit from the JGit commit and
 * its GitInfo, lets CommitAuthorService record the author, then links and saves the commit.
 * Repository rows are deleted, or their last-updated time refreshed, by id. Several methods are
 * synchronized on the service instance, so their check-then-create steps do not interleave within
 * one instance.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueBranches;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.transfers.GitInfo;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.url.urltransformers.CommitUrlTransformerService;
import com.dordedor.gitapp.services.url.urltransformers.RepoUrlTransformerService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Date;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GitStorageService {
    @JiraImport
    private ActiveObjects activeObjects;
    private RepoUrlTransformerService repoUrlTransformer;
    private CommitUrlTransformerService commitUrlTransformer;
    private CommitAuthorService commitAuthorService;
    private RepositoryService repositoryService;

    @Inject
    public GitStorageService(ActiveObjects activeObjects,
                             RepoUrlTransformerService repoUrlTransformer,
                             CommitUrlTransformerService commitUrlTransformer,
                             CommitAuthorService commitAuthorService,
                             RepositoryService repositoryService) {
        this.activeObjects = activeObjects;
        this.repoUrlTransformer = repoUrlTransformer;
        this.commitUrlTransformer = commitUrlTransformer;
        this.commitAuthorService = commitAuthorService;
        this.repositoryService = repositoryService;
    }

    private static final Logger log = LoggerFactory.getLogger(GitStorageService.class);

    /**
     * The existence check, the row lookup and the save all run under the instance lock, so two
     * concurrent calls for the same SHA on this instance cannot both pass the check and store the
     * commit twice.
     */
    public synchronized void saveCommitsAndIssue(RevCommit revCommit, Issue issue, GitInfo gitInfo) {
        if (!commitIsExists(issue, revCommit.name())) {
            DBIssueCommits issueCommitsConnection = getIssueCommitsConnection(issue);
            DBCommit dbCommit = setUpCommitToConnect(revCommit, gitInfo);
            commitAuthorService.saveOrUpdateCommitAuthor(gitInfo, dbCommit, revCommit);
            dbCommit.setGitlabIssueCommits(issueCommitsConnection);
            dbCommit.save();
        }
    }

    /**
     * @param issue     issue to connect
     * @param shaName   this is sha1 name of commit (need for finding possible commit duplicates)
     * @return Returns true if the received commit exists in the database, otherwise false
     */
    public boolean commitIsExists(Issue issue, String shaName) {
        try {
            // Joins each commit to the DBIssueBranches row whose ID equals the commit's
            // GITLAB_ISSUE_COMMITS_ID. It matches on the issue key and the full SHA, and limit(1)
            // caps the result at one row.
            DBCommit[] dbCommits = activeObjects.find(DBCommit.class,
                    Query.select()
                            .alias(DBIssueBranches.class, "issue_git")
                            .alias(DBCommit.class, "db_commit_git")
                            .join(DBIssueBranches.class, "db_commit_git.GITLAB_ISSUE_COMMITS_ID = issue_git.ID")
                            .where("issue_git.ISSUE = ? and db_commit_git.SHA_NAME = ?", issue.getKey(), shaName)
                            .limit(1));
            return dbCommits.length == 1;
        } catch (Exception e) {
            // Any query failure counts as "exists", so saveCommitsAndIssue skips the save rather
            // than risk writing a duplicate row.
            return true;
        }
    }

    /**
     * Reads the DBIssueCommits row that has the same ID as the issue's DBIssueBranches row;
     * getIssueBranchesConnection creates that row first if it is missing.
     */
    public DBIssueCommits getIssueCommitsConnection(Issue issue) {
        DBIssueCommits[] connections = activeObjects.find(DBIssueCommits.class,
                Query.select().where("ID = ?", getIssueBranchesConnection(issue).getID()));
        if (connections.length > 0) {
            return connections[0];
        }
        // Returned as-is to saveCommitsAndIssue, which passes it to setGitlabIssueCommits.
        return null;
    }

    /**
     *
     * @param issue the specific issue to find the needed connection
     * @return Returns the same connection (table row) with which
     * all commits found under a certain issue will be written to the database
     * it looks for a connection by issue name, if no connection is found
     * creates a new one
     */
    public synchronized DBIssueBranches getIssueBranchesConnection(Issue issue) {
        final DBIssueBranches issueBranchesConnection;
        DBIssueBranches[] connections = activeObjects.find(DBIssueBranches.class,
                Query.select().where("ISSUE = ?", issue.toString()).limit(1));

        if (connections.length == 0) {
            issueBranchesConnection = activeObjects.create(DBIssueBranches.class);
            issueBranchesConnection.setIssue(issue.toString());
            issueBranchesConnection.setProjectKey(issue.getProjectObject().getKey());
            issueBranchesConnection.save();
        } else {
            issueBranchesConnection = connections[0];
            // If the issue has moved to another project, the stored project key is replaced with
            // the issue's current one and saved; otherwise nothing is written.
            if (!issueBranchesConnection.getProjectKey().equals(issue.getProjectObject().getKey())) {
                issueBranchesConnection.setProjectKey(issue.getProjectObject().getKey());
                issueBranchesConnection.save();
            }
        }
        return issueBranchesConnection;
    }

    /**
     * Creates the commit row through Active Objects and fills it, but does not save it;
     * saveCommitsAndIssue saves it after the author and the issue link are set.
     */
    private DBCommit setUpCommitToConnect(RevCommit commit, GitInfo gitInfo) {
        Git git = gitInfo.getGit();
        GitProvider gitProvider = gitInfo.getGitProvider();
        DBCommit dbCommit = activeObjects.create(DBCommit.class);
        dbCommit.setRepoId(gitInfo.getRepoId());
        dbCommit.setShortMessage(commit.getShortMessage());
        dbCommit.setShaName(commit.getName());
        // JGit gives the commit time in seconds; casting to long before multiplying avoids int
        // overflow, since 1,700,000,000 × 1000 is far beyond the int range.
        dbCommit.setCommitTime(new Date((long) commit.getCommitTime() * 1000));
        // Stores the first 7 hex characters of the SHA as the short name.
        dbCommit.setShortSHAName(commit.getId().abbreviate(7).name());

        // Reads remote.origin.url from the repository config; the repo transformer normalizes it
        // with no SHA, and the commit URL below is built from that normalized URL plus the full
        // SHA.
        String repoUrl = git.getRepository().getConfig().getString("remote", "origin", "url");
        repoUrl = repoUrlTransformer.makeUrlUsable(repoUrl, gitProvider, null);
        dbCommit.setRemoteOriginUrl(repoUrl);

        String[] urlParts = repoUrl.split("/");
        String repoName = urlParts[urlParts.length - 1];
        dbCommit.setRepoName(repoName);

        String commitUrl = commitUrlTransformer.makeUrlUsable(repoUrl, gitProvider, dbCommit.getShaName());
        dbCommit.setCommitUrl(commitUrl);

        PersonIdent personIdent = commit.getAuthorIdent();
        dbCommit.setCommitAuthorIdent(personIdent.toExternalString());
        dbCommit.setCommitAuthorName(personIdent.getName());
        dbCommit.setCommitAuthorDate(personIdent.getWhen());
        dbCommit.setCommitAuthorEmail(personIdent.getEmailAddress());
        // Stores the local path of the repository's git directory.
        dbCommit.setRepoDirectoryPath(git.getRepository().getDirectory().getPath());

        return dbCommit;
    }

    /**
     * deleteRepo treats a null result as nothing to delete.
     */
    public void deleteRepoById(Integer id) {
        DBRepoData dbRepoData = activeObjects.get(DBRepoData.class, id);
        deleteRepo(dbRepoData);
    }

    public void deleteRepo(DBRepoData dbRepoData) {
        if (Objects.nonNull(dbRepoData)) {
            activeObjects.delete(dbRepoData);
        }
    }

    /**
     * Takes the newest commit of the repository by sorting on COMMIT_TIME descending with limit 1.
     * Nothing happens when the repository has no commits or no DBRepoData row has this id.
     */
    public synchronized void updateTimeOnRepo(Integer id) {
        DBCommit[] latestCommit = activeObjects.find(DBCommit.class,
                Query.select().where("REPO_ID = ?", id).order("COMMIT_TIME DESC").limit(1));

        if (latestCommit.length > 0) {
            DBRepoData[] repo = activeObjects.find(DBRepoData.class,
                    Query.select().where("ID = ?", id).limit(1));

            if (repo.length > 0) {
                DBRepoData currentRepo = repo[0];
                Date repoTime = currentRepo.getLastUpdatedTime();
                Date latestCommitTime = latestCommit[0].getCommitTime();

                // The repository is saved only when no time is stored yet or the stored time
                // differs from the newest commit's time, so an unchanged time causes no write.
                if (Objects.isNull(repoTime)) {
                    currentRepo.setLastUpdatedTime(latestCommitTime);
                    repositoryService.save(currentRepo);
                }
                else if (!repoTime.equals(latestCommitTime)){
                    currentRepo.setLastUpdatedTime(latestCommitTime);
                    repositoryService.save(currentRepo);
                }
            }
        }
    }

}
