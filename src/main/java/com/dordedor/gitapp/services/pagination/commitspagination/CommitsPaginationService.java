package com.dordedor.gitapp.services.pagination.commitspagination;

import com.dordedor.gitapp.converter.CommitConverter;
import com.dordedor.gitapp.converter.CommitDiffConverter;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.transfers.CommitDTO;
import com.dordedor.gitapp.models.transfers.CommitDiffDto;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitservice.CommitAuthorService;
import com.dordedor.gitapp.services.gitservice.CommitDiffService;
import com.dordedor.gitapp.services.gitservice.CommitService;
import com.dordedor.gitapp.util.BranchUtils;
import com.dordedor.gitapp.util.PluralsUtil;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.ArrayList;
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

/**
 * The service class helps to get all the information for displaying one page of commits,
 * and also for navigation
 */
@Named
public class CommitsPaginationService {
    @JiraImport
    private ActiveObjects ao;
    private final DateTimeFormatter dateTimeFormatter;
    private final DateTimeFormatter dateTimeWithTimeFormatter;
    private final CommitService commitService;
    private final CommitAuthorService commitAuthorService;
    private final CommitDiffService commitDiffService;
    private CommitConverter commitConverter;
    private CommitDiffConverter commitFileDiffConverter;
    private final Logger log = LoggerFactory.getLogger(CommitsPaginationService.class);

    private final Integer LIMIT = 10; //Max number of commits per page

    @Inject
    public CommitsPaginationService(ActiveObjects ao, @JiraImport DateTimeFormatterFactory dateTimeFormatterFactory,
                                    CommitService commitService, CommitAuthorService commitAuthorService,
                                    CommitDiffService commitDiffService, CommitConverter commitConverter,
                                    CommitDiffConverter commitFileDiffConverter) {
        this.ao = ao;
        this.dateTimeFormatter = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.RELATIVE_WITHOUT_TIME).forLoggedInUser();
        this.dateTimeWithTimeFormatter = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.RELATIVE_ALWAYS_WITH_TIME).forLoggedInUser();
        this.commitService = commitService;
        this.commitAuthorService = commitAuthorService;
        this.commitDiffService = commitDiffService;
        this.commitConverter = commitConverter;
        this.commitFileDiffConverter = commitFileDiffConverter;
    }

    /**
     * All of commit tab pagination logic is about how many pages of commits to display and which
     * commits to show for the particular page
     *
     * @param pageNumber - based on what page to show
     * @return - the Map of values required to divide connected commits of the particular issue into pages
     */
    public Map<String, Object> getContextMapForPage(String pageNumber, String issueKey) {
        // A null, empty or non-numeric page number ends here with an empty map rather than null,
        // after the error is sent to Sentry.
        int pageNum;
        try {
            pageNum = Integer.parseInt(pageNumber);
        } catch (NumberFormatException e) {
            SentrySender.sendErrors(e);
            log.warn("Wrong commits page format");
            return new HashMap<>();
        }

        Map<String, Object> contextMap = new HashMap<>();

        // The diffs are computed and saved for exactly the commits shown on this page, so the
        // query has to match the one used for the DTOs.
        List<DBCommit> sortedCommitsForContext = getSortedCommitsForContext(pageNum, issueKey);
        commitDiffService.getAndSaveCommitDifferences(sortedCommitsForContext);

        // This re-queries instead of reusing the list above, so the DTOs are built from the rows
        // as they stand after the diffs were saved.
        List<CommitDTO> sortedCommitsDtoForContext = commitConverter.doForwardList(getSortedCommitsForContext(pageNum, issueKey));
        contextMap.put("commits", sortedCommitsDtoForContext);
        contextMap.put("numberFilesChangedOfCommits", getNumberFilesChangedOfCommits(sortedCommitsDtoForContext));
        contextMap.put("pluralsForNumberOfFiles", getPluralsForNumberOfFiles(sortedCommitsDtoForContext));
        contextMap.put("fileOfCommitUrlsMap", getFileOfCommitUrls(sortedCommitsDtoForContext));
        // Every per-commit map here is keyed by the DTOs from this one list, so the template must
        // look them up with these same objects.
        Map<CommitDTO, String> commitToBranchMap = BranchUtils.getCommitToBranchMap(sortedCommitsDtoForContext, log);
        contextMap.put("commitToBranchMap", commitToBranchMap);
        Map<Integer, String> idToAvatarMap = commitAuthorService.getCommitsIdToAvatarUrlMap(sortedCommitsDtoForContext);
        contextMap.put("idToAvatarMap", idToAvatarMap);
        contextMap.put("navPagesNumber", getNavPagesNumber(issueKey));
        contextMap.put("currentPage", pageNum);
        // The template reads these under the names "formatter" (date only) and "formatter1" (date
        // with time).
        contextMap.put("formatter", dateTimeFormatter); //for displaying date
        contextMap.put("formatter1", dateTimeWithTimeFormatter); //for displaying date with time
        contextMap.put("baseUrl", UrlUtil.getBaseUrl());
        return contextMap;
    }

    /**
     * Find the commits which were made in the most recent days within a page (higher number = older commits)
     *
     * @param pageNumber - the number of the page to show to know which commits to display
     * @return - the list of connected and sorted commits
     */
    private List<DBCommit> getSortedCommitsForContext(int pageNumber, String issueKey) {
        // Only the first issue-to-commits mapping for the key is used; getCommitsNumber picks the
        // same one, so the page contents and the page count agree.
        DBIssueCommits[] allIssueCommits = ao.find(DBIssueCommits.class,
                Query.select().where("ISSUE = ?",
                        issueKey).limit(1));

        if (allIssueCommits.length != 0) { //if the number of issue2commits mapping is not 0
            int issueCommitsID = allIssueCommits[0].getID();
            return getLimitedCommitsSortedByLatestDate(issueCommitsID, pageNumber);
        }
        return Collections.emptyList();
    }

    /**
     * Limit the commits chosen based on their dbIssueCommitsID, and sort them by latest commit date
     *
     * @param dbIssueCommitsID - the ID of issue2commits mapping based on which we find commits limited by pagination
     * @param pageNumber       - the page number which is taken into consideration when commits are limited
     * @return - the commits which are found based on DBIssueCommitsID and pagination limits
     */
    private List<DBCommit> getLimitedCommitsSortedByLatestDate(int dbIssueCommitsID, int pageNumber) {
        // Pages are 1-based: page 3 gives offset (3 - 1) * 10 = 20, i.e. rows 21 to 30.
        Integer offset = (pageNumber - 1) * LIMIT;
        Query query = Query.select().where("GITLAB_ISSUE_COMMITS_ID = ?",
                dbIssueCommitsID).offset(offset).limit(LIMIT).order("COMMIT_TIME DESC, ID");
        return new ArrayList<>(Arrays.asList(ao.find(DBCommit.class, query)));
    }

    /**
     * Get the number of pages(text links). Each page consists of a certain given
     * number of commits
     *
     * @param issueKey - the key of the issue whose connected commits to work with
     * @return - The number of pages using which we need to divide the commits on the page
     */
    private int getNavPagesNumber(String issueKey) {
        // Examples: 0 commits gives 0 pages, 7 gives 0.7 and so 1, 10 gives 1, and 25 gives 2.5,
        // rounded up to 3.
        float commitsNumber = new Long(getCommitsNumber(issueKey)).floatValue();
        float quotient = commitsNumber / LIMIT;
        if (quotient == 0) {
            return 0; //the navigation should not even be displayed if there are no commits
        }
        if (quotient < 1) { //if commitsNumber < LIMIT
            return 1; //meaning that all the commits fit into one page
        }
        if (quotient == 1) { //if commitsNumber == LIMIT
            return 1;
        }
        return new Double(Math.ceil(quotient)).intValue();
    }

    /**
     * Get number of commits connected to an issue
     *
     * @param issueKey - the key of the issue whose connected commits are counted
     * @return - the number of commits connected to the issue, or 0 if it has no issue2commits mapping
     */
    public long getCommitsNumber(String issueKey) {
        // This filters the same way as the page query, so the count covers every commit that
        // paging can reach.
        DBIssueCommits[] dbIssueCommits = ao.find(DBIssueCommits.class,
                Query.select().where("ISSUE = ?",
                        issueKey).limit(1));

        if (dbIssueCommits.length != 0) { //if the number of issue2commits mapping is not 0
            int issueCommitsID = dbIssueCommits[0].getID();
            return ao.count(DBCommit.class,
                    Query.select().where("GITLAB_ISSUE_COMMITS_ID = ?",
                            issueCommitsID)); //number of the connected commits to the issue should be based on the mapping id
        }
        return 0;
    }

    /**
     * Get the value for html #of files changed for commit
     *
     * @param commits - the list to cycle over and get the commits=its number of files changed
     * @return - the num of files changed for each commit for the ones on the page
     */
    private Map<CommitDTO, Integer> getNumberFilesChangedOfCommits(List<CommitDTO> commits) {
        Map<CommitDTO, Integer> map = new HashMap<>();
        // An empty list skips the service call entirely and yields an empty map.
        if (commits != null && commits.size() > 0) {
            List<Integer> numberOfFilesChangedInCommits = commitService.getNumberOfFilesChangedInCommits(commits);
            // This relies on the returned list being index-aligned with the input; equal DTOs
            // collapse into one entry.
            for (int i = 0; i < commits.size(); i++) {
                map.put(commits.get(i), numberOfFilesChangedInCommits.get(i));
            }
        }
        return map;
    }

    /**
     * Get the plural form to use for the number of files changed in each commit
     *
     * @param commits - the list of scoped commits to cycle over and get info for each
     * @return - the plural form for the number of files changed in each particular commit
     */
    private Map<CommitDTO, Integer> getPluralsForNumberOfFiles(List<CommitDTO> commits) {
        Map<CommitDTO, Integer> map = new HashMap<>();
        for (CommitDTO commit : commits) {
            // This stores the plural form index from PluralsUtil, not the file count itself.
            Integer num = PluralsUtil.plurals(commitService.getNumberOfFilesChangedInCommit(commit).longValue());
            map.put(commit, num);
        }
        return map;
    }

    /**
     * Get commits and find the (URL/link)es of files changed in those commits
     *
     * @param commits - scoped to page number on commits which could be found for a given issue
     * @return - {changedFile(commit sha+filename): URL link to file in that commit}
     */
    private Map<String, String> getFileOfCommitUrls(List<CommitDTO> commits) {
        Map<String, String> resultMap = new HashMap<>();
        for (CommitDTO commit : commits) {
            DBRepoData[] repo = ao.find(DBRepoData.class,
                    Query.select().where("ID = ?",
                            commit.getRepoId()).limit(1));
            // A commit with no repository row or no diff contributes no entries, so the template
            // gets no URL for its files.
            if (repo.length != 0 && commit.getGLCommitDiff() != null) {
                for (CommitDiffDto commitFileDiff : commit.getGLCommitDiff().getCommitFileDiffDTO()) {
                    String url = commitService.getUrlOfFileInCommit(repo[0].getGitProvider(), commit.getCommitUrl(),
                            commitFileDiff.getChangedFileName());
                    // The key is the sha and the file name joined with no separator, e.g. "abc123"
                    // + "src/A.java" becomes "abc123src/A.java"; the template must build it the
                    // same way.
                    String key = commit.getShaName() + commitFileDiff.getChangedFileName();
                    resultMap.put(key, url);
                }
            }
        }
        return resultMap;
    }
}
