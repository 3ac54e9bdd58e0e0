/*
 * Computes line-change statistics for stored commits that have no diff record yet. Each commit's
 * repository is opened from its directory on disk, and the commit is diffed against its first
 * parent. Each edit in each changed file is classified as added, deleted or edited lines. One
 * file-diff entity is created per changed file while the scan runs. After that, a commit-diff
 * entity holding the totals is saved, and each file diff is linked to it and saved, so the file
 * rows exist before their parent row does.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitDiff;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommitFileDiffs;
import com.dordedor.gitapp.services.SentrySender;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class CommitDiffService {

    @JiraImport
    private ActiveObjects ao;
    private CommitService commitService;

    private static Logger log = LoggerFactory.getLogger(CommitDiffService.class);

    @Inject
    public CommitDiffService(ActiveObjects ao, CommitService commitService) {
        this.ao = ao;
        this.commitService = commitService;
    }

    /**
     * Commits that already have a diff record are skipped, so calling this again on the same list
     * only fills gaps. An IOException from opening the repository or parsing the SHA is reported
     * and logged, and the loop moves on to the next commit.
     */
    public void getAndSaveCommitDifferences(List<DBCommit> dbCommits) {
        for (DBCommit commit : dbCommits) {
            if (commit.getGLCommitDiff() == null) {
                try (Git git = Git.open(new File(commit.getRepoDirectoryPath()))) {
                    RevCommit revCommit;
                    RevCommit parentCommit = null;
                    revCommit = git.getRepository().parseCommit(ObjectId.fromString(commit.getShaName()));
                    // A root commit has no parent, so parentCommit stays null and the scan compares
                    // against an empty tree. Every file then counts as added.
                    if (revCommit.getParentCount() > 0) {
                        parentCommit = revCommit.getParent(0);
                    }
                    getAndSaveCommitDifference(commit, parentCommit, revCommit, git);
                } catch (IOException e) {
                    SentrySender.sendErrors(e);
                    log.error(e.getMessage());
                }
            }
        }
    }

    /**
     * The totals accumulate across all files of the commit, and each per-file count starts at
     * zero. The totals are written only if the whole scan succeeds.
     */
    private void getAndSaveCommitDifference(DBCommit dbCommit, RevCommit parentCommit, RevCommit revCommit, Git git) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DiffFormatter formatter = new DiffFormatter(out);
        formatter.setRepository(git.getRepository());
        int linesDeleted = 0;
        int linesAdded = 0;
        int linesEdited = 0;
        List<DBCommitFileDiffs> filesDiffs = new ArrayList<>();
        try {
            // Each DiffEntry is one changed path, and its edit list splits that file's change into
            // line ranges, A in the old file and B in the new file.
            for (DiffEntry diffEntry : formatter.scan(parentCommit, revCommit)) {
                int tmpDeleted = 0;
                int tmpAdded = 0;
                int tmpEdited = 0;
                for (Edit edit : formatter.toFileHeader(diffEntry).toEditList()) {
                    Edit.Type type = edit.getType();
                    switch (type) {
                        case INSERT:
                            tmpAdded += edit.getEndB() - edit.getBeginB();
                            break;
                        case DELETE:
                            tmpDeleted += edit.getEndA() - edit.getBeginA();
                            break;
                        // In a replaced region, matching line counts are edited lines and the
                        // surplus is added or deleted lines. For example, 3 old lines replaced by
                        // 5 new ones give 3 edited and 2 added. 4 old lines replaced by 1 gives 1
                        // edited and 3 deleted. 2 replaced by 2 gives 2 edited. EMPTY edits match
                        // no case and add nothing.
                        case REPLACE:
                            int countB = edit.getEndB() - edit.getBeginB();
                            int countA = edit.getEndA() - edit.getBeginA();
                            if (countB > countA) {
                                tmpEdited += countA;
                                tmpAdded += (countB - countA);
                            } else if (countA > countB) {
                                tmpEdited += countB;
                                tmpDeleted += (countA - countB);
                            } else {
                                tmpEdited += countB;
                            }
                            break;
                    }
                }
                // ao.create inserts the row at once, so the entity already exists in the database
                // without a parent diff, which is what the catch block removes.
                DBCommitFileDiffs oneFileDiffs = setupCommitFileDiffs(diffEntry, tmpAdded, tmpDeleted, tmpEdited);
                filesDiffs.add(oneFileDiffs);

                linesAdded += tmpAdded;
                linesDeleted += tmpDeleted;
                linesEdited += tmpEdited;
            }
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.error(e.getMessage());
            // A scan that failed partway saves nothing, so the commit is diffed again later.
            ao.delete(filesDiffs.toArray(new DBCommitFileDiffs[0]));
            return;
        } finally {
            // Runs on the early return from the catch as well.
            formatter.close();
        }
        saveCommitDiff(dbCommit, linesAdded, linesDeleted, linesEdited, filesDiffs);
    }

    /**
     * The change type is stored as the enum name, such as ADD, MODIFY or DELETE. For an added file
     * JGit sets the old path to "/dev/null", so the new path is used. In every other case, renames
     * included, the old path is stored.
     */
    private DBCommitFileDiffs setupCommitFileDiffs(DiffEntry diffEntry, int tmpAdded, int tmpDeleted, int tmpEdited) {
        DBCommitFileDiffs oneFileDiffs = ao.create(DBCommitFileDiffs.class);
        oneFileDiffs.setChangeType(diffEntry.getChangeType().name());
        oneFileDiffs.setLinesAdded(tmpAdded);
        oneFileDiffs.setLinesDeleted(tmpDeleted);
        oneFileDiffs.setLineEdited(tmpEdited);
        if (diffEntry.getOldPath().equals("/dev/null")) {
            oneFileDiffs.setChangedFileName(diffEntry.getNewPath());
        } else {
            oneFileDiffs.setChangedFileName(diffEntry.getOldPath());
        }
        return oneFileDiffs;
    }

    /**
     * The null check is repeated here, so if the commit gained a diff record during the scan, no
     * second one is created and the passed file diffs are not linked.
     */
    private void saveCommitDiff(DBCommit dbCommit, int linesAdded, int linesDeleted, int linesEdited, List<DBCommitFileDiffs> filesDiffs) throws IOException {
        DBCommitDiff commitDiff = dbCommit.getGLCommitDiff();
        if (commitDiff == null) {
            commitDiff = ao.create(DBCommitDiff.class);
            commitDiff.setDBCommit(dbCommit);
            commitDiff.setLinesAdded(linesAdded);
            commitDiff.setLinesDeleted(linesDeleted);
            commitDiff.setLinesEdited(linesEdited);
            commitDiff.save();
            // The file diffs are linked to the entity reloaded by its new ID, not to the instance
            // just created.
            DBCommitDiff savedCommitDiff = ao.get(DBCommitDiff.class, commitDiff.getID());
            connectCommitDiffToCommitFilesDiff(savedCommitDiff, filesDiffs);
        }
    }

    /**
     * Each file diff gets its reference to the parent commit diff and is saved one at a time. An
     * empty list leaves the commit diff with no files.
     */
    private void connectCommitDiffToCommitFilesDiff(DBCommitDiff dbCommitDiff, List<DBCommitFileDiffs> filesDiffs) {
        filesDiffs.forEach(file -> {
            file.setDBCommitDiff(dbCommitDiff);
            file.save();
        });
    }
}
