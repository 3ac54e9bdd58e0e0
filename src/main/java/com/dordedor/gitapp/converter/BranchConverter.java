/*
 * Copies a DBBranch entity's repository and branch fields into a new BranchDTO built through its
 * builder.
 */
package com.dordedor.gitapp.converter;

import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.transfers.BranchDTO;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import javax.inject.Named;

@Scanned
@Named
public class BranchConverter implements DoForwardConverterI<BranchDTO, DBBranch> {

    @Override
    public BranchDTO doForward(DBBranch dbBranch) {
        // Reads each getter once, so dbBranch must not be null. The merged-to-master flag and the
        // latest commit time carry over unchanged.
        return BranchDTO.builder()
                .repoID(dbBranch.getRepoID())
                .repoUrl(dbBranch.getRepoUrl())
                .branchName(dbBranch.getBranchName())
                .repoName(dbBranch.getRepoName())
                .branchUrl(dbBranch.getBranchUrl())
                .isMergedToMaster(dbBranch.getIsMergedToMaster())
                .latestCommitTime(dbBranch.getLatestCommitTime())
                .build();
    }
}
