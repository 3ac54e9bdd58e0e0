/*
 * Picks the pipeline manager for a git provider. The three GitLab variants share the GitLab
 * manager, Azure gets the Azure manager, and every other provider yields an empty Optional so
 * callers can skip pipeline work.
 */
package com.dordedor.gitapp.services.pipeline;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.pipeline.azure.AzurePipelineManager;
import com.dordedor.gitapp.services.pipeline.gitlab.GitlabPipelineManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

@Named
@Scanned
public class PipelineManagerFactory {
    private GitlabPipelineManager gitlabPipelineManager;
    private AzurePipelineManager azurePipelineManager;

    @Inject
    public PipelineManagerFactory(GitlabPipelineManager gitlabPipelineManager, AzurePipelineManager azurePipelineManager) {
        this.gitlabPipelineManager = gitlabPipelineManager;
        this.azurePipelineManager = azurePipelineManager;
    }

    public Optional<PipelineManager> getPipelineManager(GitProvider provider) {
        // A null provider throws NullPointerException at this switch instead of returning an empty
        // Optional.
        switch (provider) {
            case GITLAB:
            case GITLAB_E:
            case GITLAB_E_9:
                return Optional.of(gitlabPipelineManager);
            case AZURE:
                return Optional.of(azurePipelineManager);
            default:
                return Optional.empty();
        }
    }
}
