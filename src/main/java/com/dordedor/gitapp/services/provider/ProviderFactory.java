/*
 * Picks the Git host adapter for a GitProvider from the ProviderI beans injected at construction,
 * asking each one's supports() in list order.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

@Scanned
@Named
public class ProviderFactory {

    private List<ProviderI> providers;

    @Inject
    public ProviderFactory(List<ProviderI> providers) {
        this.providers = providers;
    }

    /**
     * Returns the first provider that supports the given one; null when none does.
     */
    public ProviderI getProvider(GitProvider gitProvider) {
        // The stream stops at the first match, so when two providers support the same value the
        // earlier one in the injected list wins, and callers must handle the null result.
        return providers.stream()
                .filter(provider -> provider.supports(gitProvider))
                .findFirst()
                .orElse(null);
    }

}
