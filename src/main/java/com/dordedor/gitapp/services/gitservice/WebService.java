/*
 * Fills the template context for an issue's commits tab. It finds the issue's commit link record,
 * refreshes the stored commit differences, reloads the record and converts its commits to DTOs
 * sorted newest first. Azure commit links are rewritten, then commits, counts, changed files,
 * avatars, branch mapping and branch links are added to the map. When there are no commits, only
 * empty lists are added. In both cases the relative date formatter and the base URL are added.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.converter.CommitConverter;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.dordedor.gitapp.models.transfers.CommitDTO;
import com.dordedor.gitapp.services.url.urltransformers.CommitUrlTransformerService;
import com.dordedor.gitapp.util.BranchUtils;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;

@Named
@Scanned
public class WebService {

    @JiraImport
    private ActiveObjects ao;
    private final DateTimeFormatter relativeDateTimeFormatter;

    private CommitDiffService commitDiffService;
    private CommitAuthorService commitAuthorService;
    private BranchesService branchesService;
    private CommitService commitService;
    private CommitUrlTransformerService urlTransformerService;
    private CommitConverter commitConverter;

    @Inject
    public WebService(ActiveObjects ao,
                      @JiraImport DateTimeFormatterFactory dateTimeFormatterFactory,
                      CommitDiffService commitDiffService,
                      CommitAuthorService commitAuthorService,
                      BranchesService branchesService,
                      CommitService commitService,
                      CommitUrlTransformerService urlTransformerService,
                      CommitConverter commitConverter) {
        this.ao = ao;
        // Built once when the service is constructed, with the relative style, and shared by every
        // context map it fills.
        this.relativeDateTimeFormatter = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.RELATIVE).forLoggedInUser();
        this.commitDiffService = commitDiffService;
        this.commitAuthorService = commitAuthorService;
        this.branchesService = branchesService;
        this.commitService = commitService;
        this.urlTransformerService = urlTransformerService;
        this.commitConverter = commitConverter;
    }


    public Map createContextMapForCommitsTabByIssue(Map contextMap, Issue issue, Logger log) {

        // The issue's toString value is the lookup key, and at most one link record is read.
        DBIssueCommits[] issueCommits = ao.find(DBIssueCommits.class,
                Query.select().where("ISSUE = ?", issue.toString())
                        .limit(1));

        // A missing record and a record without commits both fall through to the empty branch.
        if (issueCommits.length != 0 && issueCommits[0].getCommits().length != 0) {
            List<DBCommit> commits = Lists.newArrayList(issueCommits[0].getCommits());
            commitDiffService.getAndSaveCommitDifferences(commits);
            // reload so the saved differences are picked up
            issueCommits = ao.find(DBIssueCommits.class, Query.select()
                    .where("ISSUE = ?", issue.toString())
                    .limit(1));

            List<CommitDTO> commitDtos = commitConverter.doForwardList(Lists.newArrayList(issueCommits[0].getCommits()));

            // Built before sorting and keyed by an Integer id, so the order of the DTOs does not
            // affect it.
            Map<Integer, String> idToAvatarMap = commitAuthorService.getCommitsIdToAvatarUrlMap(commitDtos);
            // Descending by commit time, so the newest commit is listed first.
            commitDtos.sort(Comparator.comparing(CommitDTO::getCommitTime).reversed());

            // peek mutates the DTOs in place, and only commits whose commit URL contains "azure"
            // have both URLs rewritten.
            commitDtos = commitDtos.stream().peek(commit -> {
                if (commit.getCommitUrl().contains("azure")) {
                    commit.setRemoteOriginalUrl(urlTransformerService.makeAzureUrlUsable(commit.getRemoteOriginalUrl()));
                    commit.setCommitUrl(urlTransformerService.makeAzureUrlUsable(commit.getCommitUrl()));
                }
            }).collect(Collectors.toList());

            contextMap.put("commits", commitDtos);
            // Counts the commits loaded before the reload, not the converted DTO list.
            contextMap.put("commitsLength", commits.size());
            contextMap.put("filesLengthMap", commitService.changedFilesInEachCommit(commitDtos));
            contextMap.put("idToAvatarMap", idToAvatarMap);

            Map<CommitDTO, String> commitToBranchMap = BranchUtils.getCommitToBranchMap(commitDtos, log);
            contextMap.put("commitToBranchMap", commitToBranchMap);
            contextMap.put("branchesLink", branchesService.getBranchLinks(commitDtos));

        } else {
            contextMap.put("commits", Collections.emptyList());
            // Only this branch sets "commitDiffs", and keys such as "commitToBranchMap" are absent
            // here.
            contextMap.put("commitDiffs", Collections.emptyList());
        }
        // Added for both branches, so the template always has a formatter and a base URL.
        contextMap.put("formatter", relativeDateTimeFormatter);
        contextMap.put("baseUrl", UrlUtil.getBaseUrl());

        return contextMap;
    }
}
