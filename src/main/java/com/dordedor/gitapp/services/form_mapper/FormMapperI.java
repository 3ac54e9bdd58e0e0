/*
 * Mappers turn a request into a template context for the providers they claim.
 */
package com.dordedor.gitapp.services.form_mapper;

import com.dordedor.gitapp.services.gitprovider.GitProvider;

import java.util.Map;
import java.util.Objects;

public interface FormMapperI<T> {

    Map<String, Object> buildForm(T request);

    boolean supportProvider(GitProvider gitProvider);

    String getTemplate();

    /**
     * Null becomes ""; other values are returned unchanged.
     */
    default Object getObjectOrEmpty(Object o) {
        return Objects.isNull(o) ? "" : o;
    }
}
