/*
 * Unchecked validation failure carrying a message, an optional cause and an isForm flag that
 * ValidationMapper reads to choose the HTTP status.
 */
package com.dordedor.gitapp.exceptions;

public class ValidationException extends RuntimeException {
    private boolean isForm = false;

    public ValidationException(Throwable throwable, String message, boolean isForm) {
        super(message, throwable);
        this.isForm = isForm;
    }

    public ValidationException(String message, boolean isForm) {
        super(message);
        this.isForm = isForm;
    }

    /**
     * Leaves the message null and isForm false, so the mapper answers 422 with an empty body.
     */
    public ValidationException() {
    }

    public boolean isForm() {
        return isForm;
    }

    public void setForm(boolean form) {
        isForm = form;
    }
}
