/*
 * Turns a DBCommitDiff entity into a GLCommitDiffDTO. It copies the three line totals and passes
 * each per-file diff entry through the injected CommitDiffConverter.
 */
package com.dordedor.gitapp.converter;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommitDiff;
import com.dordedor.gitapp.models.transfers.GLCommitDiffDTO;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.Arrays;

import javax.inject.Named;

@Scanned
@Named
public class GLCommitDiffConverter implements DoForwardConverterI<GLCommitDiffDTO, DBCommitDiff> {

    CommitDiffConverter commitDiffConverter;

    public GLCommitDiffConverter(CommitDiffConverter commitDiffConverter) {
        this.commitDiffConverter = commitDiffConverter;
    }

    @Override
    public GLCommitDiffDTO doForward(DBCommitDiff dbCommitDiff) {
        // Arrays.asList needs the per-file diff array to be non-null. File DTOs keep the array's
        // order.
        return GLCommitDiffDTO.builder()
                .commitFileDiffDTO(this.commitDiffConverter.doForwardList(Arrays.asList(dbCommitDiff.getDBCommitFilesDiffs())))
                .linesEdited(dbCommitDiff.getLinesEdited())
                .linesDeleted(dbCommitDiff.getLinesDeleted())
                .linesAdded(dbCommitDiff.getLinesAdded())
                .build();
    }
}
