/*
 * Bundles an open JGit Git handle with its provider, repository id, URL and HTTPS flag, and the
 * token, username and password used with it.
 */
package com.dordedor.gitapp.models.transfers;

import com.dordedor.gitapp.services.gitprovider.GitProvider;

import lombok.Builder;
import lombok.Data;

import org.eclipse.jgit.api.Git;

@Builder
@Data
public class GitInfo {
    private Git git;
    private GitProvider gitProvider;
    private Integer repoId;
    private boolean isHttps;
    private String url;
    private String accessToken;
    private String password;
    private String username;
}
