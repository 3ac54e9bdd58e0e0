/*
 * Supplies the GitHub server form. buildForm copies the request's custom URL, username, password
 * and access token into the context map its template reads, and supportProvider claims only
 * GITHUB, not GITHUB_ENTERPRISE.
 */
package com.dordedor.gitapp.services.form_mapper;

import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

@Scanned
@Named
public class GitHubServerFormMapper implements FormMapperI<AddServerRequest> {

    @Override
    public Map<String, Object> buildForm(AddServerRequest addServerRequest) {
        // A fresh map is made on each call, so contexts are never shared between renders; null
        // request fields become "" through getObjectOrEmpty.
        Map<String, Object> context = new HashMap<>();
        context.put("host-url", getObjectOrEmpty(addServerRequest.getCustomServerUrl()));
        context.put("username", getObjectOrEmpty(addServerRequest.getUsername()));
        context.put("password", getObjectOrEmpty(addServerRequest.getPassword()));
        context.put("access-token", getObjectOrEmpty(addServerRequest.getAccessToken()));
        return context;
    }

    @Override
    public boolean supportProvider(GitProvider gitProvider) {
        return GitProvider.GITHUB.equals(gitProvider);
    }

    @Override
    public String getTemplate() {
        return "/templates/repo-server-config-page/github-server.vm";
    }
}
