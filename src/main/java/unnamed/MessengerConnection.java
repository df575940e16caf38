/*
 * Speaks a line-based text protocol over a Transport chosen by connection type. Each send method
 * builds a command word followed by space-separated arguments, with no escaping. The transport
 * calls onMessage for each incoming packet and onClosed, onFailure or onError on connection
 * events. onMessage splits a packet at its first space, parses the rest by command and reports
 * results to Main. It is synchronized, so packets are handled one at a time.
 */
package unnamed;

import shm.mobile.shMessenger.Main;

/**
 * The actual connection to the shMessenger server.
 */
public final class MessengerConnection
{
	private Main main;
	private Transport connection;
	/**
	 * When set, every incoming packet is echoed to standard output.
	 */
	private boolean debug = false;

	/**
	 * Creates a new instance of MessengerConnection
	 */
	public MessengerConnection(Main main, int connectionType) throws Exception
	{
		this.main = main;
		// Type 1 means HTTP/WAP, as set by LoginForm; every other value uses a socket on port
		// 6652.
		if(connectionType == 1) // HTTP/WAP
		{
			connection = new HttpTransport("im-gateway.example", this);
		}
		else
		{
			connection = new SocketTransport("im-gateway.example", 6652, this);
		}
	}

	/**
	 * Authenticate the user with the messenger server
	 */
	public final void sendAuth(String username, String password)
	{
		// The version text follows "AUTH" directly, with no space.
		connection.send("AUTH" + main.appVersion + "(MIDP2) " + username + " " + password);
	}

	/**
	 * Send a login request to the server, for Yahoo! IM 
	 */
	public final void sendLogin(String username, String password)
	{
		// Sends the second account's credentials, separate from the sendAuth pair.
		connection.send("LOGIN " + username + " " + password);
	}

	/**
	 * Logout, and then disconnect from the server.
	 */
	public final void logout()
	{
		// LOGOUT is queued before the transport is closed.
		connection.send("LOGOUT");
		connection.disconnect();
	}

	/**
	 * Send a message to a buddy
	 */
	public final void sendMessage(String to, String msg)
	{
		connection.send("MSG " + to + " " + msg);
	}

	/**
	 * Send a "buzz" to a buddy
	 */
	public final void sendBuzz(String to)
	{
		connection.send("BUZZ " + to);
	}

	/**
	 * Set your displayed status
	 */
	public final void sendStatus(String statusMessage, boolean busy)
	{
		// The busy flag always travels as a final "1" or "0" field.
		connection.send("STATUS " + statusMessage + " " + (busy ? "1" : "0"));
	}

	/**
	 * Request the status of a buddy
	 */
	public final void sendStreq(String session)
	{
		connection.send("STREQ " + session);
	}

	/**
	 * Process a message received from the server
	 */
	public final synchronized void onMessage(String packet) 
	{
		if(debug) System.out.println("--> " + packet);
		// Packets with no space, bare command words included, are dropped.
		if(packet.indexOf(" ") == -1) // Invalid packet --- we need a space to split the message
		{
			return;
		}
		String command = packet.substring(0, packet.indexOf(" ")),
			data;
		if(command.equals("AUTH"))
		{
			// 5 skips "AUTH "; "0" means success, and any other text is shown as the error and the
			// connection closes.
			data = packet.substring(5, packet.length());
			if(!data.equals("0")) // Error while authentication
			{
				Main.showError(data);
				connection.disconnect();
			}
		}
		else if(command.equals("LOGIN"))
		{
			// 6 skips "LOGIN ". Code 0 is reported and the connection stays open; codes 1 to 3
			// close it before reporting; any other code is ignored.
			data = packet.substring(6, packet.length());
			if(data.equals("0"))
			{
				main.onLoginResult(0);
			}
			if(data.equals("1"))
			{
				connection.disconnect();
				main.onLoginResult(1);
				return;
			}
			if(data.equals("2"))
			{
				connection.disconnect();
				main.onLoginResult(2);
				return;
			}
			if(data.equals("3"))
			{
				connection.disconnect();
				main.onLoginResult(3);
				return;
			}
		}
		else if(command.equals("MSG"))
		{
			// 4 skips "MSG "; "MSG bob hi there" gives buddy "bob" and message "hi there".
			data = packet.substring(4, packet.length());
			String buddy, message;
			buddy = data.substring(0, data.indexOf(" "));
			message = data.substring(data.indexOf(" ")+1);
			main.onMessage(buddy, message);
		}
		else if(command.equals("BUZZ"))
		{
			data = packet.substring(5, packet.length());
			main.onBuzz(data);
		}
		else if(command.equals("LIST"))
		{
			// The way this works is that we parse the String until we reach the end
			// Each LIST packet contains multiple SESSION-STATUS pairs
			data = packet.substring(5);
			// Each pair is a name and status, each followed by a space. "LIST amy 0 bob 2 " leaves
			// "amy 0 bob 2 ", reports amy as 0 and then bob as 2, and stops when one character or
			// fewer remains.
			while(data.length()>1) // Until we reach the end
			{
				String buddy = data.substring(0, data.indexOf(" "));
				data = data.substring(data.indexOf(" ")+1); // buddyName (status code)
				int status = Integer.parseInt(data.substring(0, data.indexOf(" ")));
				data = data.substring(data.indexOf(" ")+1);
				main.onBuddyStatus(buddy, status);
			}

		}
		else if(command.equals("STATUS"))
		{
			// 7 skips "STATUS "; "STATUS bob away now" becomes "bob - away now".
			data = packet.substring(7, packet.length());
			// Split on the first space only; the rest is kept till the end.
			main.setStatus(data.substring(0, data.indexOf(" ")) + " - " +
			data.substring(data.indexOf(" ") + 1));
		}
	}

	/**
	 * Connection failed
	 */
	public final void onClosed()
	{
		// A closed connection is reported as failed, while onFailure and onError both report a
		// reset.
		main.onConnectionFailed();
	}

	/**
	 * Failure on connection
	 */
	public final void onFailure()
	{
		main.onConnectionReset();
	}

	/**
	 * Errors on connection
	 */
	public final void onError()
	{
		main.onConnectionReset();
	}
}
