/*
 * Reports a ValidationException through SentrySender and turns it into a response whose body is
 * the exception's message.
 */
package com.dordedor.gitapp.exceptions;

import com.dordedor.gitapp.services.SentrySender;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.http.HttpStatus;

@Provider
public class ValidationMapper implements ExceptionMapper<ValidationException> {
    @Override
    public Response toResponse(ValidationException e) {
        SentrySender.sendErrors(e);
        // When isForm is true, the response is 200 OK with the message as body. When it is false,
        // including the default from the no-argument constructor, the response is 422
        // Unprocessable Entity.
        int httpStatus = e.isForm() ?
                HttpStatus.OK.value() : HttpStatus.UNPROCESSABLE_ENTITY.value();
        return Response.status(httpStatus).entity(e.getMessage()).build();
    }
}
