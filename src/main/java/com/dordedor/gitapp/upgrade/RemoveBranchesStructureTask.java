/*
 * Upgrade step for model version 2 that clears the branch field of every stored branch row and
 * saves each row, after migrate has updated the branch table's schema.
 */
package com.dordedor.gitapp.upgrade;

import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

public class RemoveBranchesStructureTask implements ActiveObjectsUpgradeTask {

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        activeObjects.migrate(DBBranch.class);
        DBBranch[] branches = activeObjects.find(DBBranch.class);
        for (DBBranch branch : branches) {
            branch.setBranch(null);
            branch.save();
        }
    }
}
