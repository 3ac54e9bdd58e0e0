/*
 * Upgrade step for model version 1 that moves stored credentials from the access-token column to
 * the password column for some repositories. migrate runs before find so the rows are read with
 * the current schema.
 */
package com.dordedor.gitapp.upgrade;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class AddTokenRepoUpgradeTask implements ActiveObjectsUpgradeTask {

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        activeObjects.migrate(DBRepoData.class);
        DBRepoData[] repos = activeObjects.find(DBRepoData.class);
        for (DBRepoData repo : repos) {
            // GitHub and GitHub Enterprise rows qualify when they have no server or do have a user
            // name. The token is copied to password and then cleared to an empty string, and each
            // changed row is saved on its own.
            if ((repo.getGitProvider().equals("GITHUB") || repo.getGitProvider().equals("GITHUB_ENTERPRISE"))
                    && (Objects.isNull(repo.getServer()) || StringUtils.isNotEmpty(repo.getUserName()))
                    ) {
                repo.setPassword(repo.getAccessToken());
                repo.setAccessToken("");
                repo.save();
            }
            // Beanstalk rows are moved the same way with no further condition.
            if (repo.getGitProvider().equals("BEANSTALK")) {
                repo.setPassword(repo.getAccessToken());
                repo.setAccessToken("");
                repo.save();
            }

        }
    }

}
