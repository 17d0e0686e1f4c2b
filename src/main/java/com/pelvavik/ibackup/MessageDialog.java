/*
 * Shows one message line above a centered Ok button in a fixed 300 by 200 dialog that cannot be
 * resized. Pressing Ok only hides the dialog without disposing it, so the caller can show it again
 * or dispose of it.
 */
package com.pelvavik.ibackup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessageDialog extends JDialog {
	
	protected JButton okButton;
	protected JLabel messageLabel;

	public MessageDialog(JFrame owner, String message){
		int width = 300,
		height = 200,
		containerHeight = 0,
		containerWidth = 0; 
		if (owner == null) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();
			containerHeight = screenSize.height;
			containerWidth = screenSize.width;
			this.setSize(new Dimension(width, height));
			// Positioned against the screen: on a 1920 by 1080 screen, x is (1920 - 150) / 2 = 885
			// and y is ((1080 - 100) / 2) * 0.5 = 245, so the dialog sits right of center in the
			// upper part.
			this.setLocation((containerWidth - (width / 2)) / 2, (int) (((containerHeight - (height / 2)) / 2) * 0.5));			
		} else {
			containerHeight = owner.getSize().height;
			containerWidth = owner.getSize().width;
			this.setSize(new Dimension(width, height));
			this.setLocation((containerWidth - (width / 2)) / 2, (int) (((containerHeight - (height / 2)) / 2) * 0.5));
			// setLocationRelativeTo centers the dialog over the owner and replaces the location
			// computed just before.
			this.setLocationRelativeTo(owner);
		}
		this.setResizable(false);
		
		ActionListener actionListener = new ActionListener() {
			  public void actionPerformed(ActionEvent actionEvent) {
				  MessageDialog.this.setVisible(false);
			  }
			};				
		this.messageLabel = new JLabel(message);
		JPanel messagePane = new JPanel();
        messagePane.setLayout(new BoxLayout(messagePane, BoxLayout.LINE_AXIS));
        messagePane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        // Glue on both sides centers the label horizontally, and the button row below uses the
        // same arrangement.
        messagePane.add(Box.createHorizontalGlue());
        messagePane.add(this.messageLabel);
        messagePane.add(Box.createHorizontalGlue());
		this.okButton = new JButton("Ok");
		this.okButton.addActionListener(actionListener);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(this.okButton);
        buttonPane.add(Box.createHorizontalGlue());
		JPanel container = new JPanel(new BorderLayout());
		container.add(messagePane, BorderLayout.CENTER);
		container.add(buttonPane, BorderLayout.PAGE_END);
		BorderLayout layout = new BorderLayout();
		layout.setHgap(20);
		layout.setVgap(20);
		this.getContentPane().setLayout(layout);
		this.getContentPane().add(container, BorderLayout.CENTER);
	}
}
