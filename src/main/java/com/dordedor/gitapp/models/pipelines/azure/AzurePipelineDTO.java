/*
 * Carries one Azure pipeline's id, revision, name and web URL, with Lombok accessors.
 */
package com.dordedor.gitapp.models.pipelines.azure;

import lombok.Data;

@Data
public class AzurePipelineDTO {
    private long pipelineId;
    private long revision;
    private String name;
    private String webUrl;
}
