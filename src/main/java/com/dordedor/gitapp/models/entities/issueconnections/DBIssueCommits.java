/*
 * Active Objects entity holding an issue and project key; getCommits collects each DBCommit whose
 * getGitlabIssueCommits reference points to this row.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_ISSUE_BRANCHES")
public interface DBIssueCommits extends Entity
{
    void setIssue(String issue);
    String getIssue();

    void setProjectKey(String projectKey);
    String getProjectKey();

    @OneToMany
    DBCommit[] getCommits();
}
