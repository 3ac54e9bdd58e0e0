/*
 * Holds one Azure pipeline run as shown in the activity stream: state, result, finish date, links,
 * commit details, derived project URL and name, and a pipeline summary, with Lombok generating
 * builder, accessors and constructors.
 */
package com.dordedor.gitapp.activitystream.pipeline.azure;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AzureRunActivityModel {
    private String state;
    private String result;
    private Date finishedDate;
    private String runName;
    private String runUrl;
    private String refName;
    private String commitMessage;
    private String commitUrl;
    private String projectUrl;
    private String projectName;
    private AzurePipelineActivityModel pipeline;
}
