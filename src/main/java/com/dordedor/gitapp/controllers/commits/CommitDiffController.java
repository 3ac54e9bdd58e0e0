/*
 * Provides two JAX-RS GET endpoints that return JSON about a single commit given by its SHA. Both
 * ask CommitService for the commit's repository, repository URL and full message, and they differ
 * only in the diff. One fetches the diff of a single named file as a string, while the other
 * fetches a list of CommitDifference objects for the whole commit. The first returns a map for the
 * JAX-RS JSON provider to serialize, and the second serializes its map itself with Jackson and
 * returns the text.
 */
package com.dordedor.gitapp.controllers.commits;

import com.dordedor.gitapp.models.transfers.CommitDifference;
import com.dordedor.gitapp.services.gitservice.CommitService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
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
@Path("/commitdiff")
public class CommitDiffController {

    private CommitService commitService;

    @Inject
    public CommitDiffController(CommitService commitService) {
        this.commitService = commitService;
    }

    @GET
    @Path("/getpopupcontent")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> getCommitDifference(@Context HttpServletRequest request,
                                                   @QueryParam("commitSha") String commitSha,
                                                   @QueryParam("fileName") String fileName) {
        // Four separate CommitService calls each receive the same SHA, and their results go into
        // the map as returned; HashMap accepts null values, so a null result appears as a null
        // field.
        Map<String, String> map = new HashMap<>();

        String repoOfCommit = commitService.getRepoOfCommit(commitSha);

        String repoUrlOfCommit = commitService.getRepoUrlOfCommit(commitSha);

        String fullCommitMessage = commitService.getFullCommitMessage(commitSha);

        // This overload takes the file name, so the diff covers just that file; getAllDiffs calls
        // the one-argument form instead.
        String diff = commitService.getDifference(commitSha, fileName);

        map.put("repoOfCommit", repoOfCommit);
        map.put("repoUrlOfCommit", repoUrlOfCommit);
        map.put("fullCommitMessage", fullCommitMessage);
        map.put("diff", diff);

        return map;

    }

    @GET
    @Path("/getAllDiffs")
    @Produces(MediaType.APPLICATION_JSON)
    public String getAllDiffs(@Context HttpServletRequest request,
                              @QueryParam("commitSha") String commitSha) throws JsonProcessingException {
        // The map is typed Object because it mixes strings with the list of CommitDifference
        // objects.
        Map<String, Object> map = new HashMap<>();

        String repoOfCommit = commitService.getRepoOfCommit(commitSha);

        String repoUrlOfCommit = commitService.getRepoUrlOfCommit(commitSha);

        String fullCommitMessage = commitService.getFullCommitMessage(commitSha);

        List<CommitDifference> diff = commitService.getDifference(commitSha);

        map.put("repoOfCommit", repoOfCommit);
        map.put("repoUrlOfCommit", repoUrlOfCommit);
        map.put("fullCommitMessage", fullCommitMessage);
        map.put("diff", diff);

        // A new ObjectMapper serializes the map, including the CommitDifference list, on each
        // call. A JsonProcessingException propagates out of the method rather than yielding a
        // partial body.
        return new ObjectMapper().writeValueAsString(map);

    }
}
