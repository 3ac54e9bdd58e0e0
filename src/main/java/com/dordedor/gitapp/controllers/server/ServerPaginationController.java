/*
 * Serves a REST endpoint that turns a JSON filter request into one rendered HTML page of the
 * servers table. The pagination service builds the template context from the request. The render
 * service then fills the server-management Velocity template with that context, and the result is
 * returned as text/html.
 */
package com.dordedor.gitapp.controllers.server;

import com.dordedor.gitapp.models.transfers.FilterRequest;
import com.dordedor.gitapp.services.RenderService;
import com.dordedor.gitapp.services.pagination.serverPagination.ServerPaginationService;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Named
@Path("/serversTable")
public class ServerPaginationController {

    private RenderService renderService;
    private ServerPaginationService serverPaginationService;

    private final String SERVER_TABLE_TEMPLATE_PATH = "templates/repo-manage-page/server-manage-pagination.vm";

    @Inject
    public ServerPaginationController(final RenderService renderService, final ServerPaginationService serverPaginationService ){
        this.renderService = renderService;
        this.serverPaginationService = serverPaginationService;
    }

    @POST
    @Path("/page")
    @Produces({"text/html"})
    @Consumes({"application/json"})
    public final String getServersTablePage(final FilterRequest filterRequest){


        // The context map goes to the template unchanged, with no version flag, unlike the
        // repositories table.
        final Map<String,Object> contextMap = this.serverPaginationService.getContextMapForPage(filterRequest);

        return this.renderService.renderPage(SERVER_TABLE_TEMPLATE_PATH,contextMap);
    }

}
