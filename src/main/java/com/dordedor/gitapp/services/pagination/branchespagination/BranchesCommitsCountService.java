/*
 * Counts the commit records linked to an issue. It finds the issue's commit-collection row by
 * issue key, then counts the commit rows whose foreign key points at that row's id.
 */
package com.dordedor.gitapp.services.pagination.branchespagination;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Scanned
@Named
public class BranchesCommitsCountService {

    @JiraImport
    private ActiveObjects ao;

    @Inject
    public BranchesCommitsCountService(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Returns 0 when the issue has no commit-collection row. Because of limit(1), only the first
     * row found is used to filter the count.
     */
    public int countCommitsIntoBranche(String issueKey) {
        DBIssueCommits[] dbIssueCommits = ao.find(DBIssueCommits.class, Query.select().where("ISSUE = ?", issueKey).limit(1));
        if (dbIssueCommits.length != 0) {
            int issueCommitsID = dbIssueCommits[0].getID();
            return ao.count(DBCommit.class, Query.select().where("GITLAB_ISSUE_COMMITS_ID = ?", issueCommitsID));
        } else return 0;
    }
}
