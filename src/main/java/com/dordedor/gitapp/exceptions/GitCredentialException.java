/*
 * Unchecked wrapper for a failed Git credential check, always carrying the message "Unauthorized!"
 * and the original cause.
 */
package com.dordedor.gitapp.exceptions;

public class GitCredentialException extends RuntimeException {
    public GitCredentialException(Throwable cause) {
        super("Unauthorized!", cause);
    }
}
