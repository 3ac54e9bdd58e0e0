/*
 * ActiveObjects data access for Azure pipeline run rows, with lookups by owning pipeline row, by
 * Azure run ID, or by a query the caller builds.
 */
package com.dordedor.gitapp.services.pipeline.azure;

import com.dordedor.gitapp.models.pipelines.azure.DBAzureRun;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class AzureRunDAO {

    @JiraImport
    private final ActiveObjects ao;

    @Inject
    public AzureRunDAO(ActiveObjects ao) {
        this.ao = ao;
    }


    public DBAzureRun create() {
        return ao.create(DBAzureRun.class);
    }

    public DBAzureRun save(DBAzureRun run) {
        run.save();
        return run;
    }

    public void delete(DBAzureRun run) {
        ao.delete(run);
    }

    /**
     * The id is the pipeline row's ID, stored in AZURE_PIPELINE_ID. Runs come back newest row
     * first, by descending ID.
     */
    public DBAzureRun[] getAllRunsForPipelinesId(Long id) {
        return ao.find(DBAzureRun.class, Query.select()
                .where("AZURE_PIPELINE_ID=?", id)
                .order("ID DESC"));
    }

    /**
     * Runs the caller's query as given, with no filter or order added.
     */
    public DBAzureRun[] getLastUpdatedRuns(Query query) {
        return ao.find(DBAzureRun.class, query);
    }

    /**
     * Returns every run of the pipeline, latest FINISHED_DATE first, so callers take element 0 for
     * the most recent one.
     */
    public DBAzureRun[] getLastUpdatedRunForPipeline(long id) {
        return ao.find(DBAzureRun.class, Query.select()
                .where("AZURE_PIPELINE_ID=?", id)
                .order("FINISHED_DATE DESC"));
    }

    /**
     * The array is empty when no run has this Azure run ID.
     */
    public DBAzureRun[] getRunByRunId(long id) {
        return ao.find(DBAzureRun.class, Query.select()
                .where("RUN_ID=?", id));
    }

}
