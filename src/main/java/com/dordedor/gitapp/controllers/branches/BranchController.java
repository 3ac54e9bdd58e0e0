/*
 * Exposes a JAX-RS GET endpoint that returns an HTML fragment of branches for one issue.
 * BranchesDynamicLoadingService builds the template context from the issue key and page, and
 * RenderService renders that context with the branches-block template. The class holds only its
 * two injected services and a constant template path.
 */
package com.dordedor.gitapp.controllers.branches;

import com.dordedor.gitapp.services.RenderService;
import com.dordedor.gitapp.services.pagination.branchespagination.BranchesDynamicLoadingService;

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
@Path("/branches")
public class BranchController {

    private RenderService renderService;
    private BranchesDynamicLoadingService branchesDynamicLoadingService;

    private static final String BRANCHES_BLOCK_TEMPLATE_PATH = "templates/sidepanels/branches-block.vm";

    @Inject
    public BranchController(RenderService renderService, BranchesDynamicLoadingService branchesDynamicLoadingService) {
        this.renderService = renderService;
        this.branchesDynamicLoadingService = branchesDynamicLoadingService;
    }

    @GET
    @Path("/load-amount")
    @Produces(MediaType.TEXT_HTML)
    public String getBranchesTablePage(@Context HttpServletRequest request, @QueryParam("issueKey") String issueKey, @QueryParam("page") String page) {
        Map<String, Object> contextMap = branchesDynamicLoadingService.getContextMapForPage(issueKey, page);
        return renderService.renderPage(BRANCHES_BLOCK_TEMPLATE_PATH, contextMap);

    }
}
