/*
 * ActiveObjects data access for Azure pipeline rows. It creates, saves and deletes them and finds
 * them by row ID, by owning repository ID or by the Azure pipeline ID.
 */
package com.dordedor.gitapp.services.pipeline.azure;

import com.dordedor.gitapp.models.pipelines.azure.DBAzurePipeline;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class AzurePipelineDAO {

    @JiraImport
    private final ActiveObjects ao;

    @Inject
    public AzurePipelineDAO(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * ao.create inserts the row at once. The fields set afterwards are written only when save is
     * called.
     */
    public DBAzurePipeline create() {
        return ao.create(DBAzurePipeline.class);
    }

    public DBAzurePipeline save(DBAzurePipeline pipeline) {
        pipeline.save();
        return pipeline;
    }

    public void delete(DBAzurePipeline pipeline) {
        ao.delete(pipeline);
    }

    /**
     * The id is the repository row's ID, stored in REPOSITORY_ID. The array is empty when the
     * repository has no pipelines.
     */
    public DBAzurePipeline[] getAllPipelinesForRepository(int id) {
        return ao.find(DBAzurePipeline.class, Query.select()
                .where("REPOSITORY_ID = ?", id)
        );
    }

    public DBAzurePipeline getPipelineById(int id) {
        return ao.get(DBAzurePipeline.class, id);
    }

    /**
     * Returns an array, empty when no row has this Azure pipeline ID. Callers test its length to
     * decide whether to insert.
     */
    public DBAzurePipeline[] getPipelineByPipelineId(long id) {
        return ao.find(DBAzurePipeline.class, Query.select()
                .where("PIPELINE_ID = ?", id)
        );
    }

}
