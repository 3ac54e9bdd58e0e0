/*
 * Clones, fetches and queries Git repositories over SSH through JGit, using the repository details
 * in an AddRepositoryTransfer. cloneRepository resolves the provider and the key path, can
 * validate the credentials through checkCreds, and then calls the inherited cloneRepoToLocal. The
 * public fetch, clone and lsRemoteRepository methods each build a string map with prepareMap,
 * which may write the supplied key to disk, and pass it to a private create helper. On a
 * GitAPIException they pause briefly and try exactly once more. Every JGit command authenticates
 * through a transport callback built from the map's key path and passphrase.
 */
package com.dordedor.gitapp.services.gitservice.gitcloneservices;

import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.services.SentrySender;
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
import com.dordedor.gitapp.util.SSHUtils;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.FetchResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is Service
 * It contains business logic for necessary functions with jgit ssh, which needs for work with git repos
 */
@Named
public class SSHGitCloneService extends GitCloneService {

    /**
     * Finds the provider from the repository URL when the transfer carries none; the same instance
     * is also handed to the superclass.
     */
    private GitProviderDeterminant gitProviderDeterminant;
    private RepositoryService repositoryService;
    private GitCredentialValidator gitCredentialValidator;

    /**
     * Pause in milliseconds before the single retry that fetch, clone and lsRemoteRepository make
     * after a GitAPIException; a second failure is thrown to the caller.
     */
    private static final Integer REPEAT_LATENCY = 100;

    @Inject
    public SSHGitCloneService(ActiveObjects ao, GitProviderDeterminant gitProviderDeterminant, GitCredentialValidator gitCredentialValidator,
                              RepositoryService repositoryService, GitStorageService gitStorageService,
                              BranchesService branchesService, StatusService statusService, CommitService commitService, PipelineManagerFactory pipelineManagerFactory) {
        super(repositoryService, gitStorageService, ao, branchesService, statusService, commitService, gitProviderDeterminant, pipelineManagerFactory);
        this.repositoryService = repositoryService;
        this.gitProviderDeterminant = gitProviderDeterminant;
        this.gitCredentialValidator = gitCredentialValidator;
    }

    private static final Logger log = LoggerFactory.getLogger(SSHGitCloneService.class);

    /**
     * Returns false without cloning when the transfer has no repository id, when
     * checkExistsRepoInDb rejects it, or when credential checking is requested and fails. It
     * returns true once cloneRepoToLocal returns normally. Any exception from key path lookup, the
     * credential check or the clone is passed to SentrySender, logged and rethrown, so a failure
     * surfaces as an exception rather than as false.
     */
    @Override
    public boolean cloneRepository(AddRepositoryTransfer repositoryTransfer, boolean withCheckCreds) throws Exception {
        Integer id = repositoryTransfer.getRepoId();
        if (Objects.nonNull(id)) {
            String url = repositoryTransfer.getUrl();
            GitProvider gitProvider = repositoryTransfer.getGitProvider();
            // The provider found here is the one used for the existence check and for the default
            // key and repository paths.
            if (Objects.isNull(gitProvider)) {
                gitProvider = gitProviderDeterminant.define(url);
            }
            if (checkExistsRepoInDb(id, url, gitProvider)) {
                try {
                    // The default key path is stored back on the transfer, so checkCreds and
                    // prepareMap reuse it instead of each working it out again.
                    if (StringUtils.isEmpty(repositoryTransfer.getSshKeyPath())) {
                        repositoryTransfer.setSshKeyPath(RepoPathUtil.getPathToSshKey(url, gitProvider));
                    }
                    if (withCheckCreds) {
                        if (checkCreds(repositoryTransfer, gitProvider)) {
                            cloneRepoToLocal(gitProvider, repositoryTransfer);
                        } else {
                            return false;
                        }
                    } else {
                        cloneRepoToLocal(gitProvider, repositoryTransfer);
                    }
                } catch (Exception e) {
                    SentrySender.sendErrors(e);
                    log.error(": COULD NOT CLONE OR PULL REPO.\n", e);
                    throw e;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a transport callback from the transfer's key path and passphrase and asks the
     * validator whether the remote accepts it. On rejection it removes the repository's stored
     * commits and branches before returning false. The key path must already be set, which
     * cloneRepository ensures before calling this.
     */
    @Override
    public boolean checkCreds(AddRepositoryTransfer repositoryTransfer, GitProvider gitProvider) {
        boolean isValid = gitCredentialValidator.checkSSHGitCreds(repositoryTransfer.getUrl(),
                SSHUtils.createTransportConfigCallback(
                        repositoryTransfer.getSshKeyPath(), repositoryTransfer.getPassphrase(), false
                )
        );
        if (!isValid) {
            repositoryService.removeCommitsAndBranchesFromDB(repositoryTransfer.getRepoId());
            return false;
        }
        return true;
    }

    /**
     * Fetch data from the remote repository (according to passed parameters)
     *
     * @param git                   - JGit object which contains info about repo in local storage
     * @param gitProvider           - git provider of the repository
     * @param addRepositoryTransfer - object which contains necessary info (url, ssh...) to fetch data about repository
     * @return - object FetchResult which contains info about the remote repo (branches, commits, tags...)
     * @throws IOException
     * @throws GitAPIException
     * @throws InterruptedException
     */
    @Override
    public FetchResult fetch(Git git, GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws IOException, GitAPIException, InterruptedException {
        // The map is built once, outside the retry, so the key file is written at most once even
        // when the fetch is repeated.
        Map<String,String> variables = prepareMap(gitProvider,addRepositoryTransfer);
        try {
            return createFetch(git,variables);
        } catch (GitAPIException apiException) {
            // For example, if the first call fails, the method waits 100 ms and calls again; if
            // the second call also fails, its exception goes to the caller.
            Thread.sleep(REPEAT_LATENCY);
            return createFetch(git,variables);
        }
    }

    @Override
    public Git clone(GitProvider gitProvider, AddRepositoryTransfer addRepositoryTransfer) throws GitAPIException, InterruptedException, IOException {
        Map<String,String> variables = prepareMap(gitProvider,addRepositoryTransfer);
        try {
            return createClone(variables);
        } catch (GitAPIException apiException) {
            Thread.sleep(REPEAT_LATENCY);
            return createClone(variables);
        }
    }

    @Override
    public Ref lsRemoteRepository(Git git, GitProvider gitProvider, AddRepositoryTransfer repositoryTransfer) throws IOException, InterruptedException, GitAPIException {
        Map<String,String> variables = prepareMap(gitProvider,repositoryTransfer);
        try {
            return createLsRemoteRepository(git, gitProvider, variables);
        } catch (GitAPIException apiException) {
            Thread.sleep(REPEAT_LATENCY);
            return createLsRemoteRepository(git, gitProvider, variables);
        }
    }

    private FetchResult createFetch(Git git,Map<String,String> variables ) throws GitAPIException {
        // Because removeDeletedRefs is true, branches deleted on the remote are pruned locally, so
        // the local refs follow the remote's current branch set.
        return git.fetch()
                .setTransportConfigCallback(
                        createTransportConfigCallback(variables))
                .setRemoveDeletedRefs(
                        true).call();
    }

    private Git createClone(Map<String,String> variables) throws GitAPIException {
        // Makes a bare clone of every branch into the repoPath directory; no working tree is
        // checked out.
        Git git = Git.cloneRepository()
                        .setURI(variables.get("url"))
                        .setBare(true)
                        .setCloneAllBranches(
                                true)
                        .setTransportConfigCallback(
                                createTransportConfigCallback(variables))
                        .setDirectory(
                                Paths.get(variables.get("repoPath")).toFile()).call();
                                // This line runs only when the clone call succeeds; the inherited
                                // saveConfig is applied to the new repository before it is
                                // returned.
                                saveConfig(git);
        return git;
    }

    /**
     * Lists the refs straight from the URL without using a local repository and returns the HEAD
     * entry; the result is null when the remote advertises no HEAD.
     */
    private Ref createLsRemoteRepository(Git git,GitProvider gitProvider,Map<String,String> variables )throws  GitAPIException,IOException {
        return Git.lsRemoteRepository()
                .setRemote(variables.get("url"))
                .setTransportConfigCallback(
                        createTransportConfigCallback(variables))
                .callAsMap().get(
                        "HEAD");
    }

    /**
     * checkCreds passes the same false flag to SSHUtils, so validation and the real operations
     * build their callback the same way.
     */
    private TransportConfigCallback createTransportConfigCallback(Map<String,String> variables){
        return SSHUtils
                .createTransportConfigCallback(variables.get("keyPath"),
                        variables.get("passphrase"),
                        false);
    }

    /**
     * Stores the values under fixed string keys that the create helpers read back by name;
     * renaming a key here needs the same change there. Values may be null.
     */
    private Map<String,String> prepareMap (GitProvider gitProvider,AddRepositoryTransfer addRepositoryTransfer) throws IOException{
        Map<String,String> map = new HashMap<>();
        map.put("url",addRepositoryTransfer.getUrl());
        map.put("sshKey",addRepositoryTransfer.getSshKey());
        map.put("passphrase",addRepositoryTransfer.getPassphrase());
        map.put("repoPath",RepoPathUtil.getPathToRepo(map.get("url"),gitProvider));
        map.put("keyPath",addRepositoryTransfer.getSshKeyPath());
        // A missing or empty key path on the transfer falls back to the provider's default key
        // path for the URL.
        if(StringUtils.isEmpty(map.get("keyPath"))){
            map.put("keyPath",RepoPathUtil.getPathToSshKey(map.get("url"),gitProvider));
        }
        // When key content is supplied, it is written to the resolved key path before any command
        // runs; with no content, the file already at that path is used.
        if(StringUtils.isNotEmpty(map.get("sshKey"))){
            writeSshKeyFile(map.get("keyPath"),map.get("sshKey"));
        }
        return map;
    }
}
