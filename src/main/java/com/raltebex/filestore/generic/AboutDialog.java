/*
 * Modal About box that shows a logo, an HTML page chosen by company name and operating system, and
 * an OK button. Links in the page are opened in the user's browser through the Java Web Start
 * BasicService. The constructor builds, packs and shows the dialog itself, so creating an instance
 * displays it at once. Images and pages are loaded as classpath resources under /resources.
 */
package com.raltebex.filestore.generic;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutDialog extends JDialog {

	public AboutDialog(Frame owner, String title, String logo, String company, boolean modal) {

		super(owner, title, modal);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		mainPanel.setPreferredSize(new Dimension(500, 300));

		//Add logo
		JLabel logoLabel = new JLabel();
		logoLabel.setIcon(createImageIcon(logo));
		logoLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		mainPanel.add(logoLabel, BorderLayout.WEST);
		
		//Add and configure the ScrollPane
		JEditorPane about = new JEditorPane();
		about.setEditable(false);
		about.setBorder(BorderFactory.createLoweredBevelBorder());
		JScrollPane aboutScrollPane = new JScrollPane(about);
		
		URL aboutURL = null;             

		//Company and platform specific about page
		if (System.getProperty("os.name").startsWith("Mac")) {
			// The page name is resources/<company>_about_mac.html on Mac OS and
			// resources/<company>_about.html elsewhere.
			aboutURL = getClass().getResource("/resources/" + company + "_about_mac.html");
		}else{
			aboutURL = getClass().getResource("/resources/" + company + "_about.html");
		}

		try {
			// A page that fails to load is ignored and leaves the pane empty.
			about.setPage(aboutURL);
		} catch (IOException e1) {
		}

		// Set listener for handling hyperlink events:
		about.addHyperlinkListener(new HyperLink());
		
		//Add button panel
		JPanel bp = new JPanel(new FlowLayout());
		bp.add(new JSeparator(), BorderLayout.NORTH);
		bp.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		
		//Add OK Button
		JButton ok = new JButton("OK");

		ok.setFont(new Font("Dialog", Font.PLAIN, 12));
		ok.setIcon(createImageIcon("check_24_s.png"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		bp.add(ok, BorderLayout.CENTER);
		
		mainPanel.add(aboutScrollPane, BorderLayout.CENTER);
		mainPanel.add(bp, BorderLayout.SOUTH);
		
		this.setContentPane(mainPanel);
		// Pressing Enter anywhere in the dialog activates OK.
		this.getRootPane().setDefaultButton(ok);
		// Modality is forced on after super applied the modal argument, so the dialog is modal in
		// every case and setVisible below blocks until OK disposes it.
		this.setModal(true);
		this.setResizable(false);
		this.pack();
		this.setVisible(true);
	}
	
	class HyperLink implements HyperlinkListener {

		public void hyperlinkUpdate(HyperlinkEvent e) {
			// Only clicks act; the entered and exited events of mouse hover are ignored.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				final BasicService bs;
				try {
					bs = (BasicService) ServiceManager.lookup(
							"javax.jnlp.BasicService");
					if (bs.isOffline()) {
						System.out.println("Software is running offline - cannot launch web page");
					} else {
						// A false result is turned into UnavailableServiceException so that it
						// reaches the same message as a missing JNLP service.
						if (bs.showDocument(e.getURL())) {

							// successful
						} else {
							throw new UnavailableServiceException();
						}
					}                	
				} catch (UnavailableServiceException ex) {
					System.out.println("Cannot launch default web browser");
				}
			}
		}
	}
	/**
	 * Loads from resources/images/ on the classpath, e.g. "check_24_s.png" becomes
	 * /resources/images/check_24_s.png.
	 */
	public ImageIcon createImageIcon(String filename) {
		String path = "/resources/images/" + filename;
		return new ImageIcon(getClass().getResource(path));
	}
}
