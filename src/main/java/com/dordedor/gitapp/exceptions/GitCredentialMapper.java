/*
 * Maps GitCredentialException to HTTP 401 with its message, "Unauthorized!" from its constructor,
 * as body; this mapper does not report to SentrySender.
 */
package com.dordedor.gitapp.exceptions;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.http.HttpStatus;

@Provider
public class GitCredentialMapper implements ExceptionMapper<GitCredentialException> {
    @Override
    public Response toResponse(GitCredentialException e) {
        return Response.status(HttpStatus.UNAUTHORIZED.value()).entity(e.getMessage()).build();
    }
}
