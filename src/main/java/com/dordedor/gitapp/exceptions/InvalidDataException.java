/*
 * Unchecked wrapper for bad retrieved data, carrying the fixed message "Invalid data retrieved!"
 * and its cause.
 */
package com.dordedor.gitapp.exceptions;

public class InvalidDataException extends RuntimeException {
    public InvalidDataException(Throwable throwable) {
        super("Invalid data retrieved!", throwable);
    }
}
