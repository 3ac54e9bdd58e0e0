/*
 * Stores DBGitlabPipeline rows through ActiveObjects, with lookups by primary key, by repository
 * id, by GitLab pipeline id and by a caller-built Query, plus create, save and delete.
 */
package com.dordedor.gitapp.services.pipeline.gitlab;

import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabPipeline;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class GitlabPipelineDAO {
    @JiraImport
    private final ActiveObjects ao;

    @Inject
    public GitlabPipelineDAO(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Looks up by the entity's primary key, not by the GitLab pipeline id.
     */
    public DBGitlabPipeline getGitlabPipeline(int id) {
        return ao.get(DBGitlabPipeline.class, id);
    }

    public DBGitlabPipeline create() {
        return ao.create(DBGitlabPipeline.class);
    }

    public DBGitlabPipeline save(DBGitlabPipeline pipeline) {
        pipeline.save();
        return pipeline;
    }

    public DBGitlabPipeline[] getAllPipelinesForRepositoriesId(int id) {
        return ao.find(DBGitlabPipeline.class, Query.select().where("REPOSITORY_ID = ?", id));
    }

    /**
     * Sorting by UPDATED_AT descending with a limit of 1 gives at most one element, and an empty
     * array when the repository has no pipelines.
     */
    public DBGitlabPipeline[] getLastUpdatedPipelineForRepositoriesId(int id) {
        return ao.find(DBGitlabPipeline.class, Query.select().where("REPOSITORY_ID = ?", id).order("UPDATED_AT DESC").limit(1));
    }

    public DBGitlabPipeline[] findByPipelinesId(long id) {
        return ao.find(DBGitlabPipeline.class, Query.select().where("PIPELINE_ID=?", id));
    }

    /**
     * The caller's query is used as given. No ordering or limit is added here.
     */
    public DBGitlabPipeline[] getLastUpdatedPipelines(Query query) {
        return ao.find(DBGitlabPipeline.class, query);
    }

    public void deletePipeline(DBGitlabPipeline pipeline) {
        ao.delete(pipeline);
    }
}
