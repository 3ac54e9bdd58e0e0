/*
 * Unchecked exception with no message or cause, answered with HTTP 409 by AlreadyExistsMapper.
 */
package com.dordedor.gitapp.exceptions;

public class AlreadyExistsException extends RuntimeException{}
