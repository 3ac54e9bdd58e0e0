/*
 * Supplies the Gitea server form, whose context holds just the custom server URL and the access
 * token, for the GITEA provider only.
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
public class GiteaServerFormMapper implements FormMapperI<AddServerRequest> {
    @Override
    public Map<String, Object> buildForm(AddServerRequest addServerRequest) {
        // Both values pass through getObjectOrEmpty, so a request with no URL or token still
        // yields both keys, each holding ""; no username or password key is set.
        Map<String, Object> context = new HashMap<>();
        context.put("host-url", getObjectOrEmpty(addServerRequest.getCustomServerUrl()));
        context.put("access-token", getObjectOrEmpty(addServerRequest.getAccessToken()));
        return context;
    }

    @Override
    public boolean supportProvider(GitProvider gitProvider) {
        return GitProvider.GITEA.equals(gitProvider);
    }

    @Override
    public String getTemplate() {
        return "/templates/repo-server-config-page/gitea-server.vm";
    }
}
