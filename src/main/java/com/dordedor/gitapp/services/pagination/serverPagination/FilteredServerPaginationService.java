/*
 * Builds the template context for one page of stored server rows, filtered by a repository URL
 * substring and a git provider. getContextMapForPage calls getFilteredLimitedServers, which gets a
 * query from buildQueryForFilter, counts every matching row, fetches one page of up to LIMIT rows
 * ordered by ID, and writes the resulting page count into the field navigationPagesNumber. The
 * context map then reads that field. It is instance state shared across calls, which is why the
 * public method is synchronized.
 */
package com.dordedor.gitapp.services.pagination.serverPagination;

import com.dordedor.gitapp.converter.ServerConverter;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.transfers.FilterRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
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

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

@Named
public class FilteredServerPaginationService {

    @JiraImport
    private ActiveObjects ao;
    /**
     * Page size used for the offset and the row limit. The page count is computed with
     * ServerPaginationService's own LIMIT, also 10, so the two must change together.
     */
    private final Integer LIMIT = 10;
    private final DateTimeFormatter dateTimeFormatter;
    /**
     * Written by getFilteredLimitedServers and read right after in getContextMapForPage. It always
     * holds the page count of the most recent query.
     */
    private int navigationPagesNumber = 0;

    private ServerConverter serverConverter;

    @Inject
    public FilteredServerPaginationService(
            ActiveObjects ao,
            @JiraImport DateTimeFormatterFactory dateTimeFormatterFactory,
            ServerConverter serverConverter) {
        this.ao = ao;
        // A single formatter with COMPLETE style is built here and placed under "formatter" in
        // every context map.
        this.dateTimeFormatter = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.COMPLETE).forLoggedInUser();

        this.serverConverter = serverConverter;
    }

    public synchronized Map<String, Object> getContextMapForPage(FilterRequest filterRequest) {
        int pageNumber = filterRequest.getPageNumber();
        // A negative page number returns an empty map with none of the keys below.
        if (pageNumber < 0) {
            return new HashMap<>();
        }

        Map<String, Object> contextMap = new HashMap<>();
        // Must run before "navPagesNumber" is put, because this call is what updates
        // navigationPagesNumber (this method is synchronized, as this one bean serves every request).
        List<DBServer> filteredServers = getFilteredLimitedServers(filterRequest);

        // Stored rows are converted with serverConverter before they reach the template.
        contextMap.put("servers", serverConverter.doForwardList(filteredServers));
        contextMap.put("formatter", dateTimeFormatter);
        contextMap.put("navPagesNumber", navigationPagesNumber);
        contextMap.put("currentPage", pageNumber);

        return contextMap;
    }

    private List<DBServer> getFilteredLimitedServers(FilterRequest filterRequest) {
        long serversSize = 0;
        // Page numbers are 1-based: page 3 gives (3 - 1) * 10 = 20, so rows 21 to 30 are fetched.
        int offset = (filterRequest.getPageNumber() - 1) * LIMIT;
        List<DBServer> filteredServers = Collections.emptyList();

        Query query = buildQueryForFilter(filterRequest);
        if (query != null) {
            // The count runs before offset and limit are added to the query, so it covers every
            // matching row and not just this page.
            serversSize = ao.count(DBServer.class, query);

            // Ordering by ID keeps pages stable, so a row does not appear on two pages between
            // requests.
            filteredServers = Arrays.asList(
                    ao.find(DBServer.class, query.offset(offset).limit(LIMIT).order("ID"))
            );
        }

        // When nothing matches, serversSize stays 0 and the page count becomes 0.
        navigationPagesNumber = getNavPagesNumber(serversSize);

        return filteredServers;
    }

    /**
     * Each map key is an SQL fragment with one "?" placeholder, and its value is the parameter for
     * it. SQLUtils.buildSqlQuery turns the keys into the WHERE text, and the values are passed in
     * the map's own iteration order.
     */
    private Query buildQueryForFilter(FilterRequest filterRequest) {
        Map<String, Object> queryMap = new HashMap<>();
        if (StringUtils.isNotEmpty(filterRequest.getRepoUrl())) {
            boolean isPostgreSQL = SQLUtils.isPostgreSQL();
            // On PostgreSQL, quoting keeps the upper-case column name from being folded to lower
            // case.
            String urlName = isPostgreSQL ? "\"URL_NAME\"" : "URL_NAME";
            // Case-insensitive substring match: a filter of "Hub" becomes "hub" and matches any
            // URL_NAME that contains "hub" anywhere.
            queryMap.put("LOWER("+ urlName+ ") LIKE CONCAT(CONCAT('%', ?), '%') ", filterRequest.getRepoUrl().toLowerCase());
        }
        if (StringUtils.isNotEmpty(filterRequest.getGitProvider())) {
            String provider = filterRequest.getGitProvider().toUpperCase();
            // The display label "Azure DevOps" becomes "AZURE DEVOPS" after upper-casing and is
            // mapped to the enum name AZURE. Any other value is compared upper-cased, as given.
            if (provider.equals("AZURE DEVOPS")) provider = GitProvider.AZURE.name();
            queryMap.put("GIT_PROVIDER = ? ", provider);
        }


        // Without any filter, an unrestricted query is returned (paging limits it later).
        if (queryMap.size() == 0) return Query.select();

        return Query.select()
                .where(SQLUtils.buildSqlQuery(queryMap), queryMap.values().toArray());
    }

    private int getNavPagesNumber(long serversSize) {
        // The count is turned into a float for the shared page-count helper.
        float serversNumber = Long.valueOf(serversSize).floatValue();

        return ServerPaginationService.getNavigationPagesNumber(serversNumber);
    }
}
