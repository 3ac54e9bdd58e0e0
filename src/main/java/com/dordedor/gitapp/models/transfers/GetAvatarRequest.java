/*
 * Lombok data holder that bundles a JGit commit author identity and commit SHA with a provider,
 * URL, credential strings and a stored repository record.
 */
package com.dordedor.gitapp.models.transfers;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.services.gitprovider.GitProvider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.eclipse.jgit.lib.PersonIdent;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GetAvatarRequest {
    /**
     * JGit identity, carrying the author's name and email address.
     */
    private PersonIdent authorIdent;
    private String commitSha;
    private String url;
    private GitProvider gitProvider;
    private String accessToken;
    private String password;
    private String username;
    private DBRepoData repository;

}
