/*
 * Turns permission exceptions thrown by controllers in the permissions API package into HTTP 400
 * responses, each carrying a RestResult with success set to false and a message. One handler sends
 * the exception's own message. The other builds the message from a key and parameters through
 * MessageHelperBean. Both log at info level with the stack trace.
 */
package com.valdador.pwfl.web.controller.api.administration.permissions.exception;

import com.valdador.pwfl.administration.permissions.exception.DeleteAdminPermissionException;
import com.valdador.pwfl.administration.permissions.exception.EmptyPropertyPermissionException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;
import com.valdador.pwfl.support.ParametrizedRuntimeException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@AllArgsConstructor
@ControllerAdvice(basePackages = {"com.valdador.pwfl.web.controller.api.administration.permissions"})
@Slf4j
public class PermissionsExceptionHandler {

    private final MessageHelperBean messageHelper;

    @ExceptionHandler({EmptyPropertyPermissionException.class, DeleteAdminPermissionException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequestPermissionRuntimeException(RuntimeException e){
        log.info(e.getMessage(), e);
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(ParametrizedEmptyPropertyException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequestParametrizedException(ParametrizedRuntimeException e){
        // The text comes from the exception's message key and parameters, not from getMessage(),
        // so the same text is both logged and returned to the client.
        String exceptionMessage = messageHelper.getMessage(e.getMessageKey(), e.getParameters());
        log.info(exceptionMessage, e);
        return new RestResult(false, exceptionMessage);
    }

}
