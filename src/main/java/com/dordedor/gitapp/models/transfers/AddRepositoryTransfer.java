/*
 * Holds the repository form's URL and sign-in data (username and password, token, or SSH key text
 * or path with passphrase), the provider, repository id and edit flag, and reports which protocol
 * the URL uses.
 */
package com.dordedor.gitapp.models.transfers;

import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.util.UrlUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The repository form: read from the "json" part of addRepository and the body of cancelCloneServer.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddRepositoryTransfer {
    private String url;
    private String gitUsername;
    private String gitPassword;
    private String gitToken;
    private String passphrase;
    private String sshKey;
    private String sshKeyPath;
    private Integer repoId;
    private GitProvider gitProvider;
    private boolean editRepo;
    @JsonIgnore
    private DBServer dbServer;

    @JsonIgnore
    public boolean isHttps() {
        return url != null && UrlUtil.protocolIsHttps(url);
    }

    @JsonIgnore
    public boolean isSSH() {
        return url != null && UrlUtil.protocolIsSSH(url);
    }
}
