package com.dordedor.gitapp.services.pagination.repositoriespagination;

import com.dordedor.gitapp.converter.RepositoryConverter;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.transfers.FilterRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.url.urltransformers.CommitUrlTransformerService;
import com.dordedor.gitapp.util.SQLUtils;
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
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

@Named
public class FilteredRepositoriesPaginationService {
    @JiraImport
    private ActiveObjects ao;
    private CommitUrlTransformerService urlTransformerService;
    private RepositoryConverter repositoryConverter;
    private final Integer LIMIT = 10; //Max number of repos per page

    private final DateTimeFormatter dateTimeFormatter;
    /**
     * getFilteredLimitedRepos writes this field and getContextMapForPage reads it right after, so
     * that call order must be kept, and getContextMapForPage is synchronized as this one bean serves
     * every request.
     */
    private int navigationPagesNumber = 0; //Max number of the navigation pages to display

    @Inject
    public FilteredRepositoriesPaginationService(ActiveObjects ao, CommitUrlTransformerService urlTransformerService,
                                                @JiraImport DateTimeFormatterFactory dateTimeFormatterFactory, RepositoryConverter repositoryConverter) {
        this.ao = ao;
        this.urlTransformerService = urlTransformerService;
        dateTimeFormatter = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.COMPLETE).forLoggedInUser();
        this.repositoryConverter = repositoryConverter;
    }

    /**
     * All of pagination logic is about how many pages to divide the total number of repos and what repos to show for the particular page
     *
     * @param filterRequest - based on what page to show
     * @return - the Map of values required to divide all the repos into pages
     */
    public synchronized Map<String, Object> getContextMapForPage(FilterRequest filterRequest) {
        int pageNumber = filterRequest.getPageNumber();
        // Only negative pages are rejected here; page numbers are otherwise treated as 1-based.
        if (pageNumber < 0) {
            return new HashMap<>();
        }
        Map<String, Object> contextMap = new HashMap<>();

        // This must run before navPagesNumber is read below, because it refreshes
        // navigationPagesNumber.
        List<DBRepoData> filteredRepos = getFilteredLimitedRepos(filterRequest);

        contextMap.put("repositories", repositoryConverter.doForwardList(filteredRepos));
        contextMap.put("formatter", dateTimeFormatter); //for displaying date

        contextMap.put("navPagesNumber", navigationPagesNumber);
        contextMap.put("currentPage", pageNumber);
        return contextMap;
    }

    /**
     * Find the repos matching the filter for the requested page and update the navigation pages number
     *
     * @param filterRequest - the filter and the page user is being redirected to
     * @return - the filtered list of repos sorted by last updated activity desc limited by paging number
     */
    private List<DBRepoData> getFilteredLimitedRepos(FilterRequest filterRequest) {
        long reposSize = 0;
        // Page 2 gives offset (2 - 1) * 10 = 10.
        int offset = (filterRequest.getPageNumber() - 1) * LIMIT;
        List<DBRepoData> filteredRepos = Collections.emptyList();
        Query query = buildQueryForFilter(filterRequest);
        if (query != null) {
            // This counts before offset and limit are added to the query, so the total covers
            // every match and not just one page.
            reposSize = ao.count(DBRepoData.class, query);
            filteredRepos = Arrays.asList(ao.find(DBRepoData.class,
                    query.offset(offset).limit(LIMIT).order("LAST_UPDATED_TIME DESC, ID")));
        }
        navigationPagesNumber = getNavPagesNumber(reposSize);

        // These URL changes are made on the entities before conversion, so the page shows the
        // adjusted form.
        filteredRepos = filteredRepos.stream()
                .peek(repo -> {
                    if (GitProvider.fromString(repo.getGitProvider()).equals(GitProvider.BEANSTALK)) {
                        repo.setUrlName(repo.getUrlName().replaceFirst("\\.git\\.", "."));
                    }
                    if (GitProvider.fromString(repo.getGitProvider()).equals(GitProvider.AZURE)) {
                        repo.setUrlName(urlTransformerService.makeAzureUrlUsable(repo.getUrlName()));
                    }
                }).collect(Collectors.toList());
        return filteredRepos;
    }

    private Query buildQueryForFilter(FilterRequest filterRequest) {
        Map<String, Object> queryMap = new HashMap<>();
        // A server id overrides every other filter, which are then ignored.
        if (Objects.nonNull(filterRequest.getServerId())) {
            queryMap.put("SERVER_ID = ?", filterRequest.getServerId());
        } else {
            if (StringUtils.isNotEmpty(filterRequest.getRepoUrl())) {
                boolean isPostgreSQL = SQLUtils.isPostgreSQL();
                // PostgreSQL needs the upper-case column name quoted inside LOWER(), otherwise the
                // unquoted name would be folded to lower case.
                String urlName = isPostgreSQL ? "\"URL_NAME\"" : "URL_NAME";
                // This is a case-insensitive substring match: "Hub" matches "github.com/team/app".
                queryMap.put("LOWER(" + urlName + ") LIKE CONCAT(CONCAT('%', ?), '%') " , filterRequest.getRepoUrl().toLowerCase());
            }
        
            if (StringUtils.isNotEmpty(filterRequest.getGitProvider())) {
                String provider = filterRequest.getGitProvider().toUpperCase();
                // The UI label "Azure DevOps" is mapped to the enum name stored in GIT_PROVIDER.
                if (provider.equals("AZURE DEVOPS")) {
                    provider = GitProvider.AZURE.name();
                }
                queryMap.put("GIT_PROVIDER = ? ", provider);
            }
            if (StringUtils.isNotEmpty(filterRequest.getStartDate())) {
                // Both date bounds are exclusive, and the input must be in the COMPLETE style of
                // the logged-in user's formatter.
                queryMap.put("LAST_UPDATED_TIME > ? ", dateTimeFormatter.parse(filterRequest.getStartDate()));
            }
            if (StringUtils.isNotEmpty(filterRequest.getEndDate())) {
                queryMap.put("LAST_UPDATED_TIME < ? ", dateTimeFormatter.parse(filterRequest.getEndDate()));
            }
        }

        // With no filter set, every repository matches.
        if (queryMap.size() == 0) {
            return Query.select();
        }
        // The values go in the order of queryMap.values(), so the clause built from the keys must
        // follow the same map iteration order.
        return Query.select().where(SQLUtils.buildSqlQuery(queryMap), queryMap.values().toArray());
    }

    /**
     * Get the number of pages(text links). Each page consists of a certain given
     * number of repos
     *
     * @return - The number of pages using which we need to divide the repos on the page
     */
    private int getNavPagesNumber(long reposSize) {
        // This delegates so both repository services share one page rounding rule.
        float reposNumber = Long.valueOf(reposSize).floatValue();
        return RepositoriesPaginationService.getNavigationPagesNumber(reposNumber);
    }
}
