/*
 * Join entity for the many-to-many link, where each row pairs one DBIssueBranches with one
 * DBBranch.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface DBIssueToBranch extends Entity {
    void setGLIssueBranches(DBIssueBranches glIssueBranches);
    DBIssueBranches getGLIssueBranches();

    void setBranches(DBBranch branches);
    DBBranch getBranches();
}
