/*
 * Turns an activity stream request into a query for Azure pipeline runs and converts the matching
 * runs into activity models. Each run is paired with its pipeline, loaded by ID, and with a
 * project URL and name cut from its commit URL.
 */
package com.dordedor.gitapp.activitystream.pipeline.azure;

import com.dordedor.gitapp.models.pipelines.azure.DBAzurePipeline;
import com.dordedor.gitapp.models.pipelines.azure.DBAzureRun;
import com.dordedor.gitapp.services.pipeline.azure.AzurePipelineService;
import com.dordedor.gitapp.services.pipeline.azure.AzureRunService;
import com.dordedor.gitapp.util.SQLUtils;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StandardStreamsFilterOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class AzurePipelinesFilter {
    private AzurePipelineService pipelineService;
    private AzureRunService runService;

    @Inject
    public AzurePipelinesFilter(AzurePipelineService pipelineService, AzureRunService runService) {
        this.pipelineService = pipelineService;
        this.runService = runService;
    }

    /**
     * Builds the query, fetches runs through the run service, and maps them in the order the
     * service returns.
     */
    public List<AzureRunActivityModel> getFilteredRuns(ActivityRequest activityRequest) {
        Query query = buildQueryForFilter(activityRequest);
        DBAzureRun[] runs = runService.getLastUpdatedRuns(query);
        return transformRunsToRunActivityModels(runs);
    }

    /**
     * Issue keys take precedence: project keys from the "key" filter are used only when no issue
     * key is given, and with neither the query has no where clause.
     */
    private Query buildQueryForFilter(ActivityRequest activityRequest) {
        Set<String> allowedIssueKeys = Filters.getIsValues(activityRequest.getStandardFilters()
                .get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));
        Set<String> allowedProjectKeys = Filters.getIsValues(activityRequest.getStandardFilters().get("key"));

        Query query = Query.select();

        if (!allowedIssueKeys.isEmpty()) {
            query.where(SQLUtils.buildWhereQueryForAzureRuns(allowedIssueKeys));
        } else if (!allowedProjectKeys.isEmpty()) {
            query.where(SQLUtils.buildWhereQueryForAzureRuns(allowedProjectKeys));
        }

        // Newest finished runs come first, so the limit keeps the most recent ones.
        query.order("FINISHED_DATE DESC")
                .limit(activityRequest.getMaxResults());

        return query;
    }

    private List<AzureRunActivityModel> transformRunsToRunActivityModels(DBAzureRun[] runs) {
        List<AzureRunActivityModel> activityModelList = new ArrayList<>();

        // Pipelines are looked up once per run, so runs sharing a pipeline load it again each
        // time.
        for (DBAzureRun run : runs) {
            AzurePipelineActivityModel pipeline = getPipelineActivityByRun(run);
            activityModelList.add(getAzureRunActivityModel(run, pipeline));
        }
        return activityModelList;
    }

    private AzureRunActivityModel getAzureRunActivityModel(DBAzureRun run, AzurePipelineActivityModel pipeline) {
        String projectUrl = getProjectUrl(run.getCommitUrl());
        // The name is derived only when a project URL was found, since getProjectName cannot split
        // a null.
        String projectName = projectUrl == null ? null : getProjectName(projectUrl);

        return AzureRunActivityModel.builder()
                .state(run.getState())
                .result(run.getResult())
                .finishedDate(run.getFinishedDate())
                .runName(run.getName())
                .runUrl(run.getWebUrl())
                .refName(run.getRefName())
                .commitMessage(run.getCommitMessage())
                .commitUrl(run.getCommitUrl())
                .projectUrl(projectUrl)
                .projectName(projectName)
                .pipeline(pipeline)
                .build();
    }

    /**
     * Each run must carry a linked pipeline, whose ID selects the record to load.
     */
    private AzurePipelineActivityModel getPipelineActivityByRun(DBAzureRun run) {
        DBAzurePipeline pipeline = pipelineService.getPipelineById(run.getAzurePipeline().getID());
        return transformPipelineToPipelineActivityModel(pipeline);
    }

    private AzurePipelineActivityModel transformPipelineToPipelineActivityModel(DBAzurePipeline pipeline) {
        return AzurePipelineActivityModel.builder()
                .pipelineName(pipeline.getName())
                .pipelineUrl(pipeline.getWebUrl())
                .build();
    }

    private String getProjectUrl(String url) {
        // Keeps everything before the first "/_git/", so "host/org/proj/_git/repo/commit/c1" gives
        // "host/org/proj"; null or a URL without that segment gives null.
        return url == null || !url.contains("/_git/") ? null : url.substring(0, url.indexOf("/_git/"));
    }

    private String getProjectName(String url) {
        // Splitting on runs of slashes drops trailing empty parts, so both "host/org/proj" and
        // "host/org/proj/" give "proj".
        String[] urlParts = url.split("/+");
        return urlParts[urlParts.length - 1];
    }
}
