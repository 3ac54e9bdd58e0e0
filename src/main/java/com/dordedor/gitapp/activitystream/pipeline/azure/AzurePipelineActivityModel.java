/*
 * Plain holder for a pipeline's name and URL; Lombok generates accessors, equals, hashCode,
 * toString, both constructors and a builder.
 */
package com.dordedor.gitapp.activitystream.pipeline.azure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AzurePipelineActivityModel {
    private String pipelineName;

    private String pipelineUrl;
}
