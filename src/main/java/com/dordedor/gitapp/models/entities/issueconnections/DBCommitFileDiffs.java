/*
 * Active Objects entity for DB_COMMIT_FILE_DIFFS: one changed file of a commit, with its change
 * type and added, deleted and edited line counts. Each row's DBCommitDiff reference is what
 * DBCommitDiff.getDBCommitFilesDiffs collects.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_COMMIT_FILE_DIFFS")
public interface DBCommitFileDiffs extends Entity
{
    void setDBCommitDiff(DBCommitDiff dbCommitDiff);
    DBCommitDiff getDBCommitDiff();
    String getChangeType();
    void setChangeType(String changeType);
    String getChangedFileName();
    void setChangedFileName(String changedFileName);
    int getLinesAdded();
    void setLinesAdded(int linesAdded);
    int getLinesDeleted();
    void setLinesDeleted(int linesDeleted);
    int getLineEdited();
    void setLineEdited(int lineEdited);
}
