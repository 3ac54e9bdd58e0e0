/*
 * Builds the template context for the issue's Git side panel: the issue key, the newest commit
 * time, the newest branch update time, commit and branch counts with their plural forms, two date
 * formatters and the base URL. Both times come from ActiveObjects queries over the commit and
 * branch link tables, and each falls back to the epoch Date(0) when nothing is linked. The counts
 * come from the pagination services rather than from these queries.
 */
package com.dordedor.gitapp.web.contextproviders;

import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueBranches;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueToBranch;
import com.dordedor.gitapp.services.pagination.branchespagination.BranchesDynamicLoadingService;
import com.dordedor.gitapp.services.pagination.branchespagination.BranchesPaginationService;
import com.dordedor.gitapp.services.pagination.commitspagination.CommitsPaginationService;
import com.dordedor.gitapp.util.PluralsUtil;
import com.dordedor.gitapp.util.SQLUtils;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.java.ao.Query;

@Scanned
public class GitSidePanelContextProvider extends AbstractJiraContextProvider {

    @JiraImport
    private ActiveObjects ao;
    /**
     * Relative dates without time, exposed as "formatter"; the next field always includes the time
     * and is exposed as "formatter1".
     */
    private final DateTimeFormatter dateTimeFormatter;
    private final DateTimeFormatter dateTimeWithTimeFormatter;
    private CommitsPaginationService commitsPaginationService;
    private BranchesPaginationService branchesPaginationService;
    private BranchesDynamicLoadingService branchesDynamicLoadingService;

    @Inject
    public GitSidePanelContextProvider(ActiveObjects ao,
                                       @JiraImport
                                       DateTimeFormatterFactory dateTimeFormatterFactory,
                                       CommitsPaginationService commitsPaginationService,
                                       BranchesPaginationService branchesPaginationService,
                                       BranchesDynamicLoadingService branchesDynamicLoadingService) {
        this.ao = ao;
        // Both formatters are built once here from the factory and shared by every render of this
        // provider.
        this.dateTimeFormatter = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.RELATIVE_WITHOUT_TIME).forLoggedInUser();
        this.dateTimeWithTimeFormatter = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.RELATIVE_ALWAYS_WITH_TIME).forLoggedInUser();
        this.commitsPaginationService = commitsPaginationService;
        this.branchesPaginationService = branchesPaginationService;
        this.branchesDynamicLoadingService = branchesDynamicLoadingService;
    }

    @Override
    public void init(Map params) throws PluginParseException {

    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Map<String, Object> contextMap = new HashMap<>();

        // This issue key is the lookup value for every query and count below.
        String issueKey = ((Issue) jiraHelper.getContextParams().get("issue")).getKey();
        contextMap.put("issueKey", issueKey);

        Date lastCommitTime = getLastCommitTime(issueKey);
        contextMap.put("lastCommitTime", lastCommitTime);

        // Re-reads the issue from the helper rather than taking the key already extracted.
        Date lastBranch = getLastUpdatedBranchTime(jiraHelper);
        contextMap.put("lastBranchUpdateTime", lastBranch);

        long commitsSize = commitsPaginationService.getCommitsNumber(issueKey);
        contextMap.put("commitsSize", commitsSize);

        // The plural form is derived from the same count that is shown, so the two cannot disagree
        // within one render.
        contextMap.put("pluralsCommits", PluralsUtil.plurals(commitsSize));

        long branchesSize = branchesPaginationService.getBranchesNumber(issueKey);
        contextMap.put("branchesSize", branchesSize);

        contextMap.put("pluralsBranches", PluralsUtil.plurals(branchesSize));

        contextMap.put("formatter", dateTimeFormatter);
        contextMap.put("formatter1", dateTimeWithTimeFormatter);

        contextMap.put("baseUrl", UrlUtil.getBaseUrl());


        return contextMap;
    }

    private Date getLastCommitTime(String issueKey) {

        // Joins commits to their issue link record and keeps the issue's rows. On Oracle the ORDER
        // BY is omitted, so limit(1) returns the first matching row as the database yields it. On
        // other databases rows are sorted by COMMIT_TIME descending, which makes the first one the
        // newest.
        Query query = SQLUtils.isOracle() ?
                Query.select()
                        .alias(DBCommit.class, "gitCommit")
                        .alias(DBIssueCommits.class, "issueCommits")
                        .join(DBIssueCommits.class, "issueCommits.ID = gitCommit.GITLAB_ISSUE_COMMITS_ID")
                        .where("issueCommits.ISSUE = ?", issueKey)
                        .limit(1)
                :
                Query.select()
                        .alias(DBCommit.class, "gitCommit")
                        .alias(DBIssueCommits.class, "issueCommits")
                        .join(DBIssueCommits.class, "issueCommits.ID = gitCommit.GITLAB_ISSUE_COMMITS_ID")
                        .where("issueCommits.ISSUE = ?", issueKey)
                        .order("gitCommit.COMMIT_TIME desc")
                        .limit(1);


        DBCommit[] dbCommits = ao.find(DBCommit.class, query);

        // With no linked commit the epoch is returned, so the template always gets a non-null
        // date.
        if (dbCommits.length != 0) {
            return dbCommits[0].getCommitTime();
        }

        return new Date(0);
    }

    private Date getLastUpdatedBranchTime(JiraHelper jiraHelper) {

        String key = ((Issue) jiraHelper.getContextParams().get("issue")).getKey();

        // Because of limit(1), only the first link record for the issue is used; its ID keys the
        // branch join below.
        DBIssueBranches[] allIssueBranches = ao.find(DBIssueBranches.class, Query.select()
                .where("ISSUE = ?", key)
                .limit(1));
        int issueBranchesID;
        if (allIssueBranches.length != 0) {
            issueBranchesID = allIssueBranches[0].getID();
        } else {
            // Without a link record no branch can be joined, so the epoch is returned without a
            // second query.
            return new Date(0);
        }

        // Follows the issue-to-branch link table to the branches and sorts by LATEST_COMMIT_TIME
        // descending, so the single row kept is the branch committed to most recently.
        Query query = Query.select()
                .alias(DBBranch.class, "DB_BRANCH")
                .alias(DBIssueToBranch.class, "DBISSUE_TO_BRANCH")
                .join(DBIssueToBranch.class, "DBISSUE_TO_BRANCH.BRANCHES_ID = DB_BRANCH.ID")
                .where("DBISSUE_TO_BRANCH.GLISSUE_BRANCHES_ID = ?", issueBranchesID)
                .order("DB_BRANCH.LATEST_COMMIT_TIME DESC")
                .limit(1);

        DBBranch[] dbBranches = ao.find(DBBranch.class, query);


        if (dbBranches.length != 0) {
            return dbBranches[0].getLatestCommitTime();
        }

        // A link record with no linked branch also yields the epoch.
        return new Date(0);
    }
}
