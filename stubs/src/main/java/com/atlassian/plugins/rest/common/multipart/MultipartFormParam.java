// Stand-in for a Jira API (com.atlassian.plugins...): written from the app's calls only.
package com.atlassian.plugins.rest.common.multipart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the multipart part a resource method parameter receives. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MultipartFormParam {
    String value();
}
