/*
 * JAX-RS provider that reports an AlreadyExistsException through SentrySender and answers with
 * HTTP 409 Conflict.
 */
package com.dordedor.gitapp.exceptions;

import com.dordedor.gitapp.services.SentrySender;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.http.HttpStatus;

@Provider
public class AlreadyExistsMapper implements ExceptionMapper<AlreadyExistsException> {
    @Override
    public Response toResponse(AlreadyExistsException e) {
        SentrySender.sendErrors(e);
        // AlreadyExistsException's only constructor sets no message, so the response body here is
        // null.
        return Response.status(HttpStatus.CONFLICT.value()).entity(e.getMessage()).build();
    }

}
