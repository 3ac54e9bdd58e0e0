/*
 * Wraps a single run id; being a primitive long it defaults to 0.
 */
package com.dordedor.gitapp.models.pipelines.azure;

import lombok.Data;

@Data
public class AzureRunIdDTO {
  private long runId;
}
