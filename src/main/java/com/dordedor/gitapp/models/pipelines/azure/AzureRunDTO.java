/*
 * Flat run record with the same fields as DBAzureRun minus the pipeline link; Lombok @Data
 * generates accessors, equals/hashCode and toString.
 */
package com.dordedor.gitapp.models.pipelines.azure;

import java.util.Date;

import lombok.Data;

@Data
public class AzureRunDTO {
    /**
     * Primitive long, so an unset run id reads as 0, not null.
     */
    private long runId;
    private String state;
    private String result;
    private Date createdDate;
    private Date finishedDate;
    private String name;
    private String webUrl;
    private String projectId;
    private String refName;
    private String commitId;
    private String commitMessage;
    private String commitUrl;
}
