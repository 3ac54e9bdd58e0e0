/*
 * Renders the repository and server configuration forms and decides which form state to show,
 * based on stored data or submitted input. Edit flows load a repository or server through
 * ActiveObjects and decode its stored secrets through the repository or server service. They then
 * check the credentials against the remote and pick a context from the context provider. Add flows
 * check the submitted transfer in the same way. Every page is rendered through RenderService with
 * one of two templates, and an empty string means a successful credential check that needs no
 * form.
 */
package com.dordedor.gitapp.services;

import com.dordedor.gitapp.exceptions.GitCredentialException;
import com.dordedor.gitapp.exceptions.ValidationException;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.services.form_mapper.FormMapperFactory;
import com.dordedor.gitapp.services.form_mapper.FormMapperI;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.GitCredentialValidator;
import com.dordedor.gitapp.services.gitservice.GitProviderDeterminant;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.dordedor.gitapp.services.gitservice.ServerService;
import com.dordedor.gitapp.util.RepoPathUtil;
import com.dordedor.gitapp.util.SSHUtils;
import com.dordedor.gitapp.util.TransferUtil;
import com.dordedor.gitapp.web.contextproviders.ConfigServletContextProvider;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class FormBuilder {
   private RenderService renderService;

   private ConfigServletContextProvider contextProvider;

   @JiraImport
   private ActiveObjects activeObjects;

   private GitCredentialValidator gitCredentialValidator;

   private RepositoryService repositoryService;

   private ServerService serverService;

   private FormMapperFactory<AddServerRequest> serverFormMapperFactory;

   private GitProviderDeterminant gitProviderDeterminant;

   @Inject
   public FormBuilder(
           RenderService renderService,
           ConfigServletContextProvider contextProvider,
           ActiveObjects activeObjects,
           GitCredentialValidator gitCredentialValidator,
           RepositoryService repositoryService,
           ServerService serverService,
           FormMapperFactory<AddServerRequest> serverFormMapperFactory,
           GitProviderDeterminant gitProviderDeterminant) {
      this.renderService = renderService;
      this.contextProvider = contextProvider;
      this.activeObjects = activeObjects;
      this.gitCredentialValidator = gitCredentialValidator;
      this.serverService = serverService;
      this.repositoryService = repositoryService;
      this.serverFormMapperFactory = serverFormMapperFactory;
      this.gitProviderDeterminant = gitProviderDeterminant;
   }

   private static final Logger log = LoggerFactory.getLogger(FormBuilder.class);

   private static final String REPO_CONFIG_TEMPLATE = "/templates/repo-server-config-page/repo-config.vm";
   private static final String SERVER_EDIT_TEMPLATE = "/templates/repo-server-config-page/server-edit.vm";


   /**
    * The provider's form mapper supplies both the template and its context, starting from a
    * request that contains only the provider.
    */
   public String buildFormForAddServer(GitProvider gitProvider) {
      FormMapperI<AddServerRequest> formMapper = serverFormMapperFactory.getFormMapper(gitProvider);
      return renderService.renderPage(formMapper.getTemplate(), formMapper.buildForm(AddServerRequest.builder().gitProvider(gitProvider).build()));
   }


   /**
    * A null id, or an id with no stored row, falls back to the empty add-repository form.
    */
   public String buildFormForEditRepository(Integer repoId) {
      if (Objects.nonNull(repoId)) {
         DBRepoData dbRepoData = activeObjects.get(DBRepoData.class, repoId);
         if (Objects.nonNull(dbRepoData)) {
            String url = dbRepoData.getUrlName();
            Map<String, Object> context = contextProvider.getEditContext(url, repoId);
            // Decoding has to come before the clone-type branch, because both branches read or
            // check credentials. Its return value is not used, so later steps rely on the decoded
            // values being set on this same object.
            repositoryService.decodeRepositoryData(dbRepoData);
            // True selects the username/password/token path and false selects the SSH key path.
            if (dbRepoData.getCloneType()) {
               context.putAll(buildFormForEditRegularRepo(dbRepoData));
            } else {
               context.putAll(buildFormForEditSSHRepo(repoId, dbRepoData));
            }

            return renderService.renderPage(REPO_CONFIG_TEMPLATE, context);
         }
      }
      return renderService.renderPage(REPO_CONFIG_TEMPLATE, contextProvider.getAddNewRepoContext());
   }

   private Map<String, Object> buildFormForEditRegularRepo(DBRepoData repo) {
      // Visibility is checked against the remote on every edit. A repository found to be public
      // has its stored username and token cleared, and the row is saved immediately.
      if (gitCredentialValidator.isRepoPrivate(repo.getUrlName())) {
         return getEditFormForPrivateRepo(repo);
      } else {
         // public repository: stored credentials are not needed
         repo.setUserName("");
         repo.setAccessToken("");
         repositoryService.save(repo);
         return contextProvider.getEditPublicRepoContext();
      }
   }

   private Map<String, Object> getEditFormForPrivateRepo(DBRepoData repo) {
      // When all three credential fields are empty there is nothing to check, so the
      // add-credentials form for the provider is shown.
      if (StringUtils.isEmpty(repo.getUserName()) && StringUtils.isEmpty(repo.getPassword()) && StringUtils.isEmpty(repo.getAccessToken())) {
         return contextProvider
                 .getDoGetAddCredsContextWithProvider(GitProvider.fromString(repo.getGitProvider()));
      } else {
         Map<String, Object> context = contextProvider.
                 getDoGetPrivateRepoContext(GitProvider.fromString(repo.getGitProvider()));
         try {
            // A false result and any of the caught exceptions both set the same flag, so the page
            // shows the wrong-credentials message in either case.
            if (!gitCredentialValidator.checkRegularGitCreds(
                    TransferUtil.dBRepoDataToAddRepositoryTransfer(repo)
            )) {
               context.put("wrong-credentials-message", true);
            }
         } catch (GitCredentialException | MalformedURLException | GitAPIException gce) {
            context.put("wrong-credentials-message", true);
         }
         return context;
      }
   }

   private Map<String, Object> buildFormForEditSSHRepo(int repoId, DBRepoData repo) {
      String gitProvider = repo.getGitProvider();
      String url = repo.getUrlName();
      String sshPhrase = repo.getSshPassphrase();
      String sshKeyPath = "";
      File sshKeyFile = null;
      GitProvider provider = GitProvider.fromString(gitProvider);

      // If the key path cannot be resolved, the error is reported and sshKeyFile stays null, which
      // leads to the add-credentials branch below.
      try {
         sshKeyPath = RepoPathUtil.getPathToSshKey(url, provider);
         sshKeyFile = new File(sshKeyPath);
      } catch (IOException e) {
         SentrySender.sendErrors(e);
         e.printStackTrace();
      }
      // The key file must exist and be non-empty to be checked. A missing or zero-length file
      // removes the repository's commits and branches and shows the add-credentials form.
      if (Objects.nonNull(sshKeyFile) && sshKeyFile.exists() && sshKeyFile.length() > 0) {
         Map<String, Object> context = contextProvider.getDoGetSshRepoContext();
         // The stored key is passed by its path with the flag set to false, while the add flow
         // passes the submitted key value with the flag set to true.
         if (!gitCredentialValidator
                 .checkSSHGitCreds(url, SSHUtils.createTransportConfigCallback(
                         sshKeyPath, sshPhrase, false))) {
            context.put("wrong-credentials-message", true);
            // A failed SSH check also removes the stored commits and branches, yet the SSH page is
            // still shown, with the warning flag set.
            deleteCommitsAndBranches(repoId);
         }
         return context;
      } else {
         deleteCommitsAndBranches(repoId);
         return contextProvider.getDoGetAddCredsContext();
      }

   }

   public String buildFormForAddRepository(AddRepositoryTransfer transfer) {
      // The duplicate check runs only for new repositories; edits skip it, so the repository being
      // edited is not reported as already existing.
      if (!transfer.isEditRepo()) {
         if (isRepositoryExists(transfer.getUrl())) {
            return renderService.renderPage(REPO_CONFIG_TEMPLATE,
                    contextProvider.showFileExistsError(transfer.getUrl()));
         }
      }
      // SSH is tested before HTTPS. A URL that is neither throws a ValidationException with the
      // message key instead of rendering a page.
      if (transfer.isSSH()) {
         return checkSSHCreds(transfer);
      } else if (transfer.isHttps()) {
         try {
            // An empty string tells the caller the credentials worked and no form is needed; a
            // false result or a caught exception re-renders a form instead.
            if (gitCredentialValidator.checkRegularGitCreds(transfer)) {
               //check success
               return "";
            }
            return handleInvalidCreds(transfer);
         } catch (GitCredentialException | MalformedURLException | GitAPIException gce) {
            return handleInvalidCreds(transfer);
         }
      } else {
         throw new ValidationException("valid-check-error-invalid-repo-url",false);
      }
   }

   private String handleInvalidCreds(AddRepositoryTransfer transfer) {
      // With no credentials submitted, the private-repository form is shown so the user can enter
      // some. Otherwise the invalid-credentials form is shown, carrying repoID when the transfer
      // has one.
      if (StringUtils.isEmpty(transfer.getGitUsername()) &&
              StringUtils.isEmpty(transfer.getGitPassword()) &&
              StringUtils.isEmpty(transfer.getGitToken())) {
         return renderService.renderPage(REPO_CONFIG_TEMPLATE,
                 contextProvider.showPrivateRepoForm(transfer));
      } else {
         Map<String, Object> context = contextProvider.showInvalidCredsForm(transfer);
         if (transfer.getRepoId() != null) {
            context.put("repoID", transfer.getRepoId());
         }
         return renderService.renderPage(REPO_CONFIG_TEMPLATE, context);
      }
   }

   private String checkSSHCreds(AddRepositoryTransfer transfer) {
      String sshKey = transfer.getSshKey();
      // An empty key shows the SSH form for the user to supply one, without contacting the remote.
      if (StringUtils.isEmpty(sshKey)) {
         return renderService.renderPage(REPO_CONFIG_TEMPLATE,
                 contextProvider.showSshForm(transfer));
      }
      TransportConfigCallback transportConfigCallback = SSHUtils.createTransportConfigCallback(
              sshKey, transfer.getPassphrase(), true);
      if (!gitCredentialValidator.checkSSHGitCreds(transfer.getUrl(), transportConfigCallback)) {
         Map<String, Object> context = contextProvider.showInvalidSshCredsForm(transfer);
         return renderService.renderPage(REPO_CONFIG_TEMPLATE, context);
      } else {
         //check success
         return "";
      }
   }

   private boolean isRepositoryExists(String repoURL) {
      DBRepoData repository = repositoryService.getByUrl(repoURL);
      // A stored row counts as existing only when its error flag is false; a row with the error
      // flag set falls through to the second lookup.
      if (Objects.nonNull(repository) && !repository.getErrorStatus()) {
         return true;
      }
      try {
         // The second lookup uses RepoPathUtil to read a URL from the repository config for this
         // URL and provider, then looks that URL up. Unlike the first check, any row found counts,
         // whatever its error flag.
         String urlFromRepoConfig = RepoPathUtil.getUrlFromRepoConfig(repoURL, gitProviderDeterminant.define(repoURL));
         if (StringUtils.isNotEmpty(urlFromRepoConfig)) {
            return Objects.nonNull(repositoryService.getByUrl(urlFromRepoConfig));
         }
      } catch (IOException ioException) {
         // An I/O failure is reported and treated as "does not exist".
         SentrySender.sendErrors(ioException);
         log.error(ioException.getLocalizedMessage());
      }
      return false;
   }


   public void deleteCommitsAndBranches(int repoID) {
      // Ids of zero or below never reach the repository service.
      if (repoID > 0) {
         repositoryService.removeCommitsAndBranchesFromDB(repoID);
      }
   }

   public String buildFormForEditServer(Integer serverId) {
      // Exactly one match renders the edit page with the decoded server data; no match returns an
      // empty string instead of a page.
      DBServer[] servers = activeObjects.find(DBServer.class, Query.select().where("ID = ?", serverId));
      if (servers.length == 1) {
         DBServer server = servers[0];
         server = serverService.decodeServerData(server);
         return renderService.renderPage(SERVER_EDIT_TEMPLATE, contextProvider.getEditServerContext(server));
      }
      return "";
   }
}
