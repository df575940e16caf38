/*
 * MIDlet entry point that ties the login form, contact list, status chooser and per-contact chat
 * windows to one static MessengerConnection. startApp builds the UI once and restores saved login
 * fields from a record store; destroyApp logs out and writes them back. The on* methods react to
 * session events by updating the contact list, the shared ticker and the chat windows, and they
 * play short sounds through one Player at a time. The static display, session and instance fields
 * let other screens reach this object, so they can only be used after startApp, and the send
 * helpers only after login, has run.
 */
package shm.mobile.shMessenger;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ChatWindow;
import unnamed.ContactList;
import unnamed.LoginForm;
import unnamed.MessengerConnection;
import unnamed.StatusChooser;

public final class Main extends MIDlet implements PlayerListener {
	/**
	 * Assigned in initUi and null until startApp has run, so static helpers such as showError need
	 * the MIDlet to be started.
	 */
	public static Display display;
	/**
	 * Created by login; the static send helpers dereference it directly.
	 */
	public static MessengerConnection session;
	
	/**
	 * initUi replaces this instance, so commands added to the previous list are discarded along
	 * with it.
	 */
	private ContactList buddyList = new ContactList();
	private StatusChooser statusChooser;
	private LoginForm account;
	
	/**
	 * Open chat windows and, keyed by window, the contact-list command that leads to each one;
	 * findOrCreateChat and closeChat keep the two in step.
	 */
	private static Vector chats = new Vector();
	private static Hashtable commandsByChat = new Hashtable();
	
	/**
	 * True only between a successful login result and the next initUi; it gates sounds and the
	 * online/offline ticker notices, so status updates that arrive before login succeeds stay
	 * silent.
	 */
	private boolean connected;
	
	private Ticker ticker;
	
	public static Main instance;
	/**
	 * Passed as-is to the MessengerConnection constructor in login.
	 */
	public int connectionType;
	
	/**
	 * startApp can run again after a pause, and this flag keeps setup from being repeated.
	 */
	private boolean started = false;
	
	private RecordStore settingsStore;
	
	public String appVersion = "";
	

	/**
	 * Set while a clip plays and cleared at end of media or when starting the player fails, so
	 * overlapping sounds are dropped rather than queued.
	 */
	private boolean playingSound;
	
	public final void startApp() {
		if (!started) {
			instance = this;
													
			String s = null;
            // appVersion stays empty when the descriptor lacks this property.
            if ((s = getAppProperty("MIDlet-Version")) != null) {
            	appVersion = s;
            }

			// The login form must exist before loadSettings fills it.
			account = new LoginForm();
			loadSettings();
			initUi();
			showLogin();

			started = true;
		}
	}

	public final void destroyApp(boolean unconditional) {
		// Errors from logout are ignored, including a null session when no login was attempted, so
		// the settings are still saved.
		try {session.logout();} catch (Exception ex) {}
		
		saveSettings();
		
		notifyDestroyed();
	}

	public final void pauseApp() {
		notifyPaused();
	}
	
	public static void showError(String message) {
		// setCurrent with an Alert returns to the screen that was current once the alert is
		// dismissed.
		display.setCurrent(new Alert("Error!", message, null, AlertType.ERROR));
	}
					
	/**
	 * Each record is a "key=value" string. Records are matched by key prefix, and the value is
	 * everything after the first '='.
	 */
	private void loadSettings() {
		try {
			// Opened without create, so on first run this throws and the form keeps its defaults.
			settingsStore = RecordStore.openRecordStore("login_settings", false);
			
			RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);

			String s;
			while (re.hasNextElement()) {
				s = new String(re.nextRecord());
				
				if (s.startsWith("pr_user")) {
					account.setUsername(s.substring(s.indexOf("=")+1));
				} else if (s.startsWith("pr_passwd")) {
					account.setPassword(s.substring(s.indexOf("=")+1));
				} else if (s.startsWith("y!_user")) {
					account.setYahooId(s.substring(s.indexOf("=")+1));
				} else if (s.startsWith("y!_passwd")) {
					account.setYahooPassword(s.substring(s.indexOf("=")+1));
				} else if (s.startsWith("conn_type")) {
					// Any value other than "1" maps to connection type 0.
					account.setConnectionType((s.substring(s.indexOf("=")+1).equals("1")) ? 1 : 0);
				}
			}
			settingsStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * Rewrites the store from scratch: deleting it first leaves no stale records, and then one
	 * "key=value" record is added per field.
	 */
	private void saveSettings() {
		try {
			try {
				// Fails harmlessly when the store does not exist yet.
				RecordStore.deleteRecordStore("login_settings");
			} catch(Exception e) {}

			settingsStore = RecordStore.openRecordStore("login_settings", true);

			// A null field is written as the text "null", because that is how StringBuffer.append
			// handles null.
			byte[] record = new StringBuffer("pr_user=").append(account.getUsername()).toString().getBytes();
			settingsStore.addRecord(record, 0, record.length);
			record = new StringBuffer("pr_passwd=").append(account.getPassword()).toString().getBytes();
			settingsStore.addRecord(record, 0, record.length);
			record = new StringBuffer("y!_user=").append(account.getYahooId()).toString().getBytes();
			settingsStore.addRecord(record, 0, record.length);
			record = new StringBuffer("y!_passwd=").append(account.getYahooPassword()).toString().getBytes();
			settingsStore.addRecord(record, 0, record.length);
			record = new StringBuffer("conn_type=").append(account.getConnectionType()).toString().getBytes();
			settingsStore.addRecord(record, 0, record.length);
			
			settingsStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void showBuddyList() {
		display.setCurrent(buddyList);
	}
	
	public final void showStatusChooser() {
		display.setCurrent(statusChooser);
	}
	
	private void showLogin() {
		display.setCurrent(account);
	}
	
	public final void setStatus(String status) {
		ticker.setString(status);
	}
	
	/**
	 * The synchronized check-and-set of playingSound lets only one clip play at a time; the
	 * listener registered here clears the flag when the clip ends.
	 */
	private synchronized void playSound(String name) {
		if (playingSound) {return;}
		try {
			playingSound = true;
			InputStream in = getClass().getResourceAsStream(name);
			// A missing resource gives a null stream, which makes createPlayer throw, and the
			// catch then resets the flag.
			Player p = Manager.createPlayer(in, "audio/x-wav");
			p.addPlayerListener(this);
			p.start();
		} catch (Exception ex) {playingSound = false;}
	}
	
	/**
	 * At end of media the flag is cleared and the player is closed so its resources are released.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
        	playingSound = false;
        	player.removePlayerListener(this);
        	player.close();
        }
 	}
	
	/**
	 * Resets to a fresh, disconnected session: a new contact list and status chooser that share
	 * one ticker, and empty chat tables. It runs at startup and after every failed login or lost
	 * connection.
	 */
	private void initUi() {
		display = Display.getDisplay(this);
		ticker = new Ticker("shMessenger Mobile");
		
		buddyList = new ContactList();
		buddyList.setTicker(ticker);
		
		statusChooser = new StatusChooser();
		statusChooser.setTicker(ticker);
		
		// Replacing the tables discards any open chat windows; their commands went away with the
		// replaced contact list.
		chats = new Vector();
		commandsByChat = new Hashtable();
		
		connected = false;
		
		System.gc();
	}
	
	/**
	 * Chats are matched by window title, which is the buddy name given at creation. A new window
	 * also gets a contact-list command labelled with that name, recorded in commandsByChat so that
	 * closeChat can remove it.
	 */
	public final ChatWindow findOrCreateChat(String buddy) {
		ChatWindow chat;
		for (int i = 0; i < chats.size(); i++) {
			chat = (ChatWindow)chats.elementAt(i);
			if (chat.getTitle().equals(buddy)) {
				return(chat);
			}
		}
		
		chat = new ChatWindow(buddy);
		chat.setTicker(ticker);
		chats.addElement(chat);
		Command c = new Command(buddy, Command.SCREEN, 1);
		commandsByChat.put(chat, c);
		buddyList.addCommand(c);
		return(chat);
	}
	
	/**
	 * Undoes findOrCreateChat's bookkeeping: the command comes off the contact list, then the map
	 * entry and the list entry are removed, and the contact list is shown.
	 */
	public final void closeChat(Form chat) {
		buddyList.removeCommand((Command)commandsByChat.get(chat));
		commandsByChat.remove(chat);
		chats.removeElement(chat);
		display.setCurrent(buddyList);
	}
		
	/**
	 * Shows an indeterminate progress form, opens a new session, and sends the two credential
	 * pairs in order, sendAuth first and then sendLogin.
	 */
	public final void login(String prUser, String prPass,
			String yahooUser, String yahooPass) {
		
		Form f = new Form("Logging in...");
		Gauge g = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        f.append(g);
        display.setCurrent(f);
        
        try {
        	session = new MessengerConnection(this, connectionType);
        } catch (Exception ex) {return;}
        
        session.sendAuth(prUser, prPass);
        session.sendLogin(yahooUser, yahooPass);		
	}
	
	/**
	 * Static relays so screens can reach the session without holding a reference; they throw if
	 * called before login has created it.
	 */
	public static void sendStatus(String status, boolean showBusyIcon) {
		session.sendStatus(status, showBusyIcon);
	}
	
	public static void sendMessage(String username, String message) {
		session.sendMessage(username, message);
	}
	
	public static void sendBuzz(String username) {
		session.sendBuzz(username);
	}
	
	public static void sendUpdate(String username) {
		session.sendStreq(username);
	}
	
	// status codes: 0 online, 1 offline, 2 busy, 3 idle
	public final void onBuddyStatus(String username, int status) {
		// Ticker notices compare the stored status with the new one before the list is updated, so
		// only real transitions are announced. For example, stored 1 and new 2 shows "name -
		// online.", while stored 0 and new 3 shows nothing.
		if (connected) {
			if (ContactList.getStatus(username) == 1
					&& status != 1) {
				ticker.setString(new StringBuffer(username).append(" - online.").toString());
				
			} else if (ContactList.getStatus(username) != 1
					&& status == 1) {
				ticker.setString(new StringBuffer(username).append(" - offline.").toString());
			}
		}
		
		// Sounds also use the status from before the update: a knock plays only when the contact
		// comes from offline, while going offline always plays the door sound once connected.
		// Codes outside 0 to 3 leave the list unchanged.
		switch (status) {
			case 0:
				if (connected && ContactList.getStatus(username) == 1) {
					playSound("/res/snd/knock.wav");
				}
				buddyList.setOnline(username);
				break;
			case 1:
				if (connected) {
					playSound("/res/snd/door.wav");
				}
				buddyList.setOffline(username);
				break;
			case 2:
				if (connected && ContactList.getStatus(username) == 1) {
					playSound("/res/snd/knock.wav");
				}
				buddyList.setBusy(username);
				break;
			case 3:
				if (connected && ContactList.getStatus(username) == 1) {
					playSound("/res/snd/knock.wav");
				}
				buddyList.setIdle(username);
				break;
		}
	}

	public final void onMessage(String friendlyName, String message) {
		ticker.setString(new StringBuffer("Message from ").append(friendlyName).toString());
		// The screen that was current on arrival; it is used in the else branch below.
		Displayable cur = display.getCurrent();
		ChatWindow chat = findOrCreateChat(friendlyName);
		chat.appendMessage(friendlyName, message);
		
		// Vibration and the chime happen only when the window is not on screen and login has
		// completed.
		if (!chat.isShown() && connected) {
			display.vibrate(500);
			playSound("/res/snd/chimeup.wav");
		}
		
		// The view switches to the chat only when the contact list is showing; any other screen
		// stays current.
		if (display.getCurrent() == buddyList) {
			chat.show();
		} else {
			cur.setTitle(cur.getTitle());
		}
	}
	
	/**
	 * Works like onMessage, but it always vibrates and rings, whether or not the user is connected
	 * or the chat is visible.
	 */
	public final void onBuzz(String friendlyName) {
		ticker.setString(new StringBuffer("BUZZ from ").append(friendlyName).toString());
		Displayable cur = display.getCurrent();
		ChatWindow chat = findOrCreateChat(friendlyName);
		chat.showBuzz();
		display.vibrate(500);
		playSound("/res/snd/doorbell.wav");
		
		if (display.getCurrent() == buddyList) {
			chat.show();
		} else {
			cur.setTitle(cur.getTitle());
		}
	}
	
	// result codes: 0 success, 1 invalid login, 2 timeout, 3 logged in elsewhere
	public final void onLoginResult(int statusCode) {
		// On failure the login form is set current first and the alert second, so dismissing the
		// alert lands on the login form; initUi then discards the session's UI state. Unknown
		// codes leave the progress screen up.
		switch (statusCode) {
			case 0:
				connected = true;
				
				Main.display.setCurrent(buddyList);
				break;
			case 1:
				Main.display.setCurrent(account);
				Main.display.setCurrent(new Alert("Login failed!",
						"You have entered invalid login information.",
						null, AlertType.ERROR));
				initUi();
				break;
			case 2:
				Main.display.setCurrent(account);
				Main.display.setCurrent(new Alert("Disconnected",
						"Login timed out.",
						null, AlertType.ERROR));
				initUi();
				break;
			case 3:
				Main.display.setCurrent(account);
				Main.display.setCurrent(new Alert("Disconnected",
						"You have logged in from another device.",
						null, AlertType.ERROR));
				initUi();
				break;
		}
	}
	
	/**
	 * Same recovery as a failed login: a fresh UI, the login form made current, then an error
	 * alert shown over it.
	 */
	public final void onConnectionReset() {
		initUi();
		
		showLogin();
		
		Main.showError("Connection reset.");
	}
	
	/**
	 * Identical to onConnectionReset except for the message.
	 */
	public final void onConnectionFailed() {
		initUi();
		
		showLogin();
		
		Main.showError("Connection failed.");
	}
}
