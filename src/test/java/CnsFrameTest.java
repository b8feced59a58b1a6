/*
 * Drives CnsFrame through its Swing components. Each test builds a frame from a settings file
 * derived from the shipped init.properties, sets the field's text and clicks its buttons. A
 * polling thread answers any option dialog that opens. The pages given to the browser are then
 * checked by reading browser.log line by line. The log is deleted before each test, and the
 * settings file and all windows are removed after it, so every frame and page count starts fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.cmex.swing.CnsJTextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of CnsFrame. Each frame reads its settings from target/test-classes/init.properties,
 * which the test writes from the shipped settings and which stands before them on the classpath.
 */
public class CnsFrameTest {

	/**
	 * The tag for plane 6, code 222C. The tests expect 㐀 to convert to this tag and its download
	 * URL to carry the same plane and code.
	 */
	private static final String TAG_3400 = "<p p=\"6\" set=\"cns\" c=\"222C\"/>";
	private final File settings = new File("target/test-classes/init.properties");
	private final Path browserLog = Paths.get("browser.log");

	@Before
	public void clearBrowserLog() throws Exception {
		// opened(n) counts lines from the start of the log, so lines left by an earlier test would
		// shift every expected page.
		Files.deleteIfExists(browserLog);
	}

	@After
	public void cleanUp() {
		settings.delete();
		// Disposed windows stop showing, and the searches in this class skip windows that aren't
		// showing.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void mainOpensTheWindowFromTheSettings() throws Exception {
		CnsFrame.main(new String[0]);
		CnsFrame frame = null;
		// Frame.getFrames can still list frames disposed by earlier tests, so only a showing
		// CnsFrame is taken.
		for (Frame shown : Frame.getFrames()) {
			if (shown instanceof CnsFrame && shown.isShowing()) {
				frame = (CnsFrame) shown;
			}
		}
		assertEquals("字碼速查工具", frame.getTitle());
		assertEquals(new Dimension(480, 260), frame.getSize());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame is expected to be centred: on a 1920x1080 screen, for example, ((1920-480)/2,
		// (1080-260)/2) gives (720, 410).
		assertEquals(new Point((screen.width - 480) / 2, (screen.height - 260) / 2), frame.getLocation());
		assertFalse(frame.isResizable());
		assertNotNull(frame.getIconImage());
		assertEquals(Arrays.asList("460x60", "   請輸入字碼 : ", "查詢", "下載"), texts(frame.getContentPane()));
	}

	@Test
	public void fieldFollowsItsSettings() throws Exception {
		// With Mode=FULL and MaxLength=2, the single-byte "a" is refused, "文" brings the count to
		// 2 code points, and "字" would make 3 and is refused.
		CnsJTextField field = frameWith("InitText=中", "MaxLength=2", "Mode=FULL", "FontSize=30", "FontColor=#FF0000",
				"BGColor=#00FF00", "BorderStyle=line", "BorderColor=#0000FF").cnsJTextField;
		assertEquals("中", field.getText());
		type(field, "a");
		type(field, "文");
		type(field, "字");
		assertEquals("中文", field.getText());
		assertEquals(30, field.getFont().getSize());
		assertEquals(new Color(0xFF0000), field.getForeground());
		assertEquals(new Color(0x00FF00), field.getBackground());
		assertEquals(new Color(0x0000FF), ((LineBorder) field.getBorder()).getLineColor());

		// With Mode=HELF, the multi-byte "中" is refused and the single-byte "a" is kept, while a
		// negative MaxLength sets no limit.
		field = frameWith("Mode=HELF", "MaxLength=-1").cnsJTextField;
		type(field, "中");
		type(field, "a");
		assertEquals("a", field.getText());
		assertFalse(frameWith("Enabled=false").cnsJTextField.isEnabled());

		// absent keys take the code's defaults
		field = frameWith("DefaultIME", "FontSize", "FontColor", "BGColor", "BorderStyle=line", "BorderColor", "Enabled").cnsJTextField;
		// BorderStyle=line stays set so the border is still a LineBorder whose colour can be read.
		assertEquals(24, field.getFont().getSize());
		assertEquals(new Color(0x000000), field.getForeground());
		assertEquals(new Color(0xFFFFFF), field.getBackground());
		assertEquals(new Color(0x000000), ((LineBorder) field.getBorder()).getLineColor());
		assertTrue(field.isEnabled());
	}

	@Test
	public void callerSetsAndReadsTheText() throws Exception {
		CnsFrame frame = frameWith();
		frame.setText("中" + TAG_3400);
		assertEquals("中" + TAG_3400, frame.getText());
		// The field keeps 㐀 as typed, and getConvertedText is expected to turn it into TAG_3400
		// while leaving 中 and the existing tag unchanged.
		frame.setText("中㐀" + TAG_3400);
		// calls in a row: none may be lost while the worker is between tasks
		for (int i = 0; i < 1000; i++) {
			assertEquals("中" + TAG_3400 + TAG_3400, frame.getConvertedText());
		}
	}

	@Test
	public void showFontOpensTheLookupPage() throws Exception {
		CnsFrame frame = frameWith();
		// A full-width space counts as no input, while an empty field instead reaches the Big5
		// conversion and fails there.
		assertEquals("請輸入您所要查詢的字碼！", press(frame, "　", "查詢", JOptionPane.OK_OPTION));
		assertTrue(press(frame, "", "查詢", JOptionPane.OK_OPTION).toString().startsWith("您所查詢的字碼轉成Big5內碼時，發生錯誤"));
		// Null means no dialog opened. 中 has Big5 code A4A4 and opens the Big5 page, 㐀 opens the
		// lookup page by ID, and for 中文字 only the first character counts.
		assertNull(press(frame, "中", "查詢", JOptionPane.OK_OPTION));
		assertEquals(frame.ShowBig5FontURL + "?ID=6&cPage=1&SN=A4A4", opened(1));
		press(frame, "㐀", "查詢", JOptionPane.OK_OPTION);
		assertEquals(frame.ShowFontURL + "?ID=401964", opened(2));
		press(frame, "中文字", "查詢", JOptionPane.OK_OPTION);
		assertEquals(frame.ShowBig5FontURL + "?ID=6&cPage=1&SN=A4A4", opened(3));
	}

	@Test
	public void downloadFontOpensTheDownloadPage() throws Exception {
		CnsFrame frame = frameWith();
		assertEquals("請輸入您所要下載的字碼！", press(frame, "　", "下載", JOptionPane.OK_OPTION));
		assertTrue(press(frame, "", "下載", JOptionPane.OK_OPTION).toString().startsWith("您所查詢的字碼轉成Big5內碼時，發生錯誤"));
		// Answering NO opens no page, so the page opened after YES is still the first line of the
		// log.
		assertTrue(press(frame, "中", "下載", JOptionPane.NO_OPTION).toString().contains("Big5字集"));
		press(frame, "中", "下載", JOptionPane.YES_OPTION);
		String big5Download = frame.DownloadBig5FontURL + "?word_big5_code=A4A4&func=download&downloadURL=" + frame.DownloadFontURL;
		assertEquals(big5Download, opened(1));
		assertNull(press(frame, "㐀", "下載", JOptionPane.OK_OPTION));
		assertEquals(frame.DownloadFontURL + "?page=6&code=222C", opened(2));
		press(frame, "中文字", "下載", JOptionPane.OK_OPTION);
		assertEquals(big5Download, opened(3));
	}

	private CnsFrame frameWith(String... changes) throws Exception {
		Properties init = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream("src/main/resources/init.properties"), StandardCharsets.UTF_8)) {
			init.load(in);
		}
		for (String change : changes) {
			if (change.contains("=")) {
				// The limit of 2 keeps any later '=' in the value: "a=b=c" sets key a to "b=c".
				init.setProperty(change.split("=", 2)[0], change.split("=", 2)[1]);
			} else {
				init.remove(change);
			}
		}
		try (OutputStream out = new FileOutputStream(settings)) {
			init.store(out, null);
		}
		// Without clearing, a ResourceBundle cached from the previous frame's file could be read
		// instead of the new one.
		ResourceBundle.clearCache();
		return new CnsFrame();
	}

	private static void type(CnsJTextField field, String text) {
		// Putting the caret at the end makes replaceSelection append, and the insert passes
		// through the field's document filter like typing does.
		field.setCaretPosition(field.getDocument().getLength());
		field.replaceSelection(text);
	}

	/** Enters the text and clicks the button; answers the dialog that opens, if one does, and gives its message. */
	private static Object press(CnsFrame frame, String text, String button, int answer) throws Exception {
		frame.setText(text);
		// A one-element array lets the lambda store the message. It stays null until a showing
		// dialog is found, and a non-null value ends the polling.
		Object[] message = { null };
		Thread answerer = new Thread(() -> {
			try {
				while (message[0] == null) {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
							message[0] = pane.getMessage();
							// The answer is set on the event thread. invokeAndWait on doClick
							// returns only once the modal dialog has closed.
							SwingUtilities.invokeLater(() -> pane.setValue(answer));
						}
					}
					Thread.sleep(20);
				}
			} catch (InterruptedException e) {
			}
		});
		// A daemon thread can't keep the JVM alive if no dialog ever appears and it is still
		// polling when interrupted.
		answerer.setDaemon(true);
		answerer.start();
		for (Component component : components(frame.getContentPane())) {
			if (component instanceof AbstractButton && button.equals(((AbstractButton) component).getText())) {
				SwingUtilities.invokeAndWait(((AbstractButton) component)::doClick);
			}
		}
		answerer.interrupt();
		return message[0];
	}

	/** Waits for the stand-in browser to be given its nth page, and gives that page. */
	private String opened(int n) throws Exception {
		// Polls for up to 500 × 20 ms, about 10 seconds, for the log to reach n lines. After that,
		// the read below fails instead of waiting.
		for (int i = 0; i < 500 && (!Files.exists(browserLog) || Files.readAllLines(browserLog).size() < n); i++) {
			Thread.sleep(20);
		}
		// Pages count from 1, so opened(1) is the first page opened in this test.
		return Files.readAllLines(browserLog).get(n - 1);
	}

	private static List<Component> components(Container container) {
		List<Component> components = new ArrayList<Component>();
		for (Component component : container.getComponents()) {
			components.add(component);
			// Lists depth-first, each component before its children, so the order follows the
			// nesting of the content pane.
			components.addAll(components((Container) component));
		}
		return components;
	}

	/** The labels' icon sizes and texts, and the buttons' texts, in their order. */
	private static List<String> texts(Container container) {
		List<String> texts = new ArrayList<String>();
		for (Component component : components(container)) {
			// A label with an icon is reported by the icon's size, for example "460x60", instead
			// of by its text.
			if (component instanceof JLabel && ((JLabel) component).getIcon() != null) {
				texts.add(((JLabel) component).getIcon().getIconWidth() + "x" + ((JLabel) component).getIcon().getIconHeight());
			} else if (component instanceof JLabel) {
				texts.add(((JLabel) component).getText());
			} else if (component instanceof AbstractButton) {
				texts.add(((AbstractButton) component).getText());
			}
		}
		// Empty texts are dropped, so only words and icon sizes are compared.
		texts.removeIf(String::isEmpty);
		return texts;
	}
}
