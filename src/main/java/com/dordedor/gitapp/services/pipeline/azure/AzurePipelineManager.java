/*
 * Carries out the Azure side of pipeline management by coordinating the pipeline service and the
 * run service. Adding and reindexing first let the pipeline service fetch or store pipeline rows,
 * then pass each returned pipeline, with its repository, to the run service. Deletion walks the
 * repository's stored pipelines and removes each pipeline's runs before the pipeline itself.
 */
package com.dordedor.gitapp.services.pipeline.azure;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.pipelines.azure.DBAzurePipeline;
import com.dordedor.gitapp.models.pipelines.azure.DBAzureRun;
import com.dordedor.gitapp.services.pipeline.PipelineManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

@Named
@Scanned
public class AzurePipelineManager implements PipelineManager {

    private final AzurePipelineService pipelineService;
    private final AzureRunService runService;

    @Inject
    public AzurePipelineManager(AzurePipelineService pipelineService, AzureRunService runService) {
        this.pipelineService = pipelineService;
        this.runService = runService;
    }

    @Override
    public void addPipelinesForRepository(DBRepoData repository) {
        // Only newly saved pipelines come back. The list is empty when the Azure fetch failed, so
        // no runs are requested then.
        List<DBAzurePipeline> pipelines = pipelineService.addPipelinesForRepository(repository);
        for (DBAzurePipeline pipeline : pipelines) {
            runService.addRunsForPipeline(pipeline, repository);
        }
    }

    @Override
    public void reindexPipelinesForRepository(DBRepoData repository) {
        // The list holds both the already stored and the newly added pipelines, so runs are
        // reindexed for every pipeline of the repository.
        List<DBAzurePipeline> pipelines = pipelineService.reindexPipelinesForRepository(repository);
        for (DBAzurePipeline pipeline : pipelines) {
            runService.reindexRunsForPipeline(pipeline, repository);
        }

    }

    @Override
    public void deletePipelinesForRepository(DBRepoData repository) {
        // Looks up rows by the repository's row ID, the value stored in REPOSITORY_ID.
        DBAzurePipeline[] pipelines = pipelineService.getAllPipelinesForRepository(repository.getID());
        for (DBAzurePipeline pipeline : pipelines) {
            // Runs are keyed by the pipeline row's ID. They are deleted before their pipeline row.
            DBAzureRun[] runs = runService.getAllRunsForPipelinesId((long) pipeline.getID());
            for (DBAzureRun run : runs) {
                runService.deleteRun(run);
            }
            pipelineService.deletePipeline(pipeline);
        }
    }
}
