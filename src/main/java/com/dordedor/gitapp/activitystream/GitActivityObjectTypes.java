/*
 * Defines the commit activity object type, which each call creates from one factory rooted at the
 * streams syndication types namespace.
 */
package com.dordedor.gitapp.activitystream;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityObjectTypes;

public class GitActivityObjectTypes {
    private static final ActivityObjectTypes.TypeFactory TYPES = ActivityObjectTypes.newTypeFactory("http://streams.atlassian.com/syndication/types/");

    public static ActivityObjectType commit() {
        return TYPES.newType("commit");
    }
}
