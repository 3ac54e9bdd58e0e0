/*
 * Lombok data holder pairing deleted, added and edited line counts with a list of per-item diff
 * records.
 */
package com.dordedor.gitapp.models.transfers;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GLCommitDiffDTO {
    int linesDeleted;
    int linesAdded;
    int linesEdited;
    /**
     * Builder or no-arg construction leaves this null unless set explicitly.
     */
    List<CommitDiffDto> commitFileDiffDTO;

}
