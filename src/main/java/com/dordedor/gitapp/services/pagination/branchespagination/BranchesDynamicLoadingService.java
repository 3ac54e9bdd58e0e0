/*
 * Builds the model for load-more paging of an issue's branches, where the page arrives as a
 * zero-based number in string form. getContextMapForPage turns the issue key into its
 * branch-collection id and fetches up to ten branches for that page, newest commit first. It
 * converts them to DTOs and adds each repository's default branch. It also adds a flag telling the
 * caller whether this page is the final one. No state is kept between calls: each call queries the
 * database again for the collection id and the total count.
 */
package com.dordedor.gitapp.services.pagination.branchespagination;

import com.dordedor.gitapp.converter.BranchConverter;
import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueBranches;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueToBranch;
import com.dordedor.gitapp.models.transfers.BranchDTO;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class BranchesDynamicLoadingService {

    @JiraImport
    private final ActiveObjects ao;
    private RepositoryService repositoryService;
    private BranchConverter branchConverter;

    @Inject
    public BranchesDynamicLoadingService(ActiveObjects ao, RepositoryService repositoryService,
                                         BranchConverter branchConverter) {
        this.ao = ao;
        this.repositoryService = repositoryService;
        this.branchConverter = branchConverter;
    }

    private final Logger log = LoggerFactory.getLogger(BranchesDynamicLoadingService.class);
    /**
     * The offset in getBranches and the page count in getBranchesPagesNumber share this page size,
     * so changing it shifts both together.
     */
    private final Integer AMOUNT_OF_BRANCHES_TO_LOAD = 10;

    public Map<String, Object> getContextMapForPage(String issueKey, String page) {
        Map<String, Object> contextMap = new HashMap<>();

        List<BranchDTO> branches = branchConverter.doForwardList(getBranches(issueKey, page));
        contextMap.put("branches", branches);
        contextMap.put("repositories", repositoryService.defaultBranchByRepoID(branches));
        contextMap.put("lastLoadedPage", page);

        boolean isLastPage = isLastPage(issueKey, page);
        contextMap.put("isLastPage", isLastPage);

        return contextMap;
    }

    /**
     * Page strings are zero-based: with 25 branches totalPages is 3, so index 2 returns true. An
     * unparseable page becomes -1, giving thisPage 0, which matches only when the issue has no
     * branches and totalPages is 0.
     */
    private boolean isLastPage(String issueKey, String page){
        int issueBranchesID = getIssueBranchesID(issueKey);
        int totalPages = getBranchesPagesNumber(issueBranchesID);
        int thisPageIndex = parseNumberToInt(page);

        int thisPage = thisPageIndex + 1;

        return thisPage == totalPages;
    }

    private List<DBBranch> getBranches(String issueKey, String pageAsString){
        long dbIssueBranchesID = getIssueBranchesID(issueKey);

        int page = parseNumberToInt(pageAsString);
        int totalPages = getBranchesPagesNumber(dbIssueBranchesID);

        // Indices above totalPages skip the query and return an empty list. An index equal to
        // totalPages still queries, and its offset lands past the last row.
        return (page <= totalPages) ? getBranches(dbIssueBranchesID, page) : Collections.EMPTY_LIST;
    }

    private List<DBBranch> getBranches(long dbIssueBranchesID, int page){
        // A zero-based index times the page size gives the first row, so index 2 starts at row 20.
        int offset = page * AMOUNT_OF_BRANCHES_TO_LOAD;
        // Newest commit first, then by id. Every page must use the same order, or branches can repeat
        // or be skipped between pages.
        Query query = Query.select()
                .alias(DBBranch.class, "DB_BRANCH")
                .alias(DBIssueToBranch.class, "DBISSUE_TO_BRANCH")
                .join(DBIssueToBranch.class, "DBISSUE_TO_BRANCH.BRANCHES_ID = DB_BRANCH.ID")
                .where("DBISSUE_TO_BRANCH.GLISSUE_BRANCHES_ID = ?", dbIssueBranchesID)
                .order("LATEST_COMMIT_TIME DESC, DB_BRANCH.ID")
                .offset(offset)
                .limit(AMOUNT_OF_BRANCHES_TO_LOAD);

        return Arrays.stream(ao.find(DBBranch.class, query)).collect(Collectors.toList());
    }

    private int getIssueBranchesID(String issueKey) {
        DBIssueBranches[] allIssueBranches = ao.find(DBIssueBranches.class,
                Query.select().where("ISSUE = ?", issueKey).limit(1));

        if(allIssueBranches.length != 0){
            return allIssueBranches[0].getID();
        }
        // Callers pass -1 on unchanged when no collection row exists, so the later count and page
        // queries filter on -1.
        return -1;
    }

    private int getBranchesPagesNumber(long dbIssueBranchesID) {

        Query query = Query.select()
                .alias(DBBranch.class, "DB_BRANCH")
                .alias(DBIssueToBranch.class, "DBISSUE_TO_BRANCH")
                .join(DBIssueToBranch.class, "DBISSUE_TO_BRANCH.BRANCHES_ID = DB_BRANCH.ID")
                .where("DBISSUE_TO_BRANCH.GLISSUE_BRANCHES_ID = ?", dbIssueBranchesID);
        // Counts the issue's branches through the join table and rounds up. For example, 25
        // branches at 10 per page give ceil(2.5) = 3 pages, and 0 branches give 0.
        return new Double(Math.ceil(((double)ao.count(DBBranch.class, query)) / AMOUNT_OF_BRANCHES_TO_LOAD)).intValue();
    }

    /**
     * Parse failures are sent to Sentry and logged, then returned as -1 instead of being thrown,
     * so callers must handle a negative index.
     */
    private int parseNumberToInt(String numberAsString)
    {
        try {
            return Integer.parseInt(numberAsString);
        } catch (NumberFormatException e) {
            SentrySender.sendErrors(e);
            log.error("Fail to parse number" + e.getLocalizedMessage());
            return -1;
        }
    }

}
