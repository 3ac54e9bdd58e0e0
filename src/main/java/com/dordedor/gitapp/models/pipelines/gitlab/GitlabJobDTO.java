/*
 * Carries one GitLab job as read: id, status, stage, name, ref, created, started and finished
 * times, duration, web and commit links, commit title, and access token and secret key fields.
 */
package com.dordedor.gitapp.models.pipelines.gitlab;

import java.util.Date;

import lombok.Data;

@Data
public class GitlabJobDTO {
    private long jobId;
    private String status;
    private String stage;
    private String name;
    private String ref;
    private Date createdAt;
    private Date startedAt;
    private Date finishedAt;
    private double duration;
    private String webUrl;
    private String commitTitle;
    private String commitUrl;
    private String accessToken;
    private String secretKey;
}
