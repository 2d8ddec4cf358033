/*
 * Launches desktop helpers for paths and URIs: selecting a file in the Windows shell explorer,
 * opening a folder in the platform file manager, and opening a URI in a browser. The TreePath
 * overloads join the path with the platform separator and delegate to the string versions.
 * Failures are logged through localized StringResource messages or at debug level rather than
 * thrown, and openInBrowser reports its outcome as a boolean.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.collect.ImmutableList;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesUiDesktopUtilities {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilesUiDesktopUtilities.class);
	private final StringResource strRes;
	
	@Autowired
	public FilesUiDesktopUtilities(StringResource stringResource) {
		strRes = stringResource;
	}
	
	public void openInWindowsExplorerWithSelection(String path) {
		LOGGER.debug("Opening tree path in Windows Explorer using Shell");
		try {
			runProcess(ImmutableList.of(
					"explorer.exe",
					"/select,",
					path));
		} catch(IOException ex) {
			LOGGER.error(strRes.getString("ui.show.in.explorer.error.shell"), ex);
		}
	}
	
	public Process runProcess(List<String> command) throws IOException {
		Process process = new ProcessBuilder(command)
				.start();
		try {
			// Closing the child's stdin right away gives it end of input; a failure here is only
			// logged, so the started process is still returned to the caller.
			process.getOutputStream().close();
		} catch(IOException ex) {
			LOGGER.debug("Failed to close child process stdin", ex);
		}
		return process;
	}
	
	public void openInFileManager(String path) {
		try{
			// A separator is appended to the path, e.g. "C:\data" becomes "C:\data\"; only
			// IOException is caught and logged.
			Desktop.getDesktop().open(new File(path+File.separator));
		} catch(IOException ex) {
			LOGGER.error(strRes.getString("ui.show.in.file.manager.error.open"), ex);
		}
	}
	
	void openInWindowsExplorerWithSelection(TreePath treePath) {
		String fullPath = treePath.getFullPath(File.separator);
		
		openInWindowsExplorerWithSelection(fullPath);
	}
	
	void openInFileManager(TreePath treePath) {
		String fullPath = treePath.getFullPath(File.separator);
		
		openInFileManager(fullPath);
	}
	
	public boolean openInBrowser(URI path) {
		try {
			// Attempt to use desktop API.
			if(Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				
				if(desktop.isSupported(Desktop.Action.BROWSE)) {
					desktop.browse(path);
					
					return true;
				}
			}
			
			// Try to detect the host OS and use OS specific
			// commands.
			String osName = System.getProperty("os.name").toLowerCase();
			Runtime runtime = Runtime.getRuntime();
			
			if(osName.contains("win")) {
				runtime.exec("rundll32 url.dll,FileProtocolHandler " + path);
				
				return true;
			} else if(osName.contains("mac")) {
				runtime.exec("open " + path);
				
				return true;
			} else if(osName.contains("nix") || osName.contains("nux")) {
				String[] browsers = {
					"firefox", "mozilla", "konqueror",
					"chromium", "opera", "lynx"
				};
				// The URI is passed as a positional shell argument so it is never parsed by the shell.
				StringBuilder cmd = new StringBuilder();
				// Builds an or-chain tried left to right, e.g. firefox "$1"  || mozilla "$1" ...,
				// so each browser runs only if the one before it exits non-zero.
				for (int i = 0; i < browsers.length; i++) {
					cmd.append(i == 0
							? ""
							: " || ").append(browsers[i]).append(" \"$1\" ");
				}
				
				Process process = runtime.exec(new String[] { "sh", "-c", cmd.toString(), "sh", path.toString() });
				
				// A shell that is still running is taken as a browser launching; otherwise its
				// exit status decides the result.
				return process.isAlive() || process.exitValue() == 0;
			}
			
			// An OS name that matches none of the branches returns true without running any
			// command.
			return true;
		} catch(Exception ex) {
			LOGGER.debug("Could not open file in browser", ex);
			return false;
		}
	}
}
