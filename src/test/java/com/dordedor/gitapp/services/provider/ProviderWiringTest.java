/*
 * Checks two lookups that the test host wires up. ProviderFactory maps each GitProvider kind to
 * the provider class that serves it. GitCloneFactory picks the HTTPS or SSH clone service from
 * what an AddRepositoryTransfer, read from JSON, reports about its URL. Both factories and the
 * clone services are taken from the host that HostTest provides.
 */
package com.dordedor.gitapp.services.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.gitcloneservices.GitCloneFactory;
import com.dordedor.gitapp.services.gitservice.gitcloneservices.RegularGitCloneService;
import com.dordedor.gitapp.services.gitservice.gitcloneservices.SSHGitCloneService;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ProviderWiringTest extends HostTest {
    @Test
    void eachProviderKindGetsTheProviderThatServesIt() {
        ProviderFactory factory = host.bean(ProviderFactory.class);
        assertTrue(factory.getProvider(GitProvider.GITHUB) instanceof GitHubProvider);
        assertTrue(factory.getProvider(GitProvider.GITHUB_ENTERPRISE) instanceof GitHubEnterpriseProvider);
        // All three GitLab kinds must resolve to the same provider class, so each one is checked
        // in turn.
        for (GitProvider gitLab : new GitProvider[]{GitProvider.GITLAB, GitProvider.GITLAB_E, GitProvider.GITLAB_E_9}) {
            assertTrue(factory.getProvider(gitLab) instanceof GitLabProvider);
        }
        assertTrue(factory.getProvider(GitProvider.BITBUCKET) instanceof BitbucketProvider);
        // The Bitbucket cloud and server kinds share one provider class.
        assertTrue(factory.getProvider(GitProvider.BITBUCKET_SERVER) instanceof BitbucketProvider);
        assertTrue(factory.getProvider(GitProvider.AZURE) instanceof AzureDevOpsProvider);
        assertTrue(factory.getProvider(GitProvider.GITEA) instanceof GiteaProvider);
        assertTrue(factory.getProvider(GitProvider.BEANSTALK) instanceof BeanstalkProvider);
        // OTHER has no provider, and the factory returns null for it rather than throwing.
        assertNull(factory.getProvider(GitProvider.OTHER));
    }

    @Test
    void theRepositoryFormsUrlChoosesTheCloneService() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        GitCloneFactory cloneFactory = host.bean(GitCloneFactory.class);
        // Building the transfers through Jackson means the test also covers how url and gitToken
        // are read from JSON.
        AddRepositoryTransfer https = mapper.readValue("{\"url\":\"https://github.com/o/r.git\",\"gitToken\":\"t\"}", AddRepositoryTransfer.class);
        AddRepositoryTransfer ssh = mapper.readValue("{\"url\":\"git@gitlab.com:group/repo.git\"}", AddRepositoryTransfer.class);
        // assertSame requires the factory to hand back the container's own bean rather than a new
        // instance: true from isHttps selects RegularGitCloneService and false selects
        // SSHGitCloneService.
        assertSame(host.bean(RegularGitCloneService.class), cloneFactory.getCloneService(https.isHttps()));
        assertSame(host.bean(SSHGitCloneService.class), cloneFactory.getCloneService(ssh.isHttps()));
        // The scp-style git@host:path form counts as SSH, not HTTPS.
        assertTrue(ssh.isSSH());
        // Serialized output must carry no dbServer key.
        assertFalse(mapper.writeValueAsString(https).contains("dbServer"));
    }
}
