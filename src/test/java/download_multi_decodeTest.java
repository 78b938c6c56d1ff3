/*
 * JUnit tests run the applet against a local HTTP server and a temporary folder, and play the
 * user's part by clicking its button and answering the file chooser on the Swing thread. Each test
 * sets a file list, then polls until files, the progress bar or a message dialog reach the
 * expected state. The second test runs four rounds in a row on one applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class download_multi_decodeTest {
	@Rule public TemporaryFolder tmp_folder = new TemporaryFolder();
	HttpServer				server		= null;
	download_multi_decode	applet		= null;
	JFileChooser			chooser		= null;
	JProgressBar			progressBar	= null;
	File					dl			= null;

	// serves "content of " + the raw path, e.g. /pics/a%20b.txt; 404 for names with "missing"
	@Before public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the base URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ("content of " + ex.getRequestURI().getRawPath()).getBytes("utf-8");
			// The status is chosen from the decoded path, but the body echoes the raw path, so
			// a%20b.txt answers "content of /pics/a%20b.txt" and shows the name went out still
			// encoded.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		applet = new download_multi_decode();
		new Frame().add(applet);
		applet.set_URL_String("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		applet.set_www_dir("pics");
		applet.init();
		// Only direct children are searched; if either part is absent its field stays null and
		// later checks throw.
		for (Component c : applet.getComponents()) {
			if (c instanceof JFileChooser) chooser = (JFileChooser) c;
			if (c instanceof JProgressBar) progressBar = (JProgressBar) c;
		}
		// The nested out/dl folder leaves a parent where a name escaping one level would land,
		// checked after the first round below.
		dl = tmp_folder.newFolder("out", "dl");
	}

	@After public void tearDown() {
		server.stop(0);
	}

	void click() {
		JButton button = (JButton) applet.getComponent(0);
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
	}

	void wait_for(Callable<Boolean> condition) throws Exception {
		// Up to 100 polls at 100 ms give about ten seconds, then a final check fails the test on
		// timeout.
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		assertTrue(condition.call());
	}

	void choose(boolean approve) throws Exception {
		click();
		wait_for(() -> chooser.isShowing());
		// Selection runs on the event thread, where Swing components must be used.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(dl);
			if (approve) chooser.approveSelection(); else chooser.cancelSelection();
		});
	}

	JOptionPane shown_message() {
		// Returns the first showing dialog whose content pane starts with an option pane, or null.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
				return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		return null;
	}

	String read(File f) throws Exception {
		// Returning null for an absent file keeps wait_for conditions false until the file is
		// written.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "utf-8") : null;
	}

	@Test public void saves_each_file_in_chosen_folder_under_decoded_name() throws Exception {
		applet.set_DNLD_FILE("a%20b.txt&c.txt&d.txt");
		choose(true);
		wait_for(() -> progressBar.getValue() == 100);
		assertEquals("content of /pics/a%20b.txt", read(new File(dl, "a b.txt")));
		assertEquals("content of /pics/c.txt", read(new File(dl, "c.txt")));
		assertEquals("content of /pics/d.txt", read(new File(dl, "d.txt")));
	}

	@Test public void skips_names_outside_folder_missing_files_cancel_and_short_list() throws Exception {
		// %2F decodes to '/', making the name ../evil.txt.
		applet.set_DNLD_FILE("..%2Fevil.txt&c.txt");
		choose(true);
		wait_for(() -> "content of /pics/c.txt".equals(read(new File(dl, "c.txt"))));
		assertFalse(new File(dl.getParentFile(), "evil.txt").exists());
		wait_for(() -> progressBar.getValue() == 100);

		applet.set_DNLD_FILE("missing.txt&e.txt");
		choose(true);
		wait_for(() -> shown_message() != null);
		assertTrue(shown_message().getMessage().toString().contains("/pics/missing.txt"));
		// Setting the value closes the message as OK would, after which the next file is still
		// expected.
		SwingUtilities.invokeAndWait(() -> shown_message().setValue(JOptionPane.OK_OPTION));
		wait_for(() -> "content of /pics/e.txt".equals(read(new File(dl, "e.txt"))));

		applet.set_DNLD_FILE("d.txt");
		choose(false);
		wait_for(() -> progressBar.getValue() == 0);
		assertFalse(new File(dl, "d.txt").exists());

		// This list is expected to be turned away before any chooser opens; the one-second sleep
		// gives it time to appear if it would.
		applet.set_DNLD_FILE("d&e");
		click();
		Thread.sleep(1000);
		assertFalse(chooser.isShowing());
	}
}
