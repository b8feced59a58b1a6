/*
 * Builds a command that opens a URL in the system browser, using rundll32's file protocol handler
 * on Windows and xdg-open elsewhere, and prints launch failures to standard error.
 */
package tw.gov.cns11643.util;

import java.io.IOException;

/**
 * Opens a page in the system browser.
 */
public class BrowserControl {

	public static void displayURL(String url) {
		String[] command = System.getProperty("os.name").startsWith("Windows")
				? new String[] { "rundll32", "url.dll,FileProtocolHandler", url }
				: new String[] { "xdg-open", url };
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}
}
