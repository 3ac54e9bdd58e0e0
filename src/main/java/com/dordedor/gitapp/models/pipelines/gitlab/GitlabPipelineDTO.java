/*
 * Carries one GitLab pipeline's id, project id, commit SHA, ref, status, creation and update
 * times, web URL, and access token and secret key fields, with Lombok accessors.
 */
package com.dordedor.gitapp.models.pipelines.gitlab;

import java.util.Date;

import lombok.Data;

@Data
public class GitlabPipelineDTO {
    private long pipelineId;
    private long projectId;
    private String sha;
    private String ref;
    private String status;
    private Date createdAt;
    private Date updatedAt;
    private String webUrl;
    private String accessToken;
    private String secretKey;
}
