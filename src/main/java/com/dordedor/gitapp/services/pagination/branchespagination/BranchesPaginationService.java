/*
 * Builds the template model for numbered paging of an issue's branches, using one-based page
 * numbers. getContextMapForPage parses the page and loads that page's ten branches ordered by
 * latest commit time, then converts them to DTOs. It then adds the issue's commit count, each
 * repository's default branch, and a pull or merge request URL per branch from the matching git
 * provider. The map also gets the total number of navigation pages and two date formatters. Counts
 * and pages are recomputed from the database on every call.
 */
package com.dordedor.gitapp.services.pagination.branchespagination;

import com.dordedor.gitapp.converter.BranchConverter;
import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueBranches;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueToBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.transfers.BranchDTO;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.dordedor.gitapp.services.provider.ProviderFactory;
import com.dordedor.gitapp.services.provider.ProviderI;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class BranchesPaginationService {

    @JiraImport
    private ActiveObjects ao;

    private ProviderFactory providerFactory;
    private BranchesCommitsCountService branchesCommitsCountService;
    private RepositoryService repositoryService;
    private BranchConverter branchConverter;

    /**
     * Both formatters are built once in the constructor and configured for the logged-in user. One
     * shows a relative date without time, the other a relative date with time. The template
     * receives them as formatter and formatter1.
     */
    private final DateTimeFormatter dateTimeFormatter;
    private final DateTimeFormatter dateTimeFormatterWithTime;

    private final Logger log = LoggerFactory.getLogger(BranchesPaginationService.class);
    private final Integer LIMIT = 10;

    @Inject
    public BranchesPaginationService(ActiveObjects ao, ProviderFactory providerFactory,
                                     BranchesCommitsCountService branchesCommitsCountService,
                                     RepositoryService repositoryService, @JiraImport DateTimeFormatterFactory dateTimeFormatterFactory,
                                     BranchConverter branchConverter) {
        this.ao = ao;
        this.providerFactory = providerFactory;
        this.branchesCommitsCountService = branchesCommitsCountService;
        this.repositoryService = repositoryService;
        this.dateTimeFormatter = dateTimeFormatterFactory.formatter()
                .withStyle(DateTimeStyle.RELATIVE_WITHOUT_TIME)
                .forLoggedInUser();
        this.dateTimeFormatterWithTime = dateTimeFormatterFactory.formatter()
                .withStyle(DateTimeStyle.RELATIVE_ALWAYS_WITH_TIME)
                .forLoggedInUser();
        this.branchConverter = branchConverter;
    }

    /**
     * A non-numeric page is reported to Sentry and logged, and an empty map is returned. The
     * template then gets none of the keys set below.
     */
    public Map<String, Object> getContextMapForPage(String pageNum, String issueKey) {
        int pageNumber;
        try {
            pageNumber = Integer.parseInt(pageNum);
        } catch (NumberFormatException e) {
            SentrySender.sendErrors(e);
            log.warn("Wrong branches page format");
            return new HashMap<>();
        }
        Map<String, Object> contextMap = new HashMap<>();

        List<BranchDTO> branches = branchConverter.doForwardList(getSortedBranchesForContext(pageNumber, issueKey));
        contextMap.put("branches", branches);
        contextMap.put("commitsSize", branchesCommitsCountService.countCommitsIntoBranche(issueKey));
        contextMap.put("repositories", repositoryService.defaultBranchByRepoID(branches));

        Map<BranchDTO, String> branchToMergeUrl = getPullMergeRequestUrlsForContext(branches);
        contextMap.put("branchToMergeUrl", branchToMergeUrl);

        contextMap.put("navPagesNumber", getNavPagesNumber(issueKey));
        contextMap.put("currentPage", pageNumber);
        contextMap.put("formatter", dateTimeFormatter);
        contextMap.put("formatter1", dateTimeFormatterWithTime);

        return contextMap;
    }

    /**
     * Resolves the issue key to its first branch-collection row. If the issue has none, it returns
     * an empty list without running the page query.
     */
    private List<DBBranch> getSortedBranchesForContext(int pageNumber, String issueKey) {
        DBIssueBranches[] allIssueBranches = ao.find(DBIssueBranches.class,
                Query.select().where("ISSUE = ?", issueKey).limit(1));

        if (allIssueBranches.length != 0) {
            int issueBranchesID = allIssueBranches[0].getID();
            return getLimitedBranchesSortedByLatestDate(issueBranchesID, pageNumber);
        }
        return Collections.emptyList();
    }

    private List<DBBranch> getLimitedBranchesSortedByLatestDate(int dbIssueBranchesID, int pageNumber) {
        // Pages are one-based here, so page 1 starts at row 0 and page 3 at row 20.
        int offset = (pageNumber - 1) * LIMIT;
        Query query = Query.select()
                .alias(DBBranch.class, "DB_BRANCH")
                .alias(DBIssueToBranch.class, "DBISSUE_TO_BRANCH")
                .join(DBIssueToBranch.class, "DBISSUE_TO_BRANCH.BRANCHES_ID = DB_BRANCH.ID")
                .where("DBISSUE_TO_BRANCH.GLISSUE_BRANCHES_ID = ?", dbIssueBranchesID)
                .order("LATEST_COMMIT_TIME DESC, DB_BRANCH.ID")
                .offset(offset)
                .limit(LIMIT);
        // Arrays.asList gives a fixed-size list backed by the query's result array.
        return Arrays.asList(ao.find(DBBranch.class, query));
    }

    private Map<BranchDTO, String> getPullMergeRequestUrlsForContext(List<BranchDTO> branches) {
        Map<BranchDTO, String> pullMergeUrls = new HashMap<>();
        // A null list yields an empty map rather than an exception.
        if (branches == null) return pullMergeUrls;

        for (BranchDTO branch : branches) {
            DBRepoData[] repoData = ao.find(DBRepoData.class,
                    Query.select().where("ID = ?", branch.getRepoID()).limit(1));

            // A branch whose repository row is missing gets no entry in the map.
            if (repoData.length > 0) {
                DBRepoData singleRepoData = repoData[0];
                // The stored provider string is mapped to a GitProvider, and the factory picks the
                // provider that builds the URL from the repository URL and branch name.
                GitProvider gitProvider = GitProvider.fromString(singleRepoData.getGitProvider());

                ProviderI provider = providerFactory.getProvider(gitProvider);
                String resultUrl = provider.getPullRequestUrl(branch.getRepoUrl(), branch.getBranchName());

                pullMergeUrls.put(branch, resultUrl);
            }
        }
        return pullMergeUrls;
    }

    /**
     * Divides the branch count by the page size and rounds up: 0 gives 0, 7 gives 1, 10 gives 1,
     * and 25 gives ceil(2.5) = 3. The early branches return the same values ceil would.
     */
    private int getNavPagesNumber(String issueKey) {
        float branchesNumber = new Long(getBranchesNumber(issueKey)).floatValue();
        float quotient = branchesNumber / LIMIT;

        if(quotient == 0){
            return 0;
        }else if(quotient < 1){
            return 1;
        }else if(quotient == 1){
            return 1;
        }

        return new Double(Math.ceil(quotient)).intValue();
    }

    /**
     * Counts the branches linked to the issue through the join table. It uses only the first
     * branch-collection row found and returns 0 when the issue has none.
     */
    public long getBranchesNumber(String issueKey) {
        DBIssueBranches[] dbIssueBranches = ao.find(DBIssueBranches.class,
                Query.select().where("ISSUE = ?", issueKey).limit(1));

        if (dbIssueBranches.length != 0) {
            Query query = Query.select()
                    .alias(DBBranch.class, "DB_BRANCH")
                    .alias(DBIssueToBranch.class, "DBISSUE_TO_BRANCH")
                    .join(DBIssueToBranch.class, "DBISSUE_TO_BRANCH.BRANCHES_ID = DB_BRANCH.ID")
                    .where("DBISSUE_TO_BRANCH.GLISSUE_BRANCHES_ID = ?", dbIssueBranches[0].getID());
            return ao.count(DBBranch.class, query);
        }

        return 0;
    }
}
