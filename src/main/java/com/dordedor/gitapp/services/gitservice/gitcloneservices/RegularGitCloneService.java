/*
 * Handles repositories reached by URL with username, password or token credentials, using JGit
 * commands. `clone`, `fetch` and `lsRemoteRepository` all work the same way. Each builds a map of
 * url, username, password, token and local repo path with `prepareMap`, runs the command once, and
 * on `GitAPIException` waits `REPEAT_LATENCY` and runs it one more time, letting a second failure
 * propagate. Clones are bare and include all branches, and fetches prune deleted refs, which
 * produces the DELETE updates handled in the base class.
 */
package com.dordedor.gitapp.services.gitservice.gitcloneservices;

import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.services.CredentialBuilder;
import com.dordedor.gitapp.services.RemoteUrlBuilder;
import com.dordedor.gitapp.services.StatusService;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.BranchesService;
import com.dordedor.gitapp.services.gitservice.CommitService;
import com.dordedor.gitapp.services.gitservice.GitCredentialValidator;
import com.dordedor.gitapp.services.gitservice.GitProviderDeterminant;
import com.dordedor.gitapp.services.gitservice.GitStorageService;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.dordedor.gitapp.services.pipeline.PipelineManagerFactory;
import com.dordedor.gitapp.util.RepoPathUtil;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RegularGitCloneService extends GitCloneService {

    private GitProviderDeterminant gitProviderDeterminant;
    private GitCredentialValidator gitCredentialValidator;
    private RepositoryService repositoryService;
    private RemoteUrlBuilder remoteUrlBuilder;
    private CredentialBuilder credentialBuilder;


    @Inject
    public RegularGitCloneService(ActiveObjects ao,
                                     GitProviderDeterminant gitProviderDeterminant,
                                     GitCredentialValidator gitCredentialValidator,
                                     RepositoryService repositoryService,
                                     GitStorageService gitStorageService,
                                     CommitService commitService,
                                     StatusService statusService,
                                     BranchesService branchesService,
                                     RemoteUrlBuilder remoteUrlBuilder,
                                     CredentialBuilder credentialBuilder,
                                     PipelineManagerFactory pipelineManagerFactory) {
        super(repositoryService, gitStorageService, ao,
                branchesService, statusService,
                commitService, gitProviderDeterminant, pipelineManagerFactory);
        this.repositoryService = repositoryService;
        this.gitProviderDeterminant = gitProviderDeterminant;
        this.gitCredentialValidator = gitCredentialValidator;
        this.remoteUrlBuilder = remoteUrlBuilder;
        this.credentialBuilder = credentialBuilder;
    }

    /**
     * The provider falls back to detection from the URL when the transfer has none. The method
     * returns false when the entity is missing (after the base class cleans up) or when
     * credentials fail. It returns true only after a successful clone.
     */
    @Override
    public boolean cloneRepository(AddRepositoryTransfer repositoryTransfer, boolean withCheckCreds) throws Exception {
        Integer id = repositoryTransfer.getRepoId();
        String url = repositoryTransfer.getUrl();
        GitProvider gitProvider = repositoryTransfer.getGitProvider();
        if (Objects.isNull(gitProvider)) {
            gitProvider = gitProviderDeterminant.define(url);
        }
        if (checkExistsRepoInDb(id, url, gitProvider)) {
            if (!checkCreds(repositoryTransfer, gitProvider)) {
                return false;
            }
            cloneRepoToLocal(gitProvider, repositoryTransfer);
            return true;
        }
        return false;
    }

    @Override
    public boolean checkCreds(AddRepositoryTransfer repositoryTransfer, GitProvider gitProvider) throws MalformedURLException, GitAPIException {
        String url = repositoryTransfer.getUrl();
        if (gitCredentialValidator.isRepoPrivate(url)) {
            boolean isCredsValid = gitCredentialValidator.checkRegularGitCreds(repositoryTransfer);
            if (!isCredsValid) {
                repositoryService.removeCommitsAndBranchesFromDB(repositoryTransfer.getRepoId());
                return false;
            }
        }
        return true;
    }

    @Override
    public FetchResult fetch(Git git, GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws InterruptedException, GitAPIException, IOException {
        // The map is built once and reused by the retry, so both attempts use the same credentials
        // and URL.
        Map<String, String> variables = prepareMap(gitProvider, addRepositoryTransfer);
        try {
            return  createFetch(git, gitProvider, variables);
        } catch (GitAPIException apiException) {
            Thread.sleep(REPEAT_LATENCY);
            return createFetch(git, gitProvider, variables);
        }
    }

    @Override
    public Ref lsRemoteRepository(Git git, GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws IOException, InterruptedException, GitAPIException {
        Map<String, String> variables = prepareMap(gitProvider, addRepositoryTransfer);
        try {
            // Only the "HEAD" entry of the advertised refs is returned; it is null when the remote
            // advertises no HEAD, which `getDefaultBranchName` turns into "".
            return createLsRemoteRepository(git, gitProvider, variables);

        } catch (GitAPIException apiException) {
            Thread.sleep(REPEAT_LATENCY);
            return createLsRemoteRepository(git, gitProvider, variables);
        }
    }

    @Override
    public Git clone(GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws GitAPIException, InterruptedException, IOException {
        Map<String, String> variables = prepareMap(gitProvider, addRepositoryTransfer);
        try {
            return  createClone(gitProvider, variables);
        } catch (GitAPIException apiException) {
            Thread.sleep(REPEAT_LATENCY);
            return createClone(gitProvider, variables);
        }
    }

    private FetchResult createFetch(Git git, GitProvider gitProvider, Map<String, String> variables) throws GitAPIException {
        // `setRemoveDeletedRefs(true)` removes remote-tracking refs whose branches are gone on the
        // remote, so `updateRepositoryAndDb` receives DELETE updates for them.
        return git.fetch()
                .setCredentialsProvider(createCredentialProvider(gitProvider, variables))
                .setRemoveDeletedRefs(true)
                .call();
    }

    private Git createClone(GitProvider gitProvider, Map<String, String> variables) throws GitAPIException {
        // The target directory comes from the same `RepoPathUtil` path that `getConnection` later
        // opens, so fetches find this clone; `cloneRepoToLocal` clears it beforehand.
        Git git = Git.cloneRepository()
                .setURI(variables.get("url"))
                .setBare(true)
                .setCloneAllBranches(true)
                .setCredentialsProvider(createCredentialProvider(gitProvider, variables))
                .setDirectory(Paths.get(variables.get("repoPath")).toFile())
                .call();
        saveConfig(git);
        return git;
    }

    private Ref createLsRemoteRepository(Git git, GitProvider gitProvider, Map<String, String> variables) throws GitAPIException, IOException {
        return Git.lsRemoteRepository()
                .setRemote(variables.get("url"))
                .setCredentialsProvider(createCredentialProvider(gitProvider, variables))
                .callAsMap().get("HEAD");
    }

    private UsernamePasswordCredentialsProvider createCredentialProvider(GitProvider gitProvider, Map<String, String> variables) {
        // All three secrets and the provider go to `CredentialBuilder`, which decides how they are
        // combined.
        return credentialBuilder.createCredential(
                variables.get("username"),
                variables.get("password"),
                variables.get("token"),
                gitProvider
        );
    }

    private Map<String, String> prepareMap(GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws IOException {
        // A null or empty username or password becomes "". The token is stored as given and may be
        // null, which `HashMap` allows. For example, a transfer with a token and no username
        // yields username "" and password "" next to the token.
        Map<String, String> map = new HashMap<>();
        map.put("url", addRepositoryTransfer.getUrl());
        map.put("username", StringUtils.isNotEmpty(addRepositoryTransfer.getGitUsername()) ? addRepositoryTransfer.getGitUsername() : "");
        map.put("password", StringUtils.isNotEmpty(addRepositoryTransfer.getGitPassword()) ? addRepositoryTransfer.getGitPassword() : "");
        // Reads the URL back from the map, so the repo path is derived from exactly the URL the
        // commands use.
        map.put("repoPath", RepoPathUtil.getPathToRepo(map.get("url"), gitProvider));
        map.put("token", addRepositoryTransfer.getGitToken());
        return map;
    }

    /**
     * Milliseconds for `Thread.sleep`, so each failed first attempt is retried once after 100 ms.
     */
    private static final Integer REPEAT_LATENCY = 100;
    private static final Logger log = LoggerFactory.getLogger(RegularGitCloneService.class);


}
