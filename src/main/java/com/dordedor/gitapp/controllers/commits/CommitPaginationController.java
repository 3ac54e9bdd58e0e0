/*
 * Exposes a JAX-RS GET endpoint that returns one page of the commits table as HTML.
 * CommitsPaginationService builds the Velocity context for the requested page and issue, and
 * RenderService renders it with the commits-table-page template; the controller only forwards the
 * values and keeps no per-request state.
 */
package com.dordedor.gitapp.controllers.commits;

import com.dordedor.gitapp.services.RenderService;
import com.dordedor.gitapp.services.pagination.commitspagination.CommitsPaginationService;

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
@Path("/commitsTable")
public class CommitPaginationController {
    private RenderService renderService;
    private CommitsPaginationService commitsPaginationService;
    private final String COMMITS_TABLE_TEMPLATE_PATH = "templates/sidepanels/commits-table-page.vm";

    @Inject
    public CommitPaginationController(RenderService renderService, CommitsPaginationService commitsPaginationService) {
        this.renderService = renderService;
        this.commitsPaginationService = commitsPaginationService;
    }

    @GET
    @Path("/page")
    @Produces(MediaType.TEXT_HTML)
    public final String getCommitsTablePage(@Context HttpServletRequest request,
                                            @QueryParam("issueKey") String issueKey,
                                            @QueryParam("pageNumber") String pageNumber) {

        // The service takes pageNumber first and issueKey second, the reverse of the order of the
        // query parameters above, so swapping them would pass the issue key as the page. Both
        // values are unparsed strings and are null when their parameter is missing.
        Map<String, Object> contextMap = commitsPaginationService.getContextMapForPage(pageNumber, issueKey);

        return renderService.renderPage(COMMITS_TABLE_TEMPLATE_PATH, contextMap);

    }
}
