/*
 * Holds a commit message and URL; Lombok @Data generates accessors and equality.
 */
package com.dordedor.gitapp.models.pipelines.azure;

import lombok.Data;

@Data
public class AzureCommitDTO {
    private String commitMessage;
    private String commitUrl;
}
