/*
 * Reports a UI startup failure to the user and then ends the process. Both entry points search the
 * cause chain for a StartupFailedException: if one is found, its key selects the message;
 * otherwise a generic message is used and the throwable is wrapped in a new StartupFailedException
 * for telemetry. Each path sends a telemetry event, shows a modal error dialog, and exits with
 * status -2 once the dialog is closed. handleStartupException logs through SLF4J and can pick a
 * remote-UI message, while handleEarlyStartupException writes only to standard error.
 */
package com.jalvelio.ui;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.shared.startup.StartupFailedException;
import com.jalvelio.ui.telemetry.UiTelemetryService;
import com.talrotro.shared.util.ExceptionUtils;

import java.awt.Component;
import java.util.Optional;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiFatalErrorHandler {

	private UiFatalErrorHandler() {
		// prevent instantiation
	}
	
	public static void handleStartupException(Throwable t) {
		// A null parent shows the dialog with no owner component.
		handleStartupException(null, t);
	}
	
	public static void handleStartupException(Component parent, Throwable t) {
		Logger log = LoggerFactory.getLogger("Startup");

		// A new resource is created on every call because this static handler has no context to
		// take one from.
		StringResource resource = new PropertiesStringResource();
		String title = resource.getString("ui.startup.failed.title");
		
		String message;
		Optional<StartupFailedException> detail = ExceptionUtils.getCausalException(t, StartupFailedException.class);
		if (detail.isPresent()) {
			StartupFailedException startupFailedException = detail.get();
			log.error("Error starting UI", startupFailedException);
			
			message = resource.getString(startupFailedException.getKey());	
			UiTelemetryService.startupFailedTelemetryEvent(startupFailedException);
		} else {
		   log.error("Error starting UI", t);
		   
			message = resource.getString(RemoteUI.isRemoteUI() ? "ui.remote.startup.failed.generic.message" : "ui.startup.failed.generic.message");
			// The empty key marks a wrapped failure; the original throwable is kept as the cause.
			UiTelemetryService.startupFailedTelemetryEvent(new StartupFailedException("", message, t));
		}
		
      JOptionPane.showMessageDialog(parent, message, title,	   JOptionPane.ERROR_MESSAGE);
      // Runs only after the modal dialog has been dismissed; no code after this call is reached.
      System.exit(-2);
	}

	public static void handleEarlyStartupException(Throwable t) {
		StringResource resource = new PropertiesStringResource();
		String title = resource.getString("ui.startup.failed.title");
		
		String message;
		Optional<StartupFailedException> detail = ExceptionUtils.getCausalException(t, StartupFailedException.class);
		if (detail.isPresent()) {
			System.err.println("Error starting UI");
			
			StartupFailedException startupFailedException = detail.get();
			startupFailedException.printStackTrace(System.err);
			
			message = resource.getString(startupFailedException.getKey());	
			UiTelemetryService.startupFailedTelemetryEvent(startupFailedException);
		} else {
		   System.err.println("Error starting UI");
		   t.printStackTrace(System.err);
			
			// This path always uses the local generic message, without the remote-UI check made in
			// handleStartupException.
			message = resource.getString("ui.startup.failed.generic.message");
			UiTelemetryService.startupFailedTelemetryEvent(new StartupFailedException("", message, t));
		}
		
      JOptionPane.showMessageDialog(null, message, title,	   JOptionPane.ERROR_MESSAGE);
      System.exit(-2);
	}
}
