package com.jalvelio.validation;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.response.ErrorInfo;
import com.jalvelio.validation.response.FieldProperty;
import com.jalvelio.validation.response.FieldUnit;
import com.jalvelio.validation.response.InvalidParameter;
import com.jalvelio.validation.response.RestResponseStatus;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.ErrorResponse;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Error handler that logs exceptions thrown while handling REST requests
 * and turns them into ErrorInfo responses.
 */
@ControllerAdvice
public class RestErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestErrorHandler.class);

    @Autowired
    private StringResource stringResource;


    /**
     * Error content with processing type Validation Exception
     *
     * @param request - Servlet method
     * @param ex      - validation exception
     * @return - 400 error (server received request, but
     * can't process it because of the invalid content)
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public
    @ResponseBody
    ResponseEntity<ErrorInfo> processValidationError(HttpServletRequest request,
                                                     MethodArgumentNotValidException ex) {

        // Same log format as the other handlers, with the request source shown as e.g. "
        // (role_admin)" or an empty string.
        LOGGER.error(stringResource.format("validation.error.handling.request",
                request.getMethod(),
                request.getPathInfo(),
                request.getRemoteAddr(),
                request.getRemotePort(),
                getRequestSourceForLog()),
                ex);

        final List<FieldError> fieldErrors = ex.getBindingResult().getFieldErrors();
        final List<ObjectError> globalErrors = ex.getBindingResult().getGlobalErrors();
        // Field errors come first and global errors after them; each maps to one entry holding a
        // name and the default message.
        List<InvalidParameter> parameters = new ArrayList<>(fieldErrors.size() + globalErrors.size());
        fieldErrors.forEach(fieldError -> parameters.add(
                new InvalidParameter(fieldError.getField(), fieldError.getDefaultMessage())));
        globalErrors.forEach(globalError -> parameters.add(
                new InvalidParameter(globalError.getObjectName(), globalError.getDefaultMessage())));

        ErrorInfo info = ErrorInfo.builder()
                .type(buildErrorType("validation.type.invalid.params"))
                .title(stringResource.format("validation.title.invalid.params"))
                .invalidParams(parameters)
                .build();

        return ResponseEntity.badRequest()
                .body(info);
    }

    /**
     * Error handling for media type is not supported on some
     * servlet method (method is not configured for this)
     *
     * @param request - servlet request
     * @param ex      - Web exception
     * @return - ErrorInfo for sending it back to the user
     * (with UNSUPPORTED_MEDIA_TYPE type)
     */

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    protected
    @ResponseBody
    ResponseEntity<Object> processMediaTypeNotSupported(HttpServletRequest request,
                                                        HttpMediaTypeNotSupportedException ex) {
        LOGGER.error(stringResource.format("validation.error.handling.request",
                request.getMethod(),
                request.getPathInfo(),
                request.getRemoteAddr(),
                request.getRemotePort(),
                getRequestSourceForLog()), ex);

        final ErrorInfo error = ErrorInfo.builder()
                .type(buildErrorType("validation.type.invalid.mediatype"))
                .title(stringResource.format("validation.title.invalid.mediatype", ex.getContentType()))
                .build();

        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).body(error);
    }

    /**
     * Handles AccessDeniedException thrown by the spring security framework.
     *
     * @param request - HTTP request
     * @param ex      - AccessDeniedException {@literal 403}
     * @return AccessDenied exception detail for viewing
     */
    @ExceptionHandler(AccessDeniedException.class)
    protected
    @ResponseBody
    ResponseEntity<Object> processAccessDeniedException(HttpServletRequest request, AccessDeniedException ex) {

        // Unlike the other handlers, this logs no exception, so no stack trace is written for a
        // denied request.
        LOGGER.error(stringResource.format("validation.access.denied.log",
                request.getMethod(), request.getPathInfo(), request.getRemoteAddr(),
                request.getRemotePort(), getRequestSourceForLog()));
        final ErrorInfo info = ErrorInfo.builder()
                .type(buildErrorType("validation.access.denied"))
                .title(ex.getMessage())
                .build();
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(info);
    }

    /**
     * Handles cases where a HTTP Request method is not configured to be served on the
     * controller.
     *
     * @param request - HTTP request
     * @param ex      - HttpRequestMethodNotSupportedException {@literal 405}
     * @return HttpRequestMethodNotSupportedException
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    protected
    @ResponseBody
    ResponseEntity<Object> processRequestMethodNotSupported(HttpServletRequest request,
                                                            HttpRequestMethodNotSupportedException ex) {
        LOGGER.error(stringResource.format("validation.error.handling.request",
                request.getMethod(),
                request.getPathInfo(),
                request.getRemoteAddr(),
                request.getRemotePort(),
                getRequestSourceForLog()),
                ex);

        final ErrorInfo info = ErrorInfo.builder()
                .type(buildErrorType("validation.type.method.not.supported"))
                .title(ex.getMessage())
                .build();
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(info);
    }

    /**
     * Method to process exception of type HttpMessageNotReadableException
     *
     * @param request - HTTP request
     * @param ex      - HttpMessageNotReadableException
     * @return - Http Error response
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public
    @ResponseBody
    ResponseEntity<ErrorInfo> processMessageError(HttpServletRequest request, HttpMessageNotReadableException ex) {
        LOGGER.error(stringResource.format("validation.error.handling.request",
                request.getMethod(),
                request.getPathInfo(),
                request.getRemoteAddr(),
                request.getRemotePort(),
                getRequestSourceForLog()), ex);

        List<FieldProperty> properties = new ArrayList<>();
        // Field names come only from a Jackson mapping cause; any other cause gives an empty
        // property list.
        if (ex.getCause() instanceof JsonMappingException) {
            final JsonMappingException invalidMapping = (JsonMappingException) ex.getCause();
            final List<JsonMappingException.Reference> referencePaths = invalidMapping.getPath();
            for (JsonMappingException.Reference reference : referencePaths) {
                // Array positions in the path have no field name and are skipped. For a path like
                // items[2].name, the entries are "items" and "name".
                if (reference.getFieldName() != null) {
                    properties.add(new FieldProperty(
                            reference.getFieldName(), FieldUnit.FIELD, stringResource.format("validation.message.not.readable.field")));
                }
            }
        }

        ErrorInfo info = ErrorInfo.builder()
                .type(buildErrorType("validation.type.message.not.readable"))
                .title(stringResource.format("validation.title.message.not.readable"))
                .properties(properties)
                .build();

        return ResponseEntity.badRequest()
                .body(info);
    }


    /**
     * Builds the error reason based on the value provided in the related annotation ResponseStatus or RestResponseStatus.
     * If such value is empty then it defaults to given exception's message.
     * ---
     * Method for internal use only.
     *
     * @param reasonSupplier - related supplier that provides values for the reason
     * @param x              - the actual exception.
     * @return the error reason given by the supplier, or the exception message
     * if the supplier gives an empty value
     */
    private String buildReasonFrom(Supplier<String> reasonSupplier, Exception x) {
        String reason = reasonSupplier.get();
        // An empty annotation reason falls back to the exception message, which may be null.
        return reason.isEmpty() ? x.getMessage() : reason;
    }

    /**
     * The basic error handler, that is able to process all other exceptions and send the appropriate response
     *
     * @param request - incoming request
     * @param ex      - exception that has been thrown by the RestController
     * @return Error response with concrete HTTP status code
     */
    @ExceptionHandler(Exception.class)
    public
    @ResponseBody
    ResponseEntity<ErrorInfo> processGeneralExceptionError(HttpServletRequest request, Exception ex) {
        LOGGER.error(stringResource.format("validation.error.handling.request.detail",
                request.getMethod(),
                request.getPathInfo(),
                request.getRemoteAddr(),
                request.getRemotePort(),
                getRequestSourceForLog(),
                getMessage(ex)), ex);
        String reason = ex.getMessage();
        // With neither annotation present, the status is the one Spring's own errors carry (400 for a
        // missing request parameter, 404 for an unknown route), else 500; the reason is the raw
        // exception message.
        HttpStatus status = ex instanceof ErrorResponse
                ? HttpStatus.valueOf(((ErrorResponse) ex).getStatusCode().value())
                : HttpStatus.INTERNAL_SERVER_ERROR;
        String titleKey = null;
        ResponseStatus responseStatusAnnot = AnnotatedElementUtils.findMergedAnnotation(ex.getClass(), ResponseStatus.class);
        if (null != responseStatusAnnot) {
            status = responseStatusAnnot.value();
            // ResponseStatus is looked up first, so that RestResponseStatus, looked up next, can
            // replace both the status and the reason.
            reason = buildReasonFrom(responseStatusAnnot::reason, ex);
        }
        /*
            So if annotated with RestResponseStatus, even if the ResponseStatus is declared
            it will be overwritten by the value of this annotation
         */
        RestResponseStatus restResponseStatusAnnot = AnnotatedElementUtils.findMergedAnnotation(ex.getClass(), RestResponseStatus.class);
        if (null != restResponseStatusAnnot) {
            status = restResponseStatusAnnot.value();
            reason = buildReasonFrom(restResponseStatusAnnot::reason, ex);
            titleKey = restResponseStatusAnnot.title();

        }
        // A title key exists only when RestResponseStatus is present; otherwise the title is the
        // HTTP reason phrase, e.g. "Internal Server Error".
        final String title = null != titleKey ? stringResource.getString(titleKey) : status.getReasonPhrase();
        // The reason is resolved as a resource key; a null reason gives an empty detail.
        final String resolvedReason = null != reason ? stringResource.getString(reason) : "";
        final ErrorInfo info = ErrorInfo.builder()
                .type(buildErrorType("validation.type.generic"))
                .title(title)
                .detail(resolvedReason)
                .build();
        return ResponseEntity.status(status).body(info);
    }

    private String getRequestSourceForLog() {
        return getRequestSource().map(s -> " (" + s + ")").orElse("");
    }

    private Optional<String> getRequestSource() {
        // Only the first granted authority is reported, lower-cased. Without authentication, the
        // result is empty.
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext != null) {
            Authentication auth = securityContext.getAuthentication();
            if (auth != null) {
                Iterator<? extends GrantedAuthority> iter = auth.getAuthorities().iterator();
                if (iter.hasNext()) {
                    return Optional.of(iter.next().getAuthority().toLowerCase());
                }
            }
        }
        return Optional.empty();
    }

    private String getMessage(Exception ex) {
        String message = ex.getMessage();
        if (Strings.isNullOrEmpty(message)) {
            message = stringResource.getString("validation.title.generic");
        }
        return message;
    }

    private String buildErrorType(String type) {
        // The type is the base URL resource followed by the specific type resource.
        return stringResource.format("validation.type.base.url") + stringResource.format(type);
    }

}
