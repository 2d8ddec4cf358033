package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import jakarta.annotation.Nonnull;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.security.cert.CertificateExpiredException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Translate request errors to a {@link StoragePlatformException}.
 *
 */
public class ErrorManager {

	private final StringResource strRes;
	private final ObjectMapper objectMapper;
	
	/**
	 * @param objectMapper An {@link ObjectMapper}.
	 */
	public ErrorManager(@Nonnull StringResource strRes, ObjectMapper objectMapper) {
		Preconditions.checkNotNull(strRes, "strRes");
		
		this.strRes = strRes;
		this.objectMapper = objectMapper;
	}
	
	/**
	 * Convert a {@link InterruptedException} to a
	 * {@link StoragePlatformRequestInterruptedException}. 
	 * @param request The interrupted request.
	 * @param e The interrupted exception.
	 * @return a {@link StoragePlatformRequestInterruptedException}
	 */
	public StoragePlatformRequestInterruptedException handleRequestInterrupted(Request request, InterruptedException e) {
		return new StoragePlatformRequestInterruptedException(request, e);
	}

	/**
	 * Convert a {@link InterruptedIOException} to a
	 * {@link StoragePlatformRequestInterruptedException}. 
	 * @param request The interrupted request.
	 * @param e The interrupted exception.
	 * @return a {@link StoragePlatformRequestInterruptedException}
	 */
	StoragePlatformRequestInterruptedException handleRequestInterrupted(Request request, InterruptedIOException e) {
		if (e instanceof StoragePlatformRequestInterruptedException) {
			return (StoragePlatformRequestInterruptedException)e;
		}
		return new StoragePlatformRequestInterruptedException(request, e);
	}
	
	/**
	 * Convert a {@link TimeoutException} to a
	 * {@link StoragePlatformRequestFailedException}. 
	 * @param request The request which timed out.
	 * @param e The timeout exception.
	 * @return a {@link StoragePlatformRequestFailedException}
	 */
	StoragePlatformRequestFailedException handleRequestTimeout(Request request, TimeoutException e) {
		return new StoragePlatformRequestFailedException(request, e);
	}
	
	/**
	 * Convert an {@link ExecutionException} to a
	 * {@link StoragePlatformRequestFailedException}.
	 * @param request The failed request.
	 * @param e The execution exception.
	 * @return a {@link StoragePlatformRequestFailedException}
	 */
	StoragePlatformRequestFailedException handleRequestException(Request request, ExecutionException e) {
		// Causes are tested in order: connection failures first, then a 407 proxy response, the
		// TLS handshake, a closed channel and finally an expired certificate at the root cause;
		// anything else is wrapped as it stands.
		StoragePlatformRequestFailedException exception;
		Throwable cause = e.getCause();
		if (cause instanceof UnresolvedAddressException || cause instanceof ConnectException || cause instanceof EOFException) {
			exception = new StoragePlatformRequestFailedException(
					request,
					MessageFormat.format(
							strRes.getString("cannot.connect.to.storage.platform.0.1"),
							request.getHost(),
							request.getPort()));
			// The original cause is kept as suppressed so the localized message replaces it
			// without losing the stack trace.
			exception.addSuppressed(cause);
			return exception;
		}
		if (cause instanceof HttpResponseException) {
			// Only 407 gets its own message; any other HTTP error status falls through to the
			// later checks.
			int status= ((HttpResponseException)cause).getResponse().getStatus();
			if (HttpStatus.PROXY_AUTHENTICATION_REQUIRED_407 == status) {
				exception = new StoragePlatformRequestFailedException(
						request,
						strRes.getString("proxy.server.requires.authentication"));
				exception.addSuppressed(cause);
				return exception;
			}
		}
		if (cause instanceof SSLHandshakeException) {
			exception = new StoragePlatformRequestFailedException(
					request,
					strRes.format(
							"cannot.connect.to.storage.platform.0.1.2",
							request.getHost(),
							request.getPort(),
							strRes.getString("cannot.connect.to.storage.platform.ssl.handshake")));
			exception.addSuppressed(cause);
			return exception;
		}
		if (cause instanceof ClosedChannelException) {
			exception = new StoragePlatformRequestFailedException(
					request,
					strRes.format(
							"cannot.connect.to.storage.platform.0.1.2",
							request.getHost(),
							request.getPort(),
							strRes.getString("cannot.connect.to.storage.platform.closed.channel")));
			exception.addSuppressed(cause);
			return exception;
		}
		// Certificate expiry can sit several causes deep, so the root cause is examined rather
		// than the direct cause.
		Throwable rootCause = Throwables.getRootCause(e);
		if (rootCause instanceof CertificateExpiredException) {
			String message = rootCause.getMessage();
			String notAfter = "NotAfter:";
			// The "NotAfter:" prefix is stripped so only the date text goes into the message, e.g.
			// "NotAfter: X" becomes " X".
			if (message.startsWith(notAfter)) {
				message = message.substring(notAfter.length());
			}
			exception = new StoragePlatformRequestFailedException(
					request,
					MessageFormat.format(
							strRes.getString("the.certificate.on.storage.platform.0.1.expired.on.2"),
							request.getHost(),
							request.getPort(),
							message));
			// The direct cause is suppressed here, not the root cause, so the whole chain stays
			// visible.
			exception.addSuppressed(cause);
			return exception;
		}
		return new StoragePlatformRequestFailedException(request, cause);		
	}

	/**
	 * Resolve the response in errorList into a {@link StoragePlatformException}.
	 * <p>If there is more than one error, subsequent errors will be added
	 * {@link Throwable#addSuppressed(Throwable) as suppressed} to the
	 * {@link StoragePlatformException} that is returned.</p>
	 * @param status The status code of the response that caused the error. 
	 * @param errorList Information about the error.
	 * @return a {@link StoragePlatformException}
	 */
	public StoragePlatformException resolve(final int status, ErrorList errorList) {
		Preconditions.checkNotNull(errorList, "errorList");
		// An empty list is rejected because the first error becomes the thrown exception and there
		// would be nothing to return.
		Preconditions.checkArgument(!errorList.getErrors().isEmpty(), "no errorList");
		
		StoragePlatformException exception = null;
		for(ErrorList.Error error : errorList.getErrors()) {
			// Resolve is called with a null reason, so for unknown codes the result carries only
			// the code and the server's message.
			StoragePlatformException ex = resolveError(status, null, error);
			if (exception == null) {
				exception = ex;
			}
			else {
				exception.addSuppressed(ex);
			}
		}
		// This is unreachable after the emptiness check; it guards against a list that yields no
		// elements.
		if (exception == null) {
			throw new NullPointerException("exception");
		}
		return exception;
	}
	
	/**
	 * Resolve the {@link ContentResponse response} into a {@link StoragePlatformException}.
	 * <p>If there is more than one error, subsequent errors will be added
	 * {@link Throwable#addSuppressed(Throwable) as suppressed} to the
	 * {@link StoragePlatformException} that is returned.</p>
	 * @param response The response.
	 * @return a {@link StoragePlatformException}
	 */
	StoragePlatformException resolve(final int status, ContentResponse response)
			throws IOException {
		// The status must be an error; a 2xx status fails as an illegal argument.
		Preconditions.checkArgument(!HttpStatus.isSuccess(status), "success status expected %s", status);

		// Only 400, 403 and 503 are parsed as a JSON ErrorList; every other status is resolved
		// from the reason and raw body text.
		if (status == HttpStatus.BAD_REQUEST_400 ||
			status == HttpStatus.FORBIDDEN_403 ||
			status == HttpStatus.SERVICE_UNAVAILABLE_503) {
			byte[] content = response.getContent();
			// An empty body cannot be parsed as JSON, so resolution falls back to the reason
			// phrase.
			if(content.length == 0) {
				return resolve(status, response.getReason(), null);
			}
			ErrorList errorList = objectMapper.readValue(content, ErrorList.class);
			return resolve(status, errorList);
		}
		return resolve(status, response.getReason(), response.getContentAsString());
	}
	
	/**
	 * Resolve a status code and reason into an {@link StoragePlatformException}.
	 * @param status The status code.
	 * @param reason The reason.
	 * @return a {@link StoragePlatformException}
	 */
	public StoragePlatformException resolve(final int status, String reason, String contentAsString) {
		StoragePlatformException e;
		switch(status) {
		case HttpStatus.LOCKED_423:
			e = new AccountLockedException(status, strRes);
			break;
		case HttpStatus.UNAUTHORIZED_401:
			// For 401 a non-empty body is preferred as the message; an empty or null body falls
			// back to the reason.
			e = new UnauthorizedException(status, MoreObjects.firstNonNull(Strings.emptyToNull(contentAsString), reason));
			break;
		default:
			e = new UnknownStoragePlatformException(status, reason, contentAsString);
			break;
		}
		return e;
	}	
	
	private StoragePlatformException resolveError(final int status, String reason, ErrorList.Error error) {
		StoragePlatformException e;
		// Codes not listed here, such as 4 or 6, become an UnknownStoragePlatformException that
		// keeps the code.
		switch(error.getCode()) {
		case 1:
			e = new AccountAlreadyExistsException(status, error.getCode(), error.getMessage());
			break;
		case 2:
			e = new GroupLicenceLimitReachedException(status, error.getCode(), error.getMessage());
			break;
		case 3:
			e = new TooManyAccountsException(status, error.getCode(), error.getMessage());
			break;
		case 5:
			e = new WrongPasswordException(status, error.getCode(), error.getMessage());
			break;
		case 9:
			e = new GroupNotFoundException(status, error.getCode(), error.getMessage());
			break;
		case 10:
			e = new IncorrectGroupKeyException(status, error.getCode(), error.getMessage());
			break;
		case 12:
			e = new StorageServerNotAvailableException(status, error.getCode(),
					error.getMessage());
			break;
		case 13:
			e = new IncorrectAccountKeyException(status, error.getCode(), error.getMessage());
			break;
		case 14:
			e = new AccountDisabledException(status, error.getCode(), error.getMessage());
			break;
		case 19:
			e = new NoSpaceInGroupException(status, error.getCode(), error.getMessage());
			break;
		case 20:
			e = new StoragePlatformLicenceExpiredException(status, error.getCode(), error.getMessage());
			break;
		case 28:
			e = new NoSpaceOnServerException(status, error.getCode(), error.getMessage());
			break;
		case 31:
			e = new PluginLicenceLimitReachedException(status, error.getCode(), error.getMessage());
			break;
		case 33:
			e = new SlaveAccountServerException(status, error.getCode(), error.getMessage());
			break;
		case 35:
			e = new NoOnlineStorageServerException(status, error.getCode(), error.getMessage());
			break;
		case 38:
			e = new InvalidParameterException(status, error.getCode(), error.getMessage());
			break;
		case 39:
		// Both codes share one exception type; it picks the message from the code and only accepts
		// 39 or 40.
		case 40:
			e = new GenerationMismatchException(status, error.getCode(), strRes);
			break;
		case 41:
			e = new BackupNotAllowedNotHomeServerException(status, error.getCode(), strRes);
			break;
		default:
			e = new UnknownStoragePlatformException(status, error.getCode(), reason, error.getMessage());
			break;
		}
		return e;
	}	
}
