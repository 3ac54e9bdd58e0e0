/*
 * Active Objects entity mapped to table DB_COMMIT, one row per commit with its repository, SHA,
 * message, author details and links. Its DBIssueCommits reference is the foreign key that
 * DBIssueCommits.getCommits collects. DBCommitDiff holds the reference back that getGLCommitDiff
 * resolves. @Preload makes Active Objects load all columns whenever the entity is fetched.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToOne;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * @brief This interface is constructed for DB_COMMIT table
 */
@Preload
@Table("DB_COMMIT")
public interface DBCommit extends Entity
{
    DBIssueCommits getGitlabIssueCommits();
    void setGitlabIssueCommits(DBIssueCommits gitlabIssueCommits);
    Integer getRepoId();
    void setRepoId(Integer repoId);
    /**
     * UNLIMITED maps the message to an unbounded text column, so long commit messages are not
     * limited to the default string length.
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getShortMessage();
    void setShortMessage(String shortMessage);
    String getShaName();
    void setShaName(String shaName);
    Date getCommitTime();
    void setCommitTime(Date commitTime);
    String getShortSHAName();
    void setShortSHAName(String shortSHAName);
    String getRemoteOriginUrl();
    void setRemoteOriginUrl(String remoteOriginUrl);
    String getRepoName();
    void setRepoName(String repoName);
    String getCommitUrl();
    void setCommitUrl(String commitUrl);
    String getCommitAuthorIdent();
    void setCommitAuthorIdent(String commitAuthorIdent);
    void setCommitAuthorName(String commitAuthorName);
    String getCommitAuthorName();
    void setCommitAuthorDate(Date commitAuthorDate);
    Date getCommitAuthorDate();
    void setCommitAuthorEmail(String commitAuthorEmail);
    String getCommitAuthorEmail();
    String getRepoDirectoryPath();
    void setRepoDirectoryPath(String repoDirectoryPath);

    @OneToOne
    DBCommitDiff getGLCommitDiff();
}
