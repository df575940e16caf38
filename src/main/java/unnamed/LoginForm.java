/*
 * Gathers two username and password pairs and a connection type, and fills Main's connection
 * setting when Login is pressed. The credentials are then handed to Main.login on a new thread, so
 * the command callback returns at once. The setters prefill the fields and the getters read their
 * current text.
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

public final class LoginForm extends Form implements CommandListener
{
	private TextField yahooIdField, yahooPasswordField, usernameField, passwordField;
	/**
	 * Login is the form's only command, and its BACK type lets the device place it on its back
	 * key.
	 */
	private final Command loginCommand = new Command("Login", Command.BACK, 1);
	private ChoiceGroup connectionType;

	/**
	 * Creates a new instance of LoginForm
	 */
	public LoginForm()
	{
		super("Login");
		// Every field is created here, and the setters and getters depend on that.
		buildForm();
	}
        
        private void buildForm() {
	    // Each text field accepts at most 128 characters.
	    usernameField = new TextField("shMessenger Username: ", "", 128, 
							TextField.ANY);
	    passwordField = new TextField("shMessenger Password: ", "", 128,
							TextField.PASSWORD);
	    yahooIdField = new TextField("Yahoo! ID: ", "", 128, TextField.ANY);
	    yahooPasswordField = new TextField("Yahoo! Password: ", "", 128, 
							TextField.PASSWORD);
	    // Index 0 is "Socket" and index 1 is "HTTP/WAP", the same encoding MessengerConnection
	    // checks for.
	    connectionType = new ChoiceGroup("Connection type:", Choice.POPUP);
	    connectionType.append("Socket", null);
	    connectionType.append("HTTP/WAP", null);
            
	    append(usernameField);
	    append(passwordField);
	    append(yahooIdField);
	    append(yahooPasswordField);
	    append(connectionType);
	    addCommand(loginCommand);
	    setCommandListener(this);
        }

	/** 
	 * React to user's action
	 */
	public final void commandAction(Command command, Displayable d)
	{
		// Other commands are ignored.
		if(command.equals(loginCommand))
		{
			login();
		}
	}

	/**
	 * Tries to start a login to the server in a separate thread
	 */
	private void login()
	{
		// 0 = socket, 1 = HTTP/WAP
		Main.instance.connectionType = (connectionType.getSelectedIndex()==0)? 0 : 1;
		// The field text is read when the thread runs, not when the command fires.
		Thread t = new Thread()
		{
			public final void run()
			{
				Main.instance.login(usernameField.getString(), 
								passwordField.getString(),
								yahooIdField.getString(), 
								yahooPasswordField.getString());
			}
		};
		t.start();
	}

	// Getters and setters for the login form
	public final void setUsername(String s)
	{
		usernameField.setString(s);
	}
	
	public final void setPassword(String s)
	{
		passwordField.setString(s);
	}

	public final void setYahooId(String s)
	{
		yahooIdField.setString(s);
	}

	public final void setYahooPassword(String s)
	{
		yahooPasswordField.setString(s);
	}

	public final void setConnectionType(int i)
	{
		// The index must be 0 or 1, the two choices appended in buildForm.
		connectionType.setSelectedIndex(i, true);
	}

	public final String getUsername()
	{
		return usernameField.getString();
	}
	
	public final String getPassword()
	{
		return passwordField.getString();
	}

	public final String getYahooId()
	{
		return yahooIdField.getString();
	}

	public final String getYahooPassword()
	{
		return yahooPasswordField.getString();
	}
	
	public final int getConnectionType()
	{
		// Returns the raw index, using the same 0 for socket and 1 for HTTP/WAP encoding.
		return connectionType.getSelectedIndex();
	}
}
