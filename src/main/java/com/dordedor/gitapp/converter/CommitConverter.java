/*
 * Turns a DBCommit entity into a CommitDTO, copying the plain fields directly. It builds the
 * nested diff data with the two injected converters. When the commit has a GL diff, its line
 * counts and per-file diffs fill the DTO. When it has none, the DTO gets a null diff, zero counts
 * and an empty file list.
 */
package com.dordedor.gitapp.converter;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitFileDiffs;
import com.dordedor.gitapp.models.transfers.CommitDTO;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

@Scanned
@Named
public class CommitConverter implements DoForwardConverterI<CommitDTO, DBCommit> {


    CommitDiffConverter commitDiffConverter;
    GLCommitDiffConverter glCommitDiffConverter;


  /**
   * Shared zero-length array used when a commit has no GL diff, so Arrays.asList gets an empty
   * list and no null.
   */
  DBCommitFileDiffs[] emptyFileDiffs = new DBCommitFileDiffs[0];

    @Inject
    public CommitConverter(CommitDiffConverter commitDiffConverter, GLCommitDiffConverter glCommitDiffConverter) {
        this.commitDiffConverter = commitDiffConverter;
        this.glCommitDiffConverter = glCommitDiffConverter;
    }

    @Override
    public CommitDTO doForward(DBCommit dbCommit){
        // Worked example: a commit with no GL diff gets GLCommitDiff null, linesAdded,
        // linesDeleted and linesEdited 0, and an empty commitDiffDto. With a diff of 2 file
        // entries, commitDiffDto holds 2 DTOs in array order. The per-file list is built both here
        // and inside the nested GL diff DTO.
        return CommitDTO.builder()
                .ID(dbCommit.getID())
                .commitUrl(dbCommit.getCommitUrl())
                .GLCommitDiff(dbCommit.getGLCommitDiff() == null ? null : glCommitDiffConverter.doForward(dbCommit.getGLCommitDiff()))
                .shortSHAName(dbCommit.getShortSHAName())
                .repoName(dbCommit.getRepoName())
                .shortMessage(dbCommit.getShortMessage())
                .commitTime(dbCommit.getCommitTime())
                .remoteOriginalUrl(dbCommit.getRemoteOriginUrl())
                .shaName(dbCommit.getShaName())
                .repoDirectoryPath(dbCommit.getRepoDirectoryPath())
                .commitAuthorName(dbCommit.getCommitAuthorName())
                .repoId(dbCommit.getRepoId())
                .commitAuthorEmail(dbCommit.getCommitAuthorEmail())
                .linesDeleted(dbCommit.getGLCommitDiff() == null ? 0 : dbCommit.getGLCommitDiff().getLinesDeleted())
                .linesAdded(dbCommit.getGLCommitDiff() == null ? 0 : dbCommit.getGLCommitDiff().getLinesAdded())
                .linesEdited(dbCommit.getGLCommitDiff() == null ? 0 : dbCommit.getGLCommitDiff().getLinesEdited())
                .commitDiffDto(commitDiffConverter.doForwardList(Arrays.asList(dbCommit.getGLCommitDiff() != null ? dbCommit.getGLCommitDiff().getDBCommitFilesDiffs() : emptyFileDiffs)))
                .build();
    }


}
