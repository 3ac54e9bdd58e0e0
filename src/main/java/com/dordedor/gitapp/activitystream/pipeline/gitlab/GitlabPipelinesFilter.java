/*
 * Builds the pipeline models shown in the activity stream. getFilteredPipelines turns the
 * request's filters into an Active Objects query, fetches the matching pipelines newest first up
 * to the request's maximum, then loads each pipeline's jobs and packs both into
 * GitlabPipelineActivityModel objects. Project URL and name are not stored but derived from the
 * pipeline's web URL. One job lookup is made per pipeline returned, on top of the pipeline query.
 */
package com.dordedor.gitapp.activitystream.pipeline.gitlab;

import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabJob;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabPipeline;
import com.dordedor.gitapp.services.pipeline.gitlab.GitlabJobService;
import com.dordedor.gitapp.services.pipeline.gitlab.GitlabPipelineService;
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
public class GitlabPipelinesFilter {
    private GitlabPipelineService pipelineService;
    private GitlabJobService jobService;

    @Inject
    public GitlabPipelinesFilter(GitlabPipelineService pipelineService, GitlabJobService jobService) {
        this.pipelineService = pipelineService;
        this.jobService = jobService;
    }

    /**
     * Returns models in the query's order, newest update first, and an empty list when nothing
     * matches.
     */
    public List<GitlabPipelineActivityModel> getFilteredPipelines(ActivityRequest activityRequest) {
        Query query = buildQueryForFilter(activityRequest);
        DBGitlabPipeline[] pipelines = pipelineService.getLastUpdatedPipelines(query);

        return transformPipelinesToPipelineActivityModels(pipelines);
    }

    private Query buildQueryForFilter(ActivityRequest activityRequest) {
        // Issue keys come from the standard ISSUE_KEY filter, taking only the values given with
        // the "is" operator.
        Set<String> allowedIssueKeys = Filters.getIsValues(activityRequest.getStandardFilters()
                .get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));

        // Project keys come from the filter named "key", again only its "is" values; the same
        // SQLUtils builder handles both key kinds.
        Set<String> allowedProjectKeys = Filters.getIsValues(activityRequest.getStandardFilters()
                .get("key"));

        Query query = Query.select();

        // Issue keys take precedence over project keys; without either, only pipelines with a commit title are shown
        if (!allowedIssueKeys.isEmpty()) {
            query.where(SQLUtils.buildWhereQueryForGitlabPipelines(allowedIssueKeys));
        } else if (!allowedProjectKeys.isEmpty()) {
            query.where(SQLUtils.buildWhereQueryForGitlabPipelines(allowedProjectKeys));
        } else {
            query.where("COMMIT_TITLE IS NOT NULL");
        }

        // Sorting before the limit makes the cap keep the most recently updated pipelines; e.g. a
        // maximum of 10 returns the 10 latest matches.
        query.order("UPDATED_AT DESC")
                .limit(activityRequest.getMaxResults());

        return query;
    }

    private List<GitlabPipelineActivityModel> transformPipelinesToPipelineActivityModels(DBGitlabPipeline[] pipelines) {
        List<GitlabPipelineActivityModel> activityModelList = new ArrayList<>();

        // Keeps the query's order; each pipeline costs one extra job query, so 10 pipelines mean
        // 11 queries in all.
        for (DBGitlabPipeline pipeline : pipelines) {
            List<GitlabJobActivityModel> jobs = getJobActivityModelsFromPipeline(pipeline);
            activityModelList.add(getGitlabPipelineActivityModel(pipeline, jobs));
        }

        return activityModelList;
    }

    private List<GitlabJobActivityModel> getJobActivityModelsFromPipeline(DBGitlabPipeline pipeline) {
        // Jobs are matched by the pipeline's database ID and kept in the order the service returns
        // them.
        DBGitlabJob[] jobs = jobService.getJobsByPipelinesId(pipeline.getID());
        List<GitlabJobActivityModel> jobActivityModels = new ArrayList<>();

        for (DBGitlabJob job : jobs) {
            GitlabJobActivityModel jobActivityModel = transformJobToJobActivityModel(job);
            jobActivityModels.add(jobActivityModel);
        }

        return jobActivityModels;
    }

    private GitlabJobActivityModel transformJobToJobActivityModel(DBGitlabJob job) {
        return GitlabJobActivityModel.builder()
                .stage(job.getStage())
                .name(job.getName())
                .status(job.getStatus())
                .jobUrl(job.getWebUrl())
                .build();
    }

    private GitlabPipelineActivityModel getGitlabPipelineActivityModel(DBGitlabPipeline pipeline, List<GitlabJobActivityModel> jobs) {
        // The project name is taken from the derived project URL, so both depend on the pipeline
        // URL containing "/-/".
        String projectUrl = getProjectUrl(pipeline.getWebUrl());
        String projectName = getProjectName(projectUrl);

        return GitlabPipelineActivityModel.builder()
                .projectName(projectName)
                .sha(pipeline.getSha())
                .ref(pipeline.getRef())
                .status(pipeline.getStatus())
                .updatedAt(pipeline.getUpdatedAt())
                .pipelineUrl(pipeline.getWebUrl())
                .projectUrl(projectUrl)
                .commitTitle(pipeline.getCommitTitle())
                .commitUrl(pipeline.getCommitUrl())
                .jobs(jobs)
                .build();
    }

    // The project URL is the part of the pipeline URL before "/-/"
    private String getProjectUrl(String url) {
        // For ".../group/app/-/pipelines/7" this gives ".../group/app"; a URL without "/-/" makes
        // indexOf return -1 and substring throws.
        return url.substring(0, url.indexOf("/-/"));
    }

    private String getProjectName(String url) {
        // Splitting on runs of slashes and taking the last part turns ".../group/app" into "app";
        // a trailing slash changes nothing, since split drops trailing empty strings.
        String[] urlParts = url.split("/+");
        return urlParts[urlParts.length-1];
    }
}
