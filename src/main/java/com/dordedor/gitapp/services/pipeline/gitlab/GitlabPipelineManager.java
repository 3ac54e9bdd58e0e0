/*
 * Keeps stored GitLab pipelines and their jobs in step for one repository, delegating pipeline
 * rows to GitlabPipelineService and job rows to GitlabJobService. Adding and reindexing handle
 * pipelines before their jobs, while deleting removes each pipeline's jobs before the pipeline
 * itself.
 */
package com.dordedor.gitapp.services.pipeline.gitlab;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabJob;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabPipeline;
import com.dordedor.gitapp.services.pipeline.PipelineManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
@Named
public class GitlabPipelineManager implements PipelineManager {

    private GitlabPipelineService pipelineService;
    private GitlabJobService jobService;

    private static final Logger log = LoggerFactory.getLogger(GitlabPipelineManager.class);

    @Inject
    public GitlabPipelineManager(GitlabPipelineService pipelineService,
                                 GitlabJobService jobService) {
        this.pipelineService = pipelineService;
        this.jobService = jobService;
    }

    /**
     * Jobs are added for every pipeline stored under the repository id, read back after the fetch,
     * so pipelines kept by earlier calls get their jobs requested again too.
     */
    @Override
    public void addPipelinesForRepository(DBRepoData repository) {
        pipelineService.addPipelinesForRepository(repository);

        DBGitlabPipeline[] pipelines = pipelineService.getAllPipelinesForRepo(repository.getID());

        for (DBGitlabPipeline pipeline : pipelines) {
            jobService.addJobsForPipeline(pipeline);
        }
    }

    @Override
    public void reindexPipelinesForRepository(DBRepoData repository) {
        List<DBGitlabPipeline> updatedPipelines = pipelineService.reindexPipelinesForRepository(repository);

        // The service returns an empty list both when nothing changed and when the fetch or parse
        // failed, so no jobs are reindexed in either case.
        if (updatedPipelines.isEmpty()) {
            log.warn("Pipelines didn't update for repository: " + repository.getUrlName());
            return;
        }

        for (DBGitlabPipeline pipeline : updatedPipelines) {
            jobService.reindexJobsForPipeline(pipeline);
        }
    }

    @Override
    public void deletePipelinesForRepository(DBRepoData repository) {
        DBGitlabPipeline[] pipelines = pipelineService.getAllPipelinesForRepo(repository.getID());

        for (DBGitlabPipeline pipeline : pipelines) {
            DBGitlabJob[] jobs = jobService.getJobsByPipelinesId(pipeline.getID());

            // Jobs, found by the pipeline's database id, are deleted before the pipeline so none
            // outlives it.
            for (DBGitlabJob job : jobs) {
                jobService.deleteJob(job);
            }

            pipelineService.deletePipeline(pipeline);
        }
    }
}
