/*
 * Helpers for branch names and for finding which local branch each commit sits on, using JGit
 * against the repository directory recorded on each commit.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.models.transfers.CommitDTO;
import com.dordedor.gitapp.services.SentrySender;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.slf4j.Logger;

public final class BranchUtils {

    /**
     * replace drops every occurrence of refs/heads/, not only the leading one; e.g.
     * refs/heads/main gives main, and main is returned as is.
     */
    public static String getShortBranchName(String branchName) {
        if (branchName.startsWith(Constants.R_HEADS)) {
            return branchName.replace(Constants.R_HEADS, "");
        }
        return branchName;
    }

    /**
     * Adds refs/heads/ only when it is missing, so applying this twice gives the same result.
     */
    public static String getFullBranchName(String branchName) {
        if (!branchName.startsWith(Constants.R_HEADS)) {
            return Constants.R_HEADS + branchName;
        }
        return branchName;
    }

    public static Map<CommitDTO, String> getCommitToBranchMap(List<CommitDTO> commits, Logger log) {
        Map<CommitDTO, String> commitToBranchMap = new HashMap<>();
        for (CommitDTO commit : commits) {
            try (Git git = Git.open(new File(commit.getRepoDirectoryPath()))) {
                ObjectId commitObject = ObjectId.fromString(commit.getShaName());
                // name-rev, limited to refs/heads, names the commit by a branch tip it is
                // reachable from.
                Map<ObjectId, String> objectMap = git.nameRev().addPrefix("refs/heads").add(commitObject).call();

                if (Objects.nonNull(objectMap) && Objects.nonNull(objectMap.get(commitObject))) {
                    // name-rev gives names such as "main~3" or "main^2~1". Cutting at the first "~"
                    // or "^" leaves the branch "main".
                    commitToBranchMap.put(commit, objectMap.get(commitObject).split("[~^]")[0]);
                } else {
                    // A commit that no branch reaches still gets an entry, with a null value.
                    commitToBranchMap.put(commit, null);
                }
            } catch (IOException | GitAPIException e) {
                SentrySender.sendErrors(e);
                log.warn(e.getMessage());
            }
        }
        return commitToBranchMap;
    }

}
