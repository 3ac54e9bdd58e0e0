/*
 * Supplies the Bitbucket server form by mapping an AddServerRequest into a context map for its
 * Velocity template; supportProvider matches BITBUCKET only, which leaves out BITBUCKET_SERVER.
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
public class BitbucketServerFormMapper implements FormMapperI<AddServerRequest> {
    @Override
    public Map<String, Object> buildForm(AddServerRequest addServerRequest) {
        // Every value goes through getObjectOrEmpty, so an empty request still yields all four
        // keys holding empty strings rather than nulls, which keeps every field present for the
        // template.
        Map<String, Object> context = new HashMap<>();
        context.put("host-url", getObjectOrEmpty(addServerRequest.getCustomServerUrl()));
        context.put("username", getObjectOrEmpty(addServerRequest.getUsername()));
        context.put("access-token", getObjectOrEmpty(addServerRequest.getAccessToken()));
        context.put("app-password", getObjectOrEmpty(addServerRequest.getAccessToken()));
        return context;
    }

    @Override
    public boolean supportProvider(GitProvider gitProvider) {
        return GitProvider.BITBUCKET.equals(gitProvider);
    }

    @Override
    public String getTemplate() {
        return "/templates/repo-server-config-page/bitbucket-server.vm";
    }
}
