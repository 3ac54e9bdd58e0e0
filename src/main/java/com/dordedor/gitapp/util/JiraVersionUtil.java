/*
 * Reads the running Jira version and compares it with a dotted version string.
 */
package com.dordedor.gitapp.util;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;

public class JiraVersionUtil {

    /**
     * True only when the running version is strictly higher in its first three numbers, and the
     * argument needs at least three numeric parts. E.g. running 8.13.1 against "8.5.0": the majors
     * tie and 13 > 5, so the result is true. Equal versions give false.
     */
    public static boolean isVersionGreaterThan(String version){
        String[] splitVersion = version.split("\\.");
        BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
        int[] versionNumbers = buildUtilsInfo.getVersionNumbers() ;
        if(versionNumbers[0]>Integer.parseInt(splitVersion[0])){
            return true;
        } else if(versionNumbers[0]==Integer.parseInt(splitVersion[0]) && versionNumbers[1]>Integer.parseInt(splitVersion[1])){
            return true;
        } else if(versionNumbers[0]==Integer.parseInt(splitVersion[0]) && versionNumbers[1]==Integer.parseInt(splitVersion[1]) && versionNumbers[2]>Integer.parseInt(splitVersion[2])){
            return true;
        }
        return false;
    }

    public static String getCurrentVersion(){
        BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
        return buildUtilsInfo.getVersion();
    }
}
