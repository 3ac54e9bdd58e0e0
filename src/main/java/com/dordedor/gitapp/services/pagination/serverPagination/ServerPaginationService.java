/*
 * Hands page-context requests on to FilteredServerPaginationService and holds the static
 * page-count calculation that service uses.
 */
package com.dordedor.gitapp.services.pagination.serverPagination;

import com.dordedor.gitapp.models.transfers.FilterRequest;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ServerPaginationService {
    private static final Integer LIMIT = 10;
    private FilteredServerPaginationService filteredServerPagination;

    @Inject
    public ServerPaginationService(FilteredServerPaginationService filteredServerPagination) {
        this.filteredServerPagination = filteredServerPagination;
    }

    public Map<String, Object> getContextMapForPage(FilterRequest filterRequest) {
        return filteredServerPagination.getContextMapForPage(filterRequest);
    }

    /**
     * Rounds the page count up, for example: 25 servers gives 2.5 and then 3 pages, 10 gives 1, 0
     * gives 0, and any negative input gives 1.
     */
    public static int getNavigationPagesNumber(float serversNumber) {
        float quotient = serversNumber / LIMIT;
        if (quotient == 0)
            return 0;
        if (quotient < 0)
            return 1;
        if (quotient == 1)
            return 1;
        return new Double(Math.ceil(quotient)).intValue();
    }
}
