/*
 * Lombok value holder for one CI job row, with its stage, name, status and job page URL, built by
 * builder or setters.
 */
package com.dordedor.gitapp.activitystream.pipeline.gitlab;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GitlabJobActivityModel {
    private String stage;
    private String name;
    private String status;
    private String jobUrl;
}
