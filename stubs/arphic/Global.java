/*
 * Stand-in for the outside Swing library's Global, which can't be had here.
 * It registers the addresses of the library's glyph-image and input-method servers; those servers
 * can't be had either, and nothing here calls them.
 */
package arphic;

import java.util.ArrayList;
import java.util.List;

public class Global {

	private static final List<String> fontImageServers = new ArrayList<String>();
	private static final List<String> radixServers = new ArrayList<String>();

	public static void addFontImageServer(String url) {
		fontImageServers.add(url);
	}

	public static void addRadixServer(String url) {
		radixServers.add(url);
	}
}
