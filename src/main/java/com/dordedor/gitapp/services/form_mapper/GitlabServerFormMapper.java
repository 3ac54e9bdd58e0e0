/*
 * Supplies the GitLab form for both the GITLAB and GITLAB_E providers. buildForm records which
 * provider was chosen, plus the URL, token, username and password, so the one template that
 * getTemplate names serves both.
 */
package com.dordedor.gitapp.services.form_mapper;

import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Named;

@Scanned
@Named
public class GitlabServerFormMapper implements FormMapperI<AddServerRequest> {
    @Override
    public Map<String, Object> buildForm(AddServerRequest addServerRequest) {
        Map<String, Object> context = new HashMap<>();
        GitProvider gitProvider = addServerRequest.getGitProvider();
        // A missing provider defaults to GITLAB. The value stored is the enum itself, not a
        // string, and it does not pass through getObjectOrEmpty.
        context.put("choseProvider", Objects.isNull(gitProvider) ? GitProvider.GITLAB : gitProvider);
        context.put("host-url", getObjectOrEmpty(addServerRequest.getCustomServerUrl()));
        context.put("access-token", getObjectOrEmpty(addServerRequest.getAccessToken()));
        context.put("username", getObjectOrEmpty(addServerRequest.getUsername()));
        context.put("password", getObjectOrEmpty(addServerRequest.getPassword()));
        return context;
    }

    @Override
    public boolean supportProvider(GitProvider gitProvider) {
        // GITLAB_E_9 is not matched here.
        return GitProvider.GITLAB.equals(gitProvider) || GitProvider.GITLAB_E.equals(gitProvider);
    }

    @Override
    public String getTemplate() {
        return "/templates/repo-server-config-page/gitlab-server.vm";
    }
}
