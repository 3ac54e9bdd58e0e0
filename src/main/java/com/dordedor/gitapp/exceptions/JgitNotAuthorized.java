package com.dordedor.gitapp.exceptions;

/**
 * An exception for when JGit access to a repository is not authorized.
 */
public class JgitNotAuthorized extends RuntimeException {
}
