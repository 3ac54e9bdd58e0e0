/*
 * Active Objects entity for DB_COMMIT_DIFF holding one commit's deleted, added and edited line
 * counts, linked through its DBCommit reference.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_COMMIT_DIFF")
public interface DBCommitDiff extends Entity
{
    DBCommit getDBCommit();
    void setDBCommit(DBCommit dbCommit);
    int getLinesDeleted();
    void setLinesDeleted(int linesDeleted);
    int getLinesAdded();
    void setLinesAdded(int linesAdded);
    int getLinesEdited();
    void setLinesEdited(int linesEdited);

    /**
     * Resolved from the DBCommitDiff reference that each DBCommitFileDiffs row holds, giving one
     * entry per changed file.
     */
    @OneToMany
    DBCommitFileDiffs[] getDBCommitFilesDiffs();
}
