/*
 * Copies one DBCommitFileDiffs entity's file name, change type and line counts into a new
 * CommitDiffDto.
 */
package com.dordedor.gitapp.converter;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommitFileDiffs;
import com.dordedor.gitapp.models.transfers.CommitDiffDto;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import javax.inject.Named;

@Scanned
@Named
public class CommitDiffConverter implements DoForwardConverterI<CommitDiffDto, DBCommitFileDiffs> {


    @Override
    public CommitDiffDto doForward(DBCommitFileDiffs dbCommitFileDiffs) {
        // The singular lineEdited getter feeds the singular builder field, while the added and
        // deleted counts use plural names.
        return CommitDiffDto.builder()
                .changedFileName(dbCommitFileDiffs.getChangedFileName())
                .changeType(dbCommitFileDiffs.getChangeType())
                .lineEdited(dbCommitFileDiffs.getLineEdited())
                .linesDeleted(dbCommitFileDiffs.getLinesDeleted())
                .linesAdded(dbCommitFileDiffs.getLinesAdded())
                .build();
    }

}
