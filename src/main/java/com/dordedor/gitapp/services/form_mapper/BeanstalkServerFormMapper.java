/*
 * Supplies the Beanstalk server form. buildForm copies the custom server URL, username, password
 * and access token from an AddServerRequest into a context map, supportProvider claims only
 * BEANSTALK, and getTemplate names the view that reads that map.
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
public class BeanstalkServerFormMapper implements FormMapperI<AddServerRequest> {
    @Override
    public Map<String, Object> buildForm(AddServerRequest addServerRequest) {
        // The keys are the hyphenated names the template looks up, and each value passes through
        // getObjectOrEmpty, so a null field yields "".
        Map<String, Object> context = new HashMap<>();
        context.put("host-url", getObjectOrEmpty(addServerRequest.getCustomServerUrl()));
        context.put("username", getObjectOrEmpty(addServerRequest.getUsername()));
        context.put("password", getObjectOrEmpty(addServerRequest.getPassword()));
        context.put("access-token", getObjectOrEmpty(addServerRequest.getAccessToken()));
        return context;
    }

    @Override
    public boolean supportProvider(GitProvider gitProvider) {
        return GitProvider.BEANSTALK.equals(gitProvider);
    }

    @Override
    public String getTemplate() {
        return "/templates/repo-server-config-page/beanstalk-server.vm";
    }
}
