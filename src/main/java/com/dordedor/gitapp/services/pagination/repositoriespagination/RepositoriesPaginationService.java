package com.dordedor.gitapp.services.pagination.repositoriespagination;

import com.dordedor.gitapp.models.transfers.FilterRequest;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Basically divides all of the repo data into possibly several pages
 */
@Named
public class RepositoriesPaginationService {
    /**
     * This must equal the page size in FilteredRepositoriesPaginationService, or the page count
     * will not match the pages served.
     */
    private static final Integer LIMIT = 10; //Max number of repos per page
    /**
     * Here is the object that is going to show several projects per page
     */
    private FilteredRepositoriesPaginationService filteredRepositoriesPagination;

    @Inject
    public RepositoriesPaginationService(FilteredRepositoriesPaginationService filteredRepositoriesPagination) {
        this.filteredRepositoriesPagination = filteredRepositoriesPagination;
    }

    public Map<String, Object> getContextMapForPage(FilterRequest filterRequest) {
        return filteredRepositoriesPagination.getContextMapForPage(filterRequest);
    }

    /**
     * Get the number of pages(text links). Each page consists of a certain given
     * number of projects
     *
     * @param projectsNumber - the total number of projects
     * @return - The number of pages using which we need to divide the projects on the page
     */
    public static int getNavigationPagesNumber(float projectsNumber) {
        // Examples: 0 gives 0 pages, 5 gives 0.5 and so 1, 10 gives 1, and 25 gives 2.5, rounded
        // up to 3.
        float quotient = projectsNumber / LIMIT;
        if (quotient == 0) {
            return 0; //the navigation should not even be displayed if there are no projects
        }
        if (quotient < 0) { //if projectsNumber is negative
            return 1;
        }
        if (quotient == 1) { //if projectsNumber == LIMIT
            return 1;
        }
        return new Double(Math.ceil(quotient)).intValue();
    }
}
