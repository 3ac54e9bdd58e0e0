/*
 * Builds a ServerDTO from a DBServer entity. It copies the credentials and status fields and turns
 * the stored provider string into a GitProvider value. It also reduces the server's repository
 * array to a count.
 */
package com.dordedor.gitapp.converter;

import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.transfers.ServerDTO;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.Objects;

import javax.inject.Named;

@Scanned
@Named
public class ServerConverter implements DoForwardConverterI<ServerDTO, DBServer>{

    @Override
    public ServerDTO doForward(DBServer dbServer) {
        // The access token and password carry over into the DTO as they are. numberOfRepos is the
        // array length when repositories are present, for example 3 for three repositories, and 0
        // when the array is null.
        return ServerDTO.builder()
                .id(dbServer.getID())
                .accessToken(dbServer.getAccessToken())
                .cloned(dbServer.isCloned())
                .downloadStatus(dbServer.getDownloadStatus())
                .errorStatus(dbServer.getErrorStatus())
                .groupFilter(dbServer.getGroupFilter())
                .gitProvider(GitProvider.fromString(dbServer.getGitProvider()))
                .numberOfRepos(Objects.nonNull(dbServer.getRepositories()) ?dbServer.getRepositories().length : 0)
                .password(dbServer.getPassword())
                .urlName(dbServer.getUrlName())
                .userName(dbServer.getUserName()).build();

    }

}
