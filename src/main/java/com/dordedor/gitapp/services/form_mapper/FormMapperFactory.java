/*
 * Picks a form mapper for a Git provider from the injected FormMapperI list.
 */
package com.dordedor.gitapp.services.form_mapper;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

@Scanned
@Named
public class FormMapperFactory<T> {

    private List<FormMapperI<T>> formMappers;

    @Inject
    public FormMapperFactory(List<FormMapperI<T>> formMappers) {
        this.formMappers = formMappers;
    }

    /**
     * Returns the first match in list order, so if two mappers claim a provider the earlier one
     * wins; returns null when none matches.
     */
    public FormMapperI<T> getFormMapper(GitProvider gitProvider) {
        return formMappers.stream()
                .filter(formMapper -> formMapper.supportProvider(gitProvider))
                .findFirst()
                .orElse(null);
    }

}
