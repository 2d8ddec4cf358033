package com.jalvelio.cloud;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ResponseBufferLengthSetting;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.CompletableResponseListener;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Future Response Listener Service that will handle the conversion of a
 * Request into a ContentResponse object.
 */
@Component
public class FutureResponseListenerService {

	private final SettingStore settingStore;
	private final ResponseBufferLengthSetting responseBufferLengthSetting;

	/**
	 * @param settingStore The {@link SettingStore}
	 * @param responseBufferLengthSetting The {@link ResponseBufferLengthSetting}
	 */
	@Autowired
	public FutureResponseListenerService(SettingStore settingStore,
			ResponseBufferLengthSetting responseBufferLengthSetting) {
		this.settingStore = settingStore;
		this.responseBufferLengthSetting = responseBufferLengthSetting;
	}

	/**
	 * Convert the request to a ContentResponse.
	 * @param request A {@link Request} object.
	 * @return A {@link ContentResponse} object.
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	public ContentResponse send(Request request) throws InterruptedException, ExecutionException,
			TimeoutException {
		// Any failure aborts the request, so the connection is not left waiting on a response
		// nobody will read.
		try {
			CompletableResponseListener listener = new CompletableResponseListener(request,
					responseBufferLengthSetting.getValue(settingStore));
			return listener.send().get();
		} catch (ExecutionException ex) {
			// A timeout wrapped in the execution exception is unwrapped and thrown directly, so
			// callers see a TimeoutException rather than an ExecutionException.
			if (ex.getCause() instanceof TimeoutException) {
				TimeoutException t = (TimeoutException) ex.getCause();
				request.abort(t);
				throw t;
			}
			request.abort(ex);
			throw ex;
		} catch (Throwable ex) {
			request.abort(ex);
			throw ex;
		}
	}
}
