/*
 * Serves a REST endpoint that renders one HTML page of the repositories table. The JSON filter
 * request goes to the pagination service, which builds the template context. The controller may
 * add a version flag to that context, then passes it with the Velocity template path to the render
 * service.
 */
package com.dordedor.gitapp.controllers.repositories;

import com.dordedor.gitapp.models.transfers.FilterRequest;
import com.dordedor.gitapp.services.RenderService;
import com.dordedor.gitapp.services.pagination.repositoriespagination.RepositoriesPaginationService;
import com.dordedor.gitapp.util.JiraVersionUtil;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Named
@Path("/repositoriesTable")
public class RepositoryPaginationController {

    private RenderService renderService;
    private RepositoriesPaginationService repositoriesPaginationService;

    private final String REPOSITORIES_TABLE_TEMPLATE_PATH = "templates/repo-manage-page/repo-manage-pagination.vm";

    @Inject
    public RepositoryPaginationController(final RenderService renderService, final RepositoriesPaginationService repositoriesPaginationService){

        this.renderService = renderService;
        this.repositoriesPaginationService = repositoriesPaginationService;

    }

    @POST
    @Path("/page")
    @Produces({"text/html"})
    @Consumes({"application/json"})
    public final String getRepositoriesTablePage(final FilterRequest filterRequest){

        // The map must accept new entries, because the version check below may add a key to it.
        final Map<String,Object> contextMap =
                this.repositoriesPaginationService.getContextMapForPage(filterRequest);

        // Any version not greater than 7.9.0, including 7.9.0 itself, sets oldIcons so the
        // template can choose the older icon set.
        if (!JiraVersionUtil.isVersionGreaterThan("7.9.0"))
            contextMap.put("oldIcons", true);

        return this.renderService.renderPage(REPOSITORIES_TABLE_TEMPLATE_PATH,contextMap);
    }
}
