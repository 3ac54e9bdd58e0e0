/*
 * Per-provider operations that add, reindex and delete the stored pipelines of one repository
 * record.
 */
package com.dordedor.gitapp.services.pipeline;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;

public interface PipelineManager {
    void addPipelinesForRepository(DBRepoData repository);
    void reindexPipelinesForRepository(DBRepoData repository);
    void deletePipelinesForRepository(DBRepoData repository);
}
