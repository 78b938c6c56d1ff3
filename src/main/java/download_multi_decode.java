/*
 * Downloads a list of files from a web server into a folder the user picks, and shows progress in
 * a bar. A button click starts a thread that opens a directory chooser. If the user approves, that
 * thread calls dnld_multi, which builds each URL from the base URL, the server folder and one
 * '&'-separated name, then copies the bytes into the chosen folder. The setters fill the shared
 * string fields that dnld_multi reads, so they must be called before the click.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class download_multi_decode extends Applet {
	private static final long serialVersionUID = 1L;
	String	tmp_URL			= "";
	String	tmp_DNL_FOLDER	= "";
	String	tmp_DNL_FILE	= "";
	String	tmp_PIC_TOTAL	= "";
	String	tmp_PIC_FIRST	= "";
	String	tmp_DIR			= "";
	String	tmp_dnld_string	= "";
	String	tmp_url_string	= "";
	JFileChooser			chooser				= null;
	JProgressBar			progressBar			= null;
	
	public void init(){
		setBackground(Color.BLUE);
		JButton tmp_button = new JButton("SAVE_FOLDER");
		tmp_button.setBounds(0, 0, 20, 20);
		tmp_button.addMouseListener(new myMouseAdapter());
		add(tmp_button);
		
		chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setVisible(false);
		add(chooser);
		
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		progressBar.setBounds(50, 0, 20, 20);
		progressBar.setStringPainted(true);
		add(progressBar);
	}
	
	public void start(){
		
	}
	
	public void stop() {
		
	}
	
	public void destroy() {
		
	}
	
	/**
	 * Each name goes into the URL in its raw form and is decoded only for the local file, so
	 * "a%20b.jpg" is saved as "a b.jpg". A missing remote file shows a message and the loop moves
	 * on. A failure to create the output file, or any other I/O error, ends the whole loop with a
	 * dialog.
	 */
	public void dnld_multi(){
		// file names are separated by '&'
		String[] mFileName = tmp_DNL_FILE.split("&");
		
		byte[]	outbuf = new byte[1];
		
		try {
			URL					url		= null;
			BufferedInputStream	stream	= null;
			BufferedOutputStream	dest	= null;
			
			for(int i=0; i<mFileName.length; i++) {
				url = new URL(tmp_URL + tmp_DNL_FOLDER + "/" + mFileName[i]);
				try {
					stream = new BufferedInputStream(url.openStream());
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(this, "File not found: " + e.getMessage());
					continue;
				}
				try {
					mFileName[i] = URLDecoder.decode(mFileName[i], "utf-8"); 
				} catch (UnsupportedEncodingException e1) { 
					e1.printStackTrace();
				}
				if ( chooser != null ) {
					// The target folder is the chooser's current directory joined with the name of
					// the selected entry.
					String folder = chooser.getCurrentDirectory() + File.separator + chooser.getSelectedFile().getName();
					File target = new File(folder + File.separator + mFileName[i]);
					// Before skipping a name, this closes the input stream so its connection is
					// not left open.
					if (!isInsideFolder(new File(folder), target)) {
						stream.close();
						continue;
					}
					dest = new BufferedOutputStream(new FileOutputStream(target));
				}
				while (stream.read(outbuf) != -1) {
				    dest.write(outbuf);
				}
				progressBar.setValue(100 / mFileName.length * (i+1));
				stream.close();
				dest.close();
			}
			progressBar.setValue(100);
		}
		catch(FileNotFoundException e){ JOptionPane.showMessageDialog(this, "Cannot save: " + e.getMessage()); }
		catch(IOException e){ JOptionPane.showMessageDialog(this, "Download failed: " + e.getMessage()); }
	}

	/**
	 * Compares canonical paths, so "." and ".." are resolved first. The target must be longer than
	 * the folder and continue it with a separator. For folder /d/pics, /d/pics/x.jpg passes, while
	 * /d/pics2/x.jpg and /d/pics itself fail.
	 */
	private boolean isInsideFolder(File folder, File target) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.length() <= folderPath.length() || !targetPath.startsWith(folderPath)) {
			return false;
		}
		char sep = targetPath.charAt(folderPath.length());
		return sep == File.separatorChar || sep == '\\';
	}

	public void set_pic_first(String str){
		tmp_PIC_FIRST = str;
	}
	public String get_pic_first(){
		return tmp_PIC_FIRST;
	}
	public void set_pic_total(String str){
		tmp_PIC_TOTAL = str;
	}
	public String get_pic_total(){
		return tmp_PIC_TOTAL;
	}
	public void set_img_dir(String str){
		tmp_DIR = str;
	}
	public String get_img_dir(){
		return tmp_DIR;
	}

	public void set_www_dir(String str){
		tmp_DNL_FOLDER = str;
	}
	public String get_www_dir(){
		return tmp_DNL_FOLDER;
	}
	public void set_URL_String(String str){
		tmp_URL = str;
	}
	public String get_URL_String(){
		return tmp_URL;
	}

	public void set_DNLD_FILE(String str){
		tmp_DNL_FILE = str;
	}
	public String get_DNLD_FILE(){
		return tmp_DNL_FILE;
	}
	class myMouseAdapter extends MouseAdapter{
		public void mouseClicked(MouseEvent e){
			new Thread(){
				// The chooser and the download run on a new thread, so mouseClicked returns at
				// once. Cancelling the dialog resets the bar to 0, and a name list shorter than
				// four characters does nothing.
				public void run(){
					if(tmp_DNL_FILE.length() >= 4){
						
						chooser.setVisible(true);
						if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(download_multi_decode.this)) {
							dnld_multi();					
						} else {
							progressBar.setValue(0);
						}
					}
				}
			}.start();
		}
	}
	
}
