/*
 * Per-contact chat screen with an input field above a transcript that holds at most 1024
 * characters, newest first. Its commands send text or a buzz through Main's static helpers, return
 * to the contact list, or close the window through Main.closeChat. The transcript item is
 * refreshed only while this window is current, and show() copies the buffer in when the window is
 * displayed again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import shm.mobile.shMessenger.Main;

public final class ChatWindow extends Form implements CommandListener {
	private final StringItem transcriptItem = new StringItem("", "");
	private static final Command buddyListCommand = new Command("Show Buddylist", Command.SCREEN, 1);
	private static final Command closeCommand = new Command("Close", Command.SCREEN, 1);
	private static final Command sendCommand = new Command("Send", Command.SCREEN, 1);
	private static final Command buzzCommand = new Command("BUZZ", Command.SCREEN, 0);
	
	private final TextField input = new TextField("Enter message:", "", 512, TextField.ANY);
	
	/**
	 * Capped at 1024 characters by cutting the oldest tail after each insert.
	 */
	private StringBuffer transcript = new StringBuffer(1024);
	
	public ChatWindow(String username) {
		super(username);
		
		addCommand(buddyListCommand);
		addCommand(buzzCommand);
		addCommand(sendCommand);
		addCommand(closeCommand);
			
		append(input);
		append(transcriptItem);
		
		setCommandListener(this);
	}
	
	// newest messages go on top, as "<from> message"
	public final synchronized void appendMessage(String from, String message) {
		// The pieces are inserted at index 0 in reverse order, so they read "<from> message"
		// followed by a newline. For example, from "ann" and "hi" gives "<ann> hi\n" ahead of
		// older text.
		transcript.insert(0, '\n');
		transcript.insert(0, message);
		transcript.insert(0, ' ');
		transcript.insert(0, '>');
		transcript.insert(0, from);
		transcript.insert(0, '<');
		
		// Only the first 1024 characters are kept, so the oldest lines are cut, possibly partway
		// through a line.
		if (transcript.length() > 1024) {
			transcript.delete(1024, transcript.length());
		}
		
		if (Main.display.getCurrent() == this) {
			transcriptItem.setText(transcript.toString());
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c.equals(buddyListCommand)) {
			
			Main.instance.showBuddyList();
			
		} else if (c.equals(sendCommand)) {
			
			Main.sendMessage(getTitle(), input.getString());
			// Sent text is echoed locally with an empty sender, so it appears as "<> text".
			appendMessage("", input.getString());
			input.setString("");
			
		} else if (c.equals(buzzCommand)) {
			// The buzz shows locally before it is sent.
			showBuzz();
			Main.sendBuzz(getTitle());
			
		} else if (c.equals(closeCommand)) {
			Main.instance.closeChat(this);
		}
	}
	
	public final void showBuzz() {
		transcript.insert(0, "BUZZ!!!\n");
		
		if (transcript.length() > 1024) {
			transcript.delete(1024, transcript.length());
		}
		
		if (Main.display.getCurrent() == this) {
			transcriptItem.setText(transcript.toString());
		}
	}

	public final void show() {
		Main.display.setCurrent(this);
		transcriptItem.setText(transcript.toString());
	}
}
