/*
 * Shows one conversation as a form with a message input field above a newest-first history text.
 * Incoming and outgoing messages, and buzzes, are prepended to a buffer capped at 1024 characters.
 * The visible text is updated only while this form is on screen. show() copies the buffer into the
 * display whenever the form is brought up, so changes made while hidden appear then. The send and
 * buzz commands pass the form title to the application as the peer name.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import shm.mobile.shMessenger.Main;

public final class ChatForm extends Form implements CommandListener {
    /**
     * Displays a copy of history; it is refreshed only while the form is current and on show().
     */
    private final StringItem historyItem = new StringItem("", "");
    private final static Command showBuddyListCommand = new Command("Show Buddylist", Command.SCREEN, 1);
    private final static Command closeCommand = new Command("Close", Command.SCREEN, 1);
    private final static Command sendCommand = new Command("Send", Command.BACK, 1);
    private static final Command buzzCommand = new Command("BUZZ",Command.SCREEN,0);
    /**
     * Accepts up to 512 characters of any kind.
     */
    private final TextField inputField = new TextField("Enter message:", "", 512, TextField.ANY);
    private StringBuffer history;

    public ChatForm(String username) {
        super(username);
        this.history = new StringBuffer(1024);

        this.addCommand(showBuddyListCommand);
        this.addCommand(buzzCommand);
        this.addCommand(sendCommand);
        this.addCommand(closeCommand);
        
        this.append(inputField);
        this.append(historyItem);
        this.setCommandListener(this);
    }

    /**
     * Synchronized so that the six single inserts, done in reverse, are not interleaved with other
     * appends. From bob with message hi, they build the prefix "<bob> hi" plus a newline.
     */
    public synchronized void appendMessage(String from, String message) {
        history.insert(0, '\n');
        history.insert(0, message);
        history.insert(0, ' ');
        history.insert(0, '>');
        history.insert(0, from);
        history.insert(0, '<');
        // Cuts from the end, dropping the oldest text once the buffer passes 1024 characters, even
        // mid-line.
        if(history.length()>1024) history.delete(1024, history.length());
        if(Main.display.getCurrent()==this) {
            historyItem.setText(history.toString());
        }
    }

    public void commandAction(Command c, Displayable d) {
        if(c.equals(showBuddyListCommand)) {
            Main.instance.showBuddyList();
        }else if(c.equals(sendCommand)) {
            Main.sendMessage(this.getTitle(), inputField.getString());
            // Own messages are logged with an empty sender, so they show as "<> text".
            this.appendMessage("", inputField.getString());
            inputField.setString("");
        }else if(c.equals(buzzCommand)){
        	appendBuzz();
        	Main.sendBuzz(this.getTitle());
        }else if(c.equals(closeCommand)) {
            Main.instance.closeChat(this);
        }
    }
    
    /**
     * Prepends the same marker for sent and received buzzes, with the same 1024-character cap, and
     * is not synchronized with appendMessage.
     */
    public void appendBuzz(){
    	history.insert(0, "BUZZ!!!\n");
        if(history.length()>1024) history.delete(1024, history.length());
        if(Main.display.getCurrent()==this) {
            historyItem.setText(history.toString());
        }
    }

    public void show() {
        Main.display.setCurrent(this);
        // Set after making the form current, so text added while the form was hidden becomes
        // visible.
        historyItem.setText(history.toString());
    }
    
}
