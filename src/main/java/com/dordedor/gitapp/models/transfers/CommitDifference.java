/*
 * Pairs a changed file's name with its difference text; Lombok supplies the builder, accessors and
 * both constructors.
 */
package com.dordedor.gitapp.models.transfers;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommitDifference {
    private String fileName;
    private String difference;
}
