/*
 * Lombok holder for one pipeline entry: the project, commit SHA and ref it ran on, its status and
 * last update time, the pipeline, project and commit links, the commit title, and a list of
 * GitlabJobActivityModel rows for its jobs.
 */
package com.dordedor.gitapp.activitystream.pipeline.gitlab;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GitlabPipelineActivityModel {
    private String projectName;
    private String sha;
    private String ref;
    private String status;
    private Date updatedAt;
    private String pipelineUrl;
    private String projectUrl;
    private String commitTitle;
    private String commitUrl;
    private List<GitlabJobActivityModel> jobs;
}
