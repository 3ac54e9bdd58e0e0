package com.dordedor.gitapp.models.entities.issueconnections;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * @brief This interface is constructed for DBBranch table
 *
 * @see ManyToMany for the relation through DBIssueToBranch, one DBBranch entity can be linked to more than one issue
 */
@Preload
@Table("DB_BRANCH")
public interface DBBranch extends Entity
{
    /**
     * Linked through DBIssueToBranch rows, so one branch can belong to many issue entries and each
     * entry to many branches.
     */
    @ManyToMany(value = DBIssueToBranch.class)
    DBIssueBranches[] getGLIssueBranches();

    Integer getRepoID();
    void setRepoID(Integer repoID);
    String getRepoUrl();
    void setRepoUrl(String repoUrl);
    String getRepoName();
    void setRepoName(String repoName);
    String getBranchUrl();
    void setBranchUrl(String branchUrl);
    String getBranchName();
    void setBranchName(String branchName);
    Date getLatestCommitTime();
    void setLatestCommitTime(Date latestCommitTime);
    boolean getIsMergedToMaster();
    void setIsMergedToMaster(boolean isMergedToMaster);
    String getShaName();
    void setShaName(String shaName);

    DBBranch getBranch();
    void setBranch(DBBranch branch);
}
