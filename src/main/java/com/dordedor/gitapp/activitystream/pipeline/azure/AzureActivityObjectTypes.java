/*
 * Supplies the "pipeline" activity object type, created by a type factory within the Activity
 * Streams syndication types namespace given here.
 */
package com.dordedor.gitapp.activitystream.pipeline.azure;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityObjectTypes;

public class AzureActivityObjectTypes
{
    private static final ActivityObjectTypes.TypeFactory TYPES = ActivityObjectTypes.newTypeFactory("http://streams.atlassian.com/syndication/types/");


    public static ActivityObjectType pipeline()
    {
        return TYPES.newType("pipeline");
    }

}
