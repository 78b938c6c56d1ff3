// Stands in for the web page and its browser's Java plug-in: frames the applet, calls init() and start(),
// and hands it what the page's script did (base URL, folder on the server, '&'-joined URL-encoded file list).
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class download_multi_decode_page {
	public static void main(String[] args) {
		final download_multi_decode tmp_applet = new download_multi_decode();
		// Arguments in order: base URL, folder on the server, '&'-joined URL-encoded file list;
		// all three must be given.
		tmp_applet.set_URL_String(args[0]);
		tmp_applet.set_www_dir(args[1]);
		tmp_applet.set_DNLD_FILE(args[2]);
		Frame tmp_frame = new Frame("download_multi_decode");
		tmp_frame.setSize(900, 400);
		tmp_frame.add(tmp_applet);
		tmp_frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Mirrors the plug-in's teardown order, stop() then destroy(), before the JVM
				// exits.
				tmp_applet.stop();
				tmp_applet.destroy();
				System.exit(0);
			}
		});
		tmp_applet.init();
		// The setters run before init() and start(), as the page's parameters would.
		tmp_applet.start();
		tmp_frame.setVisible(true);
	}
}
