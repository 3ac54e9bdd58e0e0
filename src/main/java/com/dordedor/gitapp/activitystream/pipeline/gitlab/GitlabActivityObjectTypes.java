/*
 * Declares the activity-stream object type "pipeline" in the streams syndication type namespace,
 * which the filter option provider pairs with the post verb.
 */
package com.dordedor.gitapp.activitystream.pipeline.gitlab;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityObjectTypes;

public class GitlabActivityObjectTypes {
    private static final ActivityObjectTypes.TypeFactory TYPES =
            ActivityObjectTypes.newTypeFactory("http://streams.atlassian.com/syndication/types/");

    public static ActivityObjectType pipeline() {
        return TYPES.newType("pipeline");
    }
}
