/*
 * Turns an Activity Streams request into a database query over stored commits that are linked to
 * issues. It then keeps only commits whose issue still exists and whose project the logged-in user
 * may browse, and maps each one to a GitActivityModel. buildQueryForFilter turns the user,
 * issue-key, project-key and date filters into SQL conditions, held as map keys whose values
 * supply the bound parameters. getFilteredCommits adds newest-first ordering and the request's
 * result limit. Because the limit is applied in SQL before the issue and permission checks, fewer
 * than maxResults entries can come back.
 */
package com.dordedor.gitapp.activitystream;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.dordedor.gitapp.util.SQLUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StandardStreamsFilterOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class GitCommitsFilter {

    @JiraImport
    private ActiveObjects activeObjects;

    @JiraImport
    private IssueManager issueManager;

    @JiraImport
    private ProjectManager projectManager;

    @JiraImport
    private PermissionManager permissionManager;

    /**
     * All four collaborators are assigned only here, by injection, and are not changed afterwards.
     */
    @Inject
    public GitCommitsFilter(ActiveObjects activeObjects, IssueManager issueManager, ProjectManager projectManager, PermissionManager permissionManager) {
        this.activeObjects = activeObjects;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
    }

    public List<GitActivityModel> getFilteredCommits(ActivityRequest activityRequest) {
        Query query = buildQueryForFilter(activityRequest);
        // Ordering and limit are added to the filtered query here, so the limit counts rows before
        // the Java-side filters; for example, maxResults 10 with 3 of those commits on deleted
        // issues returns 7 entries.
        List<DBCommit> dbCommits = Arrays.asList(this.activeObjects.find(DBCommit.class, query.order("COMMIT_TIME DESC").limit(activityRequest.getMaxResults())));

        // Drops commits whose stored issue id no longer resolves to an issue, which also lets
        // buildGitActivityModel read the issue without a null check.
        return dbCommits.stream()
                .filter(commit -> Objects.nonNull(this.issueManager.getIssueObject(commit.getGitlabIssueCommits().getIssue())))
                .filter(this::filterByProjectPermission)
                .map(this::buildGitActivityModel)
                .collect(Collectors.toList());
    }

    /**
     * Checks BROWSE_PROJECTS for the logged-in user against the project whose key was stored on
     * the commit's issue link, resolved by its current key.
     */
    private boolean filterByProjectPermission(DBCommit commit) {
        Project project = this.projectManager.getProjectByCurrentKey(commit.getGitlabIssueCommits().getProjectKey());
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        return this.permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, currentUser);
    }

    private GitActivityModel buildGitActivityModel(DBCommit dbCommit) {
        // Looked up a second time; the filter in getFilteredCommits has already ensured this is
        // non-null.
        MutableIssue issue = this.issueManager.getIssueObject(dbCommit.getGitlabIssueCommits().getIssue());

        return GitActivityModel.builder()
                .authorEmail(dbCommit.getCommitAuthorEmail())
                .authorName(dbCommit.getCommitAuthorName())
                .commitDate(dbCommit.getCommitAuthorDate())
                .commitUrl(dbCommit.getCommitUrl())
                .remoteOriginUrl(dbCommit.getRemoteOriginUrl())
                .repoName(dbCommit.getRepoName())
                .shaName(dbCommit.getShaName())
                .shortMessage(dbCommit.getShortMessage())
                .issueKey(issue.getKey())
                .issueSummary(issue.getSummary())
                .build();
    }

    /**
     * Each condition string is a map key, and its value is either one parameter or a collection
     * that supplies one parameter per placeholder in that condition.
     */
    private Query buildQueryForFilter(ActivityRequest activityRequest) {
        Set<String> allowedUsers = Filters.getIsValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey()));
        Set<String> rejectedUsers = Filters.getNotValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey()));

        Set<String> allowedIssueKeys = Filters.getIsValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));
        Set<String> rejectedIssueKeys = Filters.getNotValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));

        // Project filtering reads the filter option named "key", not a StandardStreamsFilterOption
        // constant.
        Set<String> allowedProjectKeys = Filters.getIsValues(activityRequest.getStandardFilters().get("key"));
        Set<String> rejectedProjectKeys = Filters.getNotValues(activityRequest.getStandardFilters().get("key"));

        Option<Date> minDate = Filters.getMinDate(activityRequest);
        Option<Date> maxDate = Filters.getMaxDate(activityRequest);

        Map<String, Object> queryMap = new HashMap<>();

        // Commits store only author emails, so usernames are first turned into emails; if none
        // resolve, "1 = 0" matches nothing, so asking for unknown users gives an empty stream
        // instead of an unfiltered one.
        if (!allowedUsers.isEmpty()) {
            Set<String> emailsByUsernames = getEmailsByUsernames(allowedUsers);
            queryMap.put(emailsByUsernames.isEmpty() ? "1 = 0 " : "COMMIT_AUTHOR_EMAIL IN (" + SQLUtils.buildPlaceholderCommaList(emailsByUsernames) + ") ", emailsByUsernames);
        }
        if (!rejectedUsers.isEmpty()) {
            // If no rejected username resolves, "1 = 1" excludes nothing; its empty set adds no
            // parameters.
            Set<String> emailsByUsernames = getEmailsByUsernames(rejectedUsers);
            queryMap.put(emailsByUsernames.isEmpty() ? "1 = 1 " : "COMMIT_AUTHOR_EMAIL NOT IN (" + SQLUtils.buildPlaceholderCommaList(emailsByUsernames) + ") ", emailsByUsernames);
        }
        if (!allowedIssueKeys.isEmpty()) {
            queryMap.put("DB_ISSUE.ISSUE IN (" + SQLUtils.buildPlaceholderCommaList(allowedIssueKeys) + ") ", allowedIssueKeys);
        }
        if (!rejectedIssueKeys.isEmpty()) {
            queryMap.put("DB_ISSUE.ISSUE NOT IN (" + SQLUtils.buildPlaceholderCommaList(rejectedIssueKeys) + ") ", rejectedIssueKeys);
        }
        if (!allowedProjectKeys.isEmpty()) {
            queryMap.put("DB_ISSUE.PROJECT_KEY IN (" + SQLUtils.buildPlaceholderCommaList(allowedProjectKeys) + ") ", allowedProjectKeys);
        }
        if (!rejectedProjectKeys.isEmpty()) {
            queryMap.put("DB_ISSUE.PROJECT_KEY NOT IN (" + SQLUtils.buildPlaceholderCommaList(rejectedProjectKeys) + ") ", rejectedProjectKeys);
        }
        if (minDate.isDefined()) {
            queryMap.put("COMMIT_TIME >= ? ", minDate.get());
        }
        if (maxDate.isDefined()) {
            queryMap.put("COMMIT_TIME <= ? ", maxDate.get());
        }

        Query query = Query.select();
        List<Object> params = new ArrayList<>();

        // Parameters follow queryMap.values() order, with collections expanded element by element,
        // so this order must match the order in which SQLUtils.buildSqlQuery joins the map's keys
        // and their placeholders.
        for (Object value : queryMap.values()) {
            if (value instanceof Collection) {
                params.addAll((Collection) value);
            } else {
                params.add(value);
            }
        }

        // The DB_ISSUE alias and join to DBIssueCommits are added only when an issue or project
        // condition refers to DB_ISSUE columns; user and date conditions use commit columns alone.
        if (!allowedIssueKeys.isEmpty() || !rejectedIssueKeys.isEmpty() || !allowedProjectKeys.isEmpty() || !rejectedProjectKeys.isEmpty()) {
            query = Query.select().
                    alias(DBIssueCommits.class, "DB_ISSUE")
                    .join(DBIssueCommits.class, "GITLAB_ISSUE_COMMITS_ID = DB_ISSUE.ID");
        }

        // With no conditions at all, the plain select is returned and every commit is a candidate.
        return queryMap.isEmpty() ? query : query.where(SQLUtils.buildSqlQuery(queryMap), params.toArray());
    }

    /**
     * Usernames that match no user are skipped, and users sharing an email collapse into one
     * entry, so the result can be smaller than the input or empty.
     */
    private Set<String> getEmailsByUsernames(Set<String> usernames) {
        Set<String> emails = new HashSet<>();
        for (String username : usernames) {
            ApplicationUser user = UserUtils.getUser(username);
            if (Objects.nonNull(user)) {
                emails.add(user.getEmailAddress());
            }
        }
        return emails;
    }
}
