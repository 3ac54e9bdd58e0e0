/*
 * Stores DBGitlabJob rows through ActiveObjects: creating, saving, finding them by GitLab job id
 * or by owning pipeline, and deleting them.
 */
package com.dordedor.gitapp.services.pipeline.gitlab;

import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabJob;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Named
public class GitlabJobDAO {
    @JiraImport
    private final ActiveObjects ao;

    @Inject
    public GitlabJobDAO(ActiveObjects ao) {
        this.ao = ao;
    }

    public DBGitlabJob create() {
        return ao.create(DBGitlabJob.class);
    }

    public DBGitlabJob save(DBGitlabJob job) {
        job.save();
        return job;
    }

    /**
     * Returns an empty array when no row has this job id. Callers take the first element.
     */
    public DBGitlabJob[] findByJobsId(long id) {
        return ao.find(DBGitlabJob.class, Query.select().where("JOB_ID=?", id));
    }

    public DBGitlabJob[] getJobsByPipelinesId(long id) {
        // Rows come back with the highest primary key first.
        return ao.find(DBGitlabJob.class, Query.select().where("GITLAB_PIPELINE_ID=?", id).order("ID DESC"));
    }

    public void deleteJob(DBGitlabJob job) {
        ao.delete(job);
    }
}
