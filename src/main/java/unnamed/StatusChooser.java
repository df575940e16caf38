/*
 * Form for choosing a presence status from a fixed list, with a custom text and a busy-icon flag.
 * Set maps the selected index to a status string and sends it through Main.sendStatus, while
 * Cancel sends nothing, and both then return to the contact list. The switch indices must match
 * the append order in buildForm.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import shm.mobile.shMessenger.Main;

public final class StatusChooser extends Form implements CommandListener {
	private static final Command setCommand = new Command("Set", Command.BACK, 0);
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);

	
	private ChoiceGroup statusChoice;
	private TextField customText;
	private ChoiceGroup busyIconChoice;
	
	public StatusChooser() {
		super("Status Chooser");
	
		buildForm();
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c.equals(cancelCommand)) {
			// nothing to send, just go back to the buddy list
		} else if (c.equals(setCommand)) {
			// Only the Custom entry, index 6, uses the text field and the busy flag; every other
			// entry sends a fixed keyword with the flag set to false.
			switch (statusChoice.getSelectedIndex()) {
				case 0:
					Main.sendStatus("AVAILABLE", false);
					break;
				case 1:
					Main.sendStatus("BUSY", false);
					break;
				case 2:
					Main.sendStatus("STEPPEDOUT", false);
					break;
				case 3:
					Main.sendStatus("BRB", false);
					break;
				case 4:
					Main.sendStatus("NOTATDESK", false);
					break;
				case 5:
					Main.sendStatus("ONPHONE", false);
					break;
				case 6:
					// getSelectedFlags fills an array sized to the group, which has exactly one
					// entry.
					boolean[] busyIcon = new boolean[1];
					busyIconChoice.getSelectedFlags(busyIcon);
					Main.sendStatus(customText.getString(), busyIcon[0]);
					break;
				case 7:
					Main.sendStatus("INVISIBLE", false);
					break;
			}
		} else {
			// Other commands do nothing and keep this form on screen.
			return;
		}
		Main.instance.showBuddyList();
	}
	
	private void buildForm() {
		setCommandListener(this);
		addCommand(setCommand);
		addCommand(cancelCommand);
		
		statusChoice = new ChoiceGroup("Choose status: ", Choice.POPUP);
		statusChoice.append("Available", null);
		statusChoice.append("Busy", null);
		statusChoice.append("Stepped Out", null);
		statusChoice.append("Be Right Back", null);
		statusChoice.append("Not at My Desk", null);
		statusChoice.append("On the Phone", null);
		statusChoice.append("Custom...", null);
		statusChoice.append("Invisible", null);
		// Available is preselected, so pressing Set without a change sends AVAILABLE.
		statusChoice.setSelectedIndex(0, true);
				
		customText = new TextField("Custom text:", "", 128, TextField.ANY);
		
		busyIconChoice = new ChoiceGroup("", Choice.MULTIPLE);
		// Reuses the contact list's busy icon image.
		busyIconChoice.append("Show Busy Icon", ContactList.busyIcon);
				
		append(statusChoice);
		append(customText);
		append(busyIconChoice);
	}
}
