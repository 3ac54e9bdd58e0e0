/*
 * Builds the template context maps for the repository and server configuration forms. Every
 * repository form map starts with the Jira version flags from setupFormValid, then adds flags that
 * choose the form variant (private, ssh, edit, message keys) and the field values. Fresh forms get
 * empty-string credential fields, while the invalid-credentials form echoes the submitted ones.
 * getEditServerContext works separately, choosing which credential inputs a server form offers
 * from its provider.
 */
package com.dordedor.gitapp.web.contextproviders;

import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.misc.LicenseService;
import com.dordedor.gitapp.util.JiraVersionUtil;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ConfigServletContextProvider {

    /**
     * Feeds the licenseIsValid key, which only the four forms built from a submitted
     * AddRepositoryTransfer set.
     */
    private final LicenseService licenseService;

    @Inject
    public ConfigServletContextProvider(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public Map<String, Object> showPrivateRepoForm(AddRepositoryTransfer transfer) {
        // Double-brace initialisation makes an anonymous HashMap subclass on each call; the
        // version flags go in first and the form keys follow.
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("private-repo", true);
            put("edit", false);
            put("git-credentials-message", true);
            put("repourl", transfer.getUrl());
            // Username, password, token and passphrase start empty, so only the URL and provider
            // from the transfer reach this form.
            put("git-username", "");
            put("git-password", "");
            put("access-token", "");
            put("passphrase", "");
            put("git-provider", transfer.getGitProvider());
            put("licenseIsValid", licenseService.licenseIsValid());
        }};
    }

    public Map<String, Object> showSshForm(AddRepositoryTransfer transfer) {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("licenseIsValid", licenseService.licenseIsValid());
            put("ssh-credentials-message", true);
            put("ssh", true);
            put("edit", false);
            put("repourl", transfer.getUrl());
            put("git-provider", transfer.getGitProvider());
            put("ssh-key", "");
            put("passphrase", "");
        }};
    }

    public Map<String, Object> showInvalidCredsForm(AddRepositoryTransfer transfer) {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("private-repo", true);
            put("wrong-credentials-message", true);
            // Unlike the other forms, the rejected username, password and token are put back so
            // the user can correct them; passphrase is null here rather than an empty string.
            put("git-username", transfer.getGitUsername());
            put("git-password", transfer.getGitPassword());
            put("access-token", transfer.getGitToken());
            put("passphrase", null);
            put("repourl", transfer.getUrl());
            put("git-provider", transfer.getGitProvider());
            put("licenseIsValid", licenseService.licenseIsValid());
        }};
    }

    public Map<String, Object> showInvalidSshCredsForm(AddRepositoryTransfer transfer) {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("ssh", true);
            put("wrong-credentials-message", true);
            // For a rejected SSH login the key and passphrase are cleared rather than echoed.
            put("ssh-key", "");
            put("passphrase", "");
            put("repourl", transfer.getUrl());
            put("git-provider", transfer.getGitProvider());
            put("licenseIsValid", licenseService.licenseIsValid());
        }};
    }

    /**
     * Carries only the version flags, the message flag and the URL; there are no license or
     * provider keys.
     */
    public Map<String, Object> showFileExistsError(String repoUrl) {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("file-exists-message", true);
            put("repourl", repoUrl);
        }};
    }

    public Map<String, Object> getEditContext(String url, Integer repoID) {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("edit", true);
            put("repourl", url);
            // repoID, together with edit set to true, identifies the stored repository being
            // edited.
            put("repoID", repoID);
        }};
    }

    public Map<String, Object> getAddNewRepoContext() {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("repourl", "");
            put("git-username", "");
            put("git-password", "");
            put("access-token", "");
            put("ssh-key", "");
            put("passphrase", "");
        }};
    }

    public Map<String, Object> getDoGetPrivateRepoContext(GitProvider gitProvider) {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("private-repo", true);
            put("git-provider", gitProvider);
            put("access-token", "");
            put("git-username", "");
            put("git-password", "");
        }};
    }

    public Map<String, Object> getDoGetSshRepoContext() {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("ssh", true);
            put("ssh-key", "");
            put("passphrase", "");
        }};
    }

    public Map<String, Object> getDoGetAddCredsContext() {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("private-repo", true);
            put("git-username", "");
            put("git-password", "");
            put("access-token", "");
            put("git-credentials-message", true);
        }};
    }

    /**
     * Same keys as getDoGetAddCredsContext plus the chosen provider.
     */
    public Map<String, Object> getDoGetAddCredsContextWithProvider(GitProvider gitProvider) {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            put("private-repo", true);
            put("git-username", "");
            put("git-password", "");
            put("access-token", "");
            put("git-credentials-message", true);
            put("git-provider", gitProvider);
        }};
    }

    public Map<String, Object> getEditPublicRepoContext() {
        return new HashMap<String, Object>() {{
            putAll(setupFormValid());
            // private-repo is explicitly false here, unlike the other forms, which set it true or
            // omit it.
            put("private-repo", false);
        }};
    }

    /**
     * Each flag is added only when isVersionGreaterThan returns false for its threshold: "7.9.0"
     * for the spinner flag and "7.1.9" for the form-validation flag. A new map is returned on each
     * call, so callers may add to it.
     */
    private Map<String, Object> setupFormValid() {
        Map<String, Object> context = new HashMap<>();
        if (!JiraVersionUtil.isVersionGreaterThan("7.9.0")) {
            context.put("old-spin-progbar-version", true);
        }
        if (!JiraVersionUtil.isVersionGreaterThan("7.1.9")) {
            context.put("old-form-valid-version", true);
        }
        return context;
    }

    public Map<String, Object> getEditServerContext(DBServer dbServer) {
        Map<String, Object> map = new HashMap<>();
        resolveFieldsByServerData(map, dbServer);
        // A null or empty group filter becomes "", so this key is never null.
        map.put("groupFilter", StringUtils.isEmpty(dbServer.getGroupFilter()) ? "" : dbServer.getGroupFilter());
        map.put("id", dbServer.getID());
        // The provider goes in as the raw string stored on the server, not the parsed enum.
        map.put("provider", dbServer.getGitProvider());
        return map;
    }


    /**
     * Marks with true which credential inputs the server form needs, by provider. GITHUB, GITLAB,
     * GITLAB_E, AZURE and GITEA get accessToken; GITHUB_ENTERPRISE, GITLAB_E_9 and BEANSTALK get
     * username, password and accessToken; BITBUCKET gets username and password. Any other provider
     * adds nothing, not even url. The same map is mutated and returned.
     */
    private Map<String, Object> resolveFieldsByServerData(Map<String, Object> map, DBServer server) {
        switch (GitProvider.fromString(server.getGitProvider())) {
            case GITHUB:
            case GITLAB:
            case GITLAB_E:
            case AZURE:
            case GITEA:
                map.put("url", server.getUrlName());
                map.put("accessToken", true);
                break;
            case GITHUB_ENTERPRISE:
            case GITLAB_E_9:
            case BEANSTALK:
                map.put("url", server.getUrlName());
                map.put("username", true);
                map.put("password", true);
                map.put("accessToken", true);
                break;
            case BITBUCKET:
                map.put("url", server.getUrlName());
                map.put("username", true);
                map.put("password", true);
                break;
            default:
                break;
        }
        return map;
    }
}
