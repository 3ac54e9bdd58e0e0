/*
 * Active Objects entity for DB_ISSUE_BRANCHES holding an issue and its project key.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_ISSUE_BRANCHES")
public interface DBIssueBranches extends Entity {

    void setIssue(String issue);
    String getIssue();

    void setProjectKey(String projectKey);
    String getProjectKey();

    /**
     * The branches are found through DBIssueToBranch rows whose issue reference points to this
     * row, so one branch can belong to many issues.
     */
    @ManyToMany(value = DBIssueToBranch.class)
    DBBranch[] getBranches();
}
