/*
 * Exposes a JAX-RS GET endpoint that returns one page of the branches table as HTML.
 * BranchesPaginationService builds the Velocity context for the requested page and issue, and
 * RenderService renders it with the branches-table-page template; the controller only forwards the
 * values and keeps no per-request state.
 */
package com.dordedor.gitapp.controllers.branches;

import com.dordedor.gitapp.services.RenderService;
import com.dordedor.gitapp.services.pagination.branchespagination.BranchesPaginationService;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Named
@Path("/branchesTable")
public class BranchPaginationController {

    private RenderService renderService;
    private BranchesPaginationService branchesPaginationService;
    private final String BRANCHES_TABLE_TEMPLATE_PATH = "templates/sidepanels/branches-table-page.vm";

    @Inject
    public BranchPaginationController(RenderService renderService, BranchesPaginationService branchesPaginationService) {
        this.renderService = renderService;
        this.branchesPaginationService = branchesPaginationService;
    }

    @GET
    @Path("/page")
    @Produces(MediaType.TEXT_HTML)
    public final String getBranchesTablePage(@Context HttpServletRequest request,
                                             @QueryParam("issueKey") String issueKey,
                                             @QueryParam("pageNumber") String pageNumber) {

        // The service takes pageNumber first and issueKey second, the reverse of the order of the
        // query parameters above, so swapping them would pass the issue key as the page.
        // pageNumber stays an unparsed string and is null when the parameter is missing.
        Map<String, Object> contextMap = branchesPaginationService.getContextMapForPage(pageNumber, issueKey);

        return renderService.renderPage(BRANCHES_TABLE_TEMPLATE_PATH, contextMap);

    }
}
