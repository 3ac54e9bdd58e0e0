/*
 * Catch-all JAX-RS provider for any Exception: it reports the error through SentrySender and
 * returns HTTP 500 with the message as body. JAX-RS picks the mapper for the nearest exception
 * type, so the more specific mappers take precedence.
 */
package com.dordedor.gitapp.exceptions;

import com.dordedor.gitapp.services.SentrySender;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.http.HttpStatus;

@Provider
public class ExceptionsMapper implements ExceptionMapper<Exception> {

    @Override
    public Response toResponse(Exception e) {
        SentrySender.sendErrors(e);
        return Response.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).entity(e.getMessage()).build();
    }
}
