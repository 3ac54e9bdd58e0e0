/*
 * Collects the string keys the plugin uses for its status, repository and deletion entries as
 * shared constants, so every user of a key refers to one spelling.
 */
package com.dordedor.gitapp;

public final class PluginKeys {
    public static final String ALL = "all";
    public static final String SERVER_STATUS = "server-status";
    public static final String ALL_REPOS = "all-repos";
    public static final String SAVED_REPOS = "saved-repos";
    public static final String CHECKED_REPOS = "checked-repos";
    public static final String REPO_STATUS = "repo-status";
    public static final String REPO_LOADING = "repo-loading";
    public static final String DELETE_ALL_REPOS = "delete-all-repos";
    public static final String DELETE_REPO = "delete-repo";
    public static final String DELETE_SELECTED_REPOS = "delete-selected-repos";
    public static final String DELETE_REPO_BY_CANCEL = "delete-repo-by-cancel";
    public static final String DELETE_SERVER_BY_CANCEL = "delete-server-by-cancel";
    public static final String DEFECTIVE_REPOS = "defective-repos";
    /**
     * These two keys are upper case with underscores, unlike the hyphenated lower-case keys above,
     * so anything that matches them must use this exact form.
     */
    public static final String ACTIVATE_LOGS_SEND = "ACTIVATE_LOGS_SEND";
    public static final String ENABLE_AUTO_UPLOAD = "ENABLE_AUTO_UPLOAD";
}
