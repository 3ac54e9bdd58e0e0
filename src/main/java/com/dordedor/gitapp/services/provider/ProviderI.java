/*
 * Contract each Git host adapter fulfils: listing a server's repository URLs, finding a commit
 * author's avatar, building pull request and changed-file links, and supports(), which
 * ProviderFactory uses to choose the adapter.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;

import java.io.IOException;
import java.util.Set;

public interface ProviderI {

    Set<String> getAllRepoUrlsForServer(AddServerRequest addServerRequest) throws IOException;

    String getAvatarUrl(GetAvatarRequest getAvatarRequest);

    String getPullRequestUrl(String repoUrl, String branchName);

    String getFileUrl(String commitUrl, String changedFileName);

    boolean supports(GitProvider gitProvider);
}
