/*
 * Builds the template context for the Azure DevOps server form, which carries only the access
 * token, and names the Velocity template that renders it.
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
public class AzureServerFormMapper implements FormMapperI<AddServerRequest> {
    @Override
    public Map<String, Object> buildForm(AddServerRequest addServerRequest) {
        Map<String, Object> context = new HashMap<>();
        // A null token becomes an empty string, so the form field renders blank rather than
        // missing.
        context.put("access-token", getObjectOrEmpty(addServerRequest.getAccessToken()));
        return context;
    }

    @Override
    public boolean supportProvider(GitProvider gitProvider) {
        return GitProvider.AZURE.equals(gitProvider);
    }

    @Override
    public String getTemplate() {
        return "/templates/repo-server-config-page/azure-server.vm";
    }
}
