package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.exceptions.GitCredentialException;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.services.CredentialBuilder;
import com.dordedor.gitapp.services.RemoteUrlBuilder;
import com.dordedor.gitapp.services.SentrySender;

import java.net.MalformedURLException;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GitCredentialValidator {
    private RemoteUrlBuilder remoteUrlBuilder;
    private CredentialBuilder credentialBuilder;

    @Inject
    public GitCredentialValidator(final RemoteUrlBuilder remoteUrlBuilder,
                                  final CredentialBuilder credentialBuilder) {
        this.remoteUrlBuilder = remoteUrlBuilder;
        this.credentialBuilder = credentialBuilder;
    }

    private static final Logger log = LoggerFactory.getLogger(GitCredentialValidator.class);

    public boolean isRepoPrivate(String repoURL) {
        try {
            LsRemoteCommand lsCmd = new LsRemoteCommand(null);
            lsCmd.setRemote(repoURL);
            lsCmd.call();

            return false;
        } catch (GitAPIException e) {
            return true;
        }
    }

    /**
     * Checks if regular git credentials are authenticated
     *
     * @param repositoryTransfer contains required credentials for authentication check
     * @return true if credentials are valid otherwise throws an exception
     * @throws MalformedURLException
     */
    public boolean checkRegularGitCreds(AddRepositoryTransfer repositoryTransfer) throws MalformedURLException, GitAPIException {
        try {
            LsRemoteCommand lsCmd = new LsRemoteCommand(null);
            String url = remoteUrlBuilder.buildUrl(repositoryTransfer.getUrl(), repositoryTransfer.getGitToken(), repositoryTransfer.getGitUsername(), repositoryTransfer.getGitProvider());
            lsCmd.setRemote(url);
            UsernamePasswordCredentialsProvider credential = credentialBuilder.createCredential(repositoryTransfer.getGitUsername(),
                    repositoryTransfer.getGitPassword(), repositoryTransfer.getGitToken(), repositoryTransfer.getGitProvider());
            lsCmd.setCredentialsProvider(credential);
            lsCmd.call();

            return true;
        } catch (GitAPIException | MalformedURLException e) {
            SentrySender.sendErrors(e);
            if (e.getMessage().contains("authentication") || e.getMessage().contains("not authorized"))
                throw new GitCredentialException(e);
            else {
                log.error("CREDENTIALS ARE NOT VALID!\n", e);
                throw e;
            }
        }
    }

    /**
     * Checks if ssh git credentials are authenticated
     *
     * @param url can be either a local or remote repository location (cannot be null).
     * @param transportConfigCallback is an interface used by the various transport commands to configure
     *               the transport instance before formally connecting.
     * @return true if credentials are valid otherwise false
     */
    public boolean checkSSHGitCreds(String url, TransportConfigCallback transportConfigCallback) {
        try {
            LsRemoteCommand lsCmd = new LsRemoteCommand(null);
            lsCmd.setRemote(url);
            lsCmd.setTransportConfigCallback(transportConfigCallback);
            lsCmd.call();

            return true;
        } catch (GitAPIException e) {
            SentrySender.sendErrors(e);
            log.error("CREDENTIALS ARE NOT VALID!\n", e);
            return false;
        }

    }
}
