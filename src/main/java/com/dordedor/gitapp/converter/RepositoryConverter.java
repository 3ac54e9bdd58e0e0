/*
 * Copies a DBRepoData entity's identity, provider, URL, user and status fields into a new
 * RepositoryDTO.
 */
package com.dordedor.gitapp.converter;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.transfers.RepositoryDTO;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import javax.inject.Named;

@Scanned
@Named
public class RepositoryConverter implements DoForwardConverterI<RepositoryDTO, DBRepoData> {


    @Override
    public RepositoryDTO doForward(DBRepoData dbRepoData) {
        // The entity's lastUpdatedTime getter feeds the builder's lastUpdateTime field. The
        // download and error statuses are passed through without interpretation.
        return RepositoryDTO.builder()
                .ID(dbRepoData.getID())
                .lastUpdateTime(dbRepoData.getLastUpdatedTime())
                .gitProvider(dbRepoData.getGitProvider())
                .urlName(dbRepoData.getUrlName())
                .userName(dbRepoData.getUserName())
                .downloadStatus(dbRepoData.getDownloadStatus())
                .errorStatus(dbRepoData.getErrorStatus()).build();
    }
}
