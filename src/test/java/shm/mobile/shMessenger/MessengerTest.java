/*
 * Drives the MIDlet end to end through MicroEmulator's headless host. A Gateway process is started
 * once per class and polled on its socket port until it accepts. The host is launched with Main
 * registered, and each test starts from the login form and ends by destroying the MIDlet and
 * logging out its Peers. Tests fire screen commands through the host's display access, then poll
 * the current Displayable until a condition holds, because the MIDlet reacts on its own threads.
 * Some tests read private state by reflection, or start their own SocketTransport or HttpTransport
 * against a local server to feed odd input.
 */
package shm.mobile.shMessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import com.sun.net.httpserver.HttpServer;

import unnamed.ChatWindow;
import unnamed.ContactList;
import unnamed.HttpTransport;
import unnamed.LoginForm;
import unnamed.MessengerConnection;
import unnamed.SocketTransport;
import unnamed.StatusChooser;

/**
 * What the MIDlet does, run as MicroEmulator starts it from its launcher, against the
 * gateway stand-in (stubs/Gateway.java); other parties speak the protocol as Peers.
 * The MIDlet always logs in as alice, whose buddies are bob, carol, dave and erin.
 */
public class MessengerTest {
	/**
	 * Shared by all tests; connectionResetAndFailed kills it and startGateway replaces it, so
	 * later tests and stopGateway see the new process.
	 */
	static Process gateway;
	/**
	 * Every Peer a test opened, closed in exit so that each one logs out before the next test
	 * begins.
	 */
	Vector peers = new Vector();
	/**
	 * Set in start, which exitLogsOutAndSavesSettings calls a second time to pick up the fresh
	 * form.
	 */
	LoginForm form;

	@BeforeClass
	public static void startHost() throws Exception {
		startGateway();
		Headless.main(new String[] {"--quiet", "--appclassloader", "system", Main.class.getName()});
		// Registers Main with the launcher, so that once a test destroys the MIDlet and the
		// launcher returns, start has an entry to run again.
		Launcher.addMIDletEntry(new MIDletEntry("shMessenger", Main.class));
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	static void startGateway() throws Exception {
		// Runs the gateway source file with this JVM's own java launcher; its output and errors go
		// to target/gateway.log instead of the test console.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/Gateway.java", "stubs/accounts.txt").redirectErrorStream(true)
				.redirectOutput(new File("target/gateway.log")).start();
		// Waits up to about 30 s (300 sleeps of 100 ms) for the socket port to accept, since the
		// process must compile and bind first; the last connect failure is rethrown.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", 6652).close();
				return;
			} catch (IOException ex) {
				if (i == 300) {throw ex;}
				Thread.sleep(100);
			}
		}
	}

	// after the first start, presses "Start" in the host's launcher; waits for the login form
	@Before
	public void start() throws Exception {
		// The launcher is current after a previous test's destroyApp, but its screen may not be
		// set yet, so wait for one before pressing.
		if (MIDletBridge.getCurrentMIDlet() instanceof Launcher) {
			await(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
			press(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(), "Start");
		}
		awaitCurrent(LoginForm.class);
		form = (LoginForm)current();
	}

	@After
	public void exit() throws Exception {
		// Skipped when the launcher is already current, that is, when the MIDlet has already left.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher)) {
			MIDletBridge.getMIDletAccess(Main.instance).destroyApp(true);
		}
		// Peers close after the MIDlet; close swallows IOException, so a peer whose socket died
		// with a restarted gateway cannot fail teardown.
		for (int i = 0; i < peers.size(); i++) {
			((Peer)peers.elementAt(i)).close();
		}
	}

	@Test
	public void startShowsLoginForm() throws Exception {
		// Items 0, 3 and 4 follow the layout the form is built with; the icons are static fields
		// that must already be set once the form shows.
		assertEquals("Login", form.getTitle());
		assertEquals("shMessenger Username: ", form.get(0).getLabel());
		assertEquals("Yahoo! Password: ", form.get(3).getLabel());
		ChoiceGroup type = (ChoiceGroup)form.get(4);
		assertEquals("Socket", type.getString(0));
		assertEquals("HTTP/WAP", type.getString(1));
		assertNotNull(command(form, "Login"));
		assertNotNull(ContactList.onlineIcon);
		assertNotNull(ContactList.idleIcon);
	}

	// the first attempt has a wrong Yahoo! password
	@Test
	public void socketLoginShowsBuddyList() throws Exception {
		// Peers log in before alice, so their presence comes in her first buddy list; rows come
		// out sorted, not in login order.
		peer("carol");
		peer("bob");
		// Connection type 0 is Socket and 1 is HTTP/WAP, the choice group's order checked in
		// startShowsLoginForm.
		ContactList list = loginAfterWrongPassword(0);
		assertEquals("bob,carol", rows(list));
		assertSame(ContactList.onlineIcon, list.getImage(0));
	}

	// the first attempt has a wrong Yahoo! password
	@Test
	public void httpLoginShowsBuddyListAndPolls() throws Exception {
		Peer bob = peer("bob");
		peer("dave");
		ContactList list = loginAfterWrongPassword(1);
		assertEquals("bob,dave", rows(list));
		assertTrue(transport() instanceof HttpTransport);
		// The MIDlet only receives this on a later poll, so reaching the transcript shows that
		// polling runs.
		bob.send("MSG alice polled in");
		awaitTranscript("bob", "<bob> polled in\n");
	}

	@Test
	public void presenceKeepsBuddyListSorted() throws Exception {
		// No buddy is online yet, so the list starts empty, and each peer then appears through
		// presence alone.
		ContactList list = login(0);
		assertEquals("", rows(list));
		Peer carol = peer("carol");
		awaitTicker("carol - online.");
		Peer bob = peer("bob");
		awaitRows(list, "bob,carol");
		// The gateway turns BUSY into code 2 and BRB into code 3, so bob at row 0 gets the idle
		// icon and carol at row 1 the busy one, with the sort order unchanged.
		carol.send("STATUS BUSY 0");
		bob.send("STATUS BRB 0");
		await(() -> list.getImage(0) == ContactList.idleIcon && list.getImage(1) == ContactList.busyIcon);
		// close sends LOGOUT, so alice receives carol's code 1 and the row disappears.
		carol.close();
		awaitTicker("carol - offline.");
		awaitRows(list, "bob");
	}

	// an idle buddy stays with its icon
	@Test
	public void showHideOfflineRebuildsList() throws Exception {
		peer("bob");
		Peer carol = peer("carol");
		ContactList list = login(0);
		awaitRows(list, "bob,carol");
		carol.send("STATUS NOTATDESK 0");
		await(() -> list.getImage(1) == ContactList.idleIcon);
		press(list, "Show/Hide Offline");
		// Showing offline buddies adds dave and erin, alice's buddies who never log in, sorted
		// after bob and carol; row 3 is erin.
		awaitRows(list, "bob,carol,dave,erin");
		assertSame(ContactList.onlineIcon, list.getImage(0));
		assertSame(ContactList.idleIcon, list.getImage(1));
		assertSame(ContactList.offlineIcon, list.getImage(3));
		press(list, "Show/Hide Offline");
		awaitRows(list, "bob,carol");
		assertSame(ContactList.idleIcon, list.getImage(1));
	}

	// the status text keeps its spaces
	@Test
	public void showStatusPutsTextInTicker() throws Exception {
		Peer bob = peer("bob");
		peer("carol");
		ContactList list = login(0);
		awaitRows(list, "bob,carol");
		// The gateway takes every word but the last as the text, and a final 1 marks the status
		// busy.
		bob.send("STATUS out to lunch 1");
		await(() -> list.getImage(0) == ContactList.busyIcon);
		list.setSelectedIndex(0, true);
		press(list, "Show Status");
		awaitTicker("bob - out to lunch");
		list.setSelectedIndex(1, true);
		press(list, "Show Status");
		// carol never set a status, so STREQ for her yields AVAILABLE.
		awaitTicker("carol - AVAILABLE");
	}

	@Test
	public void setStatusSendsChoice() throws Exception {
		Peer bob = peer("bob");
		ContactList list = login(0);
		// Drains bob's packets up to alice's initial code 0, so each later expect reads only the
		// update a Set causes.
		bob.expect("LIST alice 0 ");
		// Choice 1 reaches bob as code 2, busy.
		StatusChooser chooser = choose(list, 1);
		press(chooser, "Set");
		assertEquals("LIST alice 2 ", bob.expect("LIST alice"));
		// Choice 6 takes free text from item 1 and a flag from item 2; with the flag set the
		// custom text counts as busy, so bob again sees code 2.
		chooser = choose(list, 6);
		((TextField)chooser.get(1)).setString("gone fishing");
		((ChoiceGroup)chooser.get(2)).setSelectedIndex(0, true);
		press(chooser, "Set");
		assertEquals("LIST alice 2 ", bob.expect("LIST alice"));
		// STREQ returns the stored text, showing that the words were sent and not only the code.
		bob.send("STREQ alice");
		assertEquals("STATUS alice gone fishing", bob.expect("STATUS"));
		chooser = choose(list, 6);
		((ChoiceGroup)chooser.get(2)).setSelectedIndex(0, false);
		press(chooser, "Set");
		assertEquals("LIST alice 0 ", bob.expect("LIST alice"));
		// Cancel must send nothing: the next LIST bob reads is code 3 from choice 3, not anything
		// from choice 7.
		press(choose(list, 7), "Cancel");
		awaitCurrent(ContactList.class);
		press(choose(list, 3), "Set");
		assertEquals("LIST alice 3 ", bob.expect("LIST alice"));
	}

	static StatusChooser choose(ContactList list, int status) throws Exception {
		// A previous Set or Cancel returns to the list asynchronously, so wait for it before
		// opening the chooser and preselecting a row by index.
		awaitCurrent(ContactList.class);
		press(list, "Set Status");
		StatusChooser chooser = (StatusChooser)awaitCurrent(StatusChooser.class);
		((ChoiceGroup)chooser.get(0)).setSelectedIndex(status, true);
		return chooser;
	}

	@Test
	public void chatSendsAndReceives() throws Exception {
		Peer bob = peer("bob");
		Peer carol = peer("carol");
		ContactList list = login(0);
		awaitRows(list, "bob,carol");
		list.setSelectedIndex(0, true);
		// Fires the list's implicit select command directly, opening a chat with the selected
		// buddy.
		list.commandAction(List.SELECT_COMMAND, list);
		ChatWindow chat = (ChatWindow)awaitCurrent(ChatWindow.class);
		assertEquals("bob", chat.getTitle());
		say(chat, "hello bob");
		say(chat, "how are you");
		assertEquals("MSG alice hello bob", bob.expect("MSG"));
		assertEquals("MSG alice how are you", bob.expect("MSG"));
		// The transcript shows the newest line first, and alice's own lines carry an empty name.
		assertEquals("<> how are you\n<> hello bob\n", transcript(chat));
		press(chat, "Show Buddylist");
		awaitCurrent(ContactList.class);
		carol.send("MSG alice hi alice");
		ChatWindow carolChat = awaitTranscript("carol", "<carol> hi alice\n");
		awaitTicker("Message from carol");
		// Open chats appear as list commands labelled with the buddy, and closing carol's chat
		// removes hers.
		assertNotNull(command(list, "bob"));
		assertNotNull(command(list, "carol"));
		press(carolChat, "Close");
		awaitCurrent(ContactList.class);
		assertNull(command(list, "carol"));
	}

	@Test
	public void buzzBothWays() throws Exception {
		Peer bob = peer("bob");
		ContactList list = login(0);
		bob.send("BUZZ alice");
		ChatWindow chat = awaitTranscript("bob", "BUZZ!!!\n");
		awaitTicker("BUZZ from bob");
		press(chat, "BUZZ");
		assertEquals("BUZZ alice", bob.expect("BUZZ"));
		// The outgoing buzz is logged like the incoming one, so there are two lines.
		assertEquals("BUZZ!!!\nBUZZ!!!\n", transcript(chat));
	}

	// over HTTP, so that the saved connection type is not the default
	@Test
	public void exitLogsOutAndSavesSettings() throws Exception {
		Peer bob = peer("bob");
		ContactList list = login(1);
		bob.expect("LIST alice 0 ");
		press(list, "Exit");
		// Exit logs out, which bob sees as alice's code 1, offline.
		assertEquals("LIST alice 1 ", bob.expect("LIST alice"));
		// Starting again must refill every field and the connection type from what was saved at
		// exit.
		start();
		assertEquals("alice", form.getUsername());
		assertEquals("alicepw", form.getPassword());
		assertEquals("alice", form.getYahooId());
		assertEquals("yalice", form.getYahooPassword());
		assertEquals(1, form.getConnectionType());
	}

	// the alert stands over the login form
	@Test
	public void connectionResetAndFailed() throws Exception {
		login(0);
		// Waiting for the process to end ensures the live socket is gone; the next login then
		// finds nothing listening and fails to connect.
		gateway.destroy();
		gateway.waitFor();
		try {
			awaitAlertOverLogin("Connection reset.");
			fill("alicepw", "yalice", 0);
			awaitAlertOverLogin("Connection failed.");
		} finally {
			// Restarted whatever happens, so that later tests have a server.
			startGateway();
		}
	}

	@Test
	public void keepaliveResetsWithoutPong() throws Exception {
		login(0);
		SocketTransport transport = (SocketTransport)transport();
		long before = System.currentTimeMillis();
		// Backdating lastPing by two minutes must make the transport ping at once; the PONG then
		// stamps lastPong no earlier than before, and the list stays shown.
		transport.lastPing = before - 120000;
		await(() -> transport.lastPong >= before);
		assertTrue(current() instanceof ContactList);
		// With no pong recorded and the last ping 61 s old, the transport must give up and reset.
		transport.lastPong = 0;
		transport.lastPing = System.currentTimeMillis() - 61000;
		awaitAlertOverLogin("Connection reset.");
	}

	// a packet with no space between is ignored
	@Test
	public void binPayloadsAreSkipped() throws Exception {
		login(0);
		byte[] payload = new byte[700];
		Arrays.fill(payload, (byte)'x');
		// A second SocketTransport on Main.session reads from this local server; after "BIN 700",
		// exactly 700 bytes must be skipped so the next packet parses as carol's MSG.
		ServerSocket server = new ServerSocket(0);
		SocketTransport socket = new SocketTransport("127.0.0.1", server.getLocalPort(), Main.session);
		DataOutputStream out = new DataOutputStream(server.accept().getOutputStream());
		out.writeUTF("BIN 700");
		out.write(payload);
		out.writeUTF("MSG carol after binary");
		press(awaitTranscript("carol", "<carol> after binary\n"), "Show Buddylist");
		awaitCurrent(ContactList.class);
		socket.disconnect();
		server.close();

		// The payload follows the first packet here too, and HELLO sits between it and dave's MSG
		// and must be passed over.
		HttpServer http = fakeHttpGateway(new String[] {"BIN 700", "HELLO", "MSG dave over http"}, payload);
		HttpTransport poller = new HttpTransport("127.0.0.1:" + http.getAddress().getPort(), Main.session);
		awaitTranscript("dave", "<dave> over http\n");
		poller.disconnect();
		http.stop(0);
	}

	// AUTH's error text; LOGIN 3 to the older session
	@Test
	public void loginErrors() throws Exception {
		login(0);
		peer("alice");
		awaitAlert("You have logged in from another device.");
		assertEquals("Disconnected", current().getTitle());
		// The wrong password fails at AUTH, before LOGIN, so the alert shows the gateway's own
		// text.
		fill("wrong", "yalice", 0);
		awaitAlert("Invalid shMessenger username or password.");
	}

	// a failed write or a negative BIN length ends the socket; the gateway's DISC, or a response
	// that fails on every poll, ends HTTP polling
	@Test
	public void transportErrorsResetConnection() throws Exception {
		login(0);
		SocketTransport transport = (SocketTransport)transport();
		// Swaps the private output stream for one on an unconnected pipe, so the next write throws
		// IOException.
		Field output = SocketTransport.class.getDeclaredField("output");
		output.setAccessible(true);
		output.set(transport, new DataOutputStream(new PipedOutputStream()));
		Main.sendBuzz("bob");
		awaitAlertOverLogin("Connection reset.");
		transport.disconnect();

		ServerSocket server = new ServerSocket(0);
		new SocketTransport("127.0.0.1", server.getLocalPort(), Main.session);
		new DataOutputStream(server.accept().getOutputStream()).writeUTF("BIN -1");
		awaitAlertOverLogin("Connection reset.");
		server.close();

		HttpServer http = fakeHttpGateway(new String[] {"DISC"}, new byte[0]);
		new HttpTransport("127.0.0.1:" + http.getAddress().getPort(), Main.session);
		awaitAlertOverLogin("Connection reset.");
		http.stop(0);

		// 700 bytes are promised but only 10 sent, so every poll reaches end of stream inside the
		// payload.
		http = fakeHttpGateway(new String[] {"BIN 700"}, new byte[10]);
		new HttpTransport("127.0.0.1:" + http.getAddress().getPort(), Main.session);
		awaitAlertOverLogin("Connection reset.");
		http.stop(0);
	}

	// ---- the host's side: screens, commands and what they show

	static Object transport() throws Exception {
		// The private connection field holds the SocketTransport or HttpTransport for the chosen
		// connection type.
		Field field = MessengerConnection.class.getDeclaredField("connection");
		field.setAccessible(true);
		return field.get(Main.session);
	}

	static Displayable current() {
		return Main.display.getCurrent();
	}

	/**
	 * Polls every 50 ms up to 400 times, about 20 s; the timeout message names the current
	 * screen's title to show where the UI stopped.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == 400) {throw new AssertionError("timed out; the screen is " + current().getTitle());}
			Thread.sleep(50);
		}
	}

	static Displayable awaitCurrent(Class type) throws Exception {
		await(() -> type.isInstance(current()));
		return current();
	}

	static void awaitAlert(String text) throws Exception {
		// Matches the alert's text exactly, not its title.
		await(() -> current() instanceof Alert && text.equals(((Alert)current()).getString()));
	}

	// the alert stays, and its OK leads to the login form
	static void awaitAlertOverLogin(String text) throws Exception {
		awaitAlert(text);
		Alert alert = (Alert)current();
		// Half a second later the same alert must still be current, so an alert that dismisses
		// itself fails here.
		Thread.sleep(500);
		assertSame(alert, current());
		press(alert, "OK");
		awaitCurrent(LoginForm.class);
	}

	static void awaitTicker(String text) throws Exception {
		await(() -> text.equals(current().getTicker().getString()));
	}

	static void awaitRows(List list, String rows) throws Exception {
		// Requires the list itself to be shown, so a chat or alert over it keeps the wait going.
		await(() -> current() == list && rows(list).equals(rows));
	}

	static ChatWindow awaitTranscript(String buddy, String text) throws Exception {
		await(() -> current() instanceof ChatWindow && current().getTitle().equals(buddy)
					&& transcript((Form)current()).equals(text));
		return (ChatWindow)current();
	}

	static String rows(List list) {
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			// Rows bob and carol give "bob,carol", with no trailing comma; an empty list gives "".
			rows.append(i == 0 ? "" : ",").append(list.getString(i));
		}
		return rows.toString();
	}

	static String transcript(Form chat) {
		// Item 1 of a chat form is the transcript, and item 0 is the input field that say fills.
		return ((StringItem)chat.get(1)).getText();
	}

	static void say(ChatWindow chat, String text) throws Exception {
		((TextField)chat.get(0)).setString(text);
		press(chat, "Send");
	}

	static Command command(Displayable d, String label) throws Exception {
		// getCommands is not public MIDP API, so it is reached by reflection; no match returns
		// null, which press turns into a failed assertion.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector)getCommands.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			if (((Command)commands.elementAt(i)).getLabel().equals(label)) {return (Command)commands.elementAt(i);}
		}
		return null;
	}

	// as the host's soft keys do
	static void press(Displayable d, String label) throws Exception {
		Command command = command(d, label);
		assertNotNull("no command " + label, command);
		// Dispatches to whatever CommandListener the MIDlet set on d.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, d);
	}

	void fill(String password, String yahooPassword, int connectionType) throws Exception {
		// Both IDs are always alice; only the passwords and the transport vary between tests.
		form.setUsername("alice");
		form.setPassword(password);
		form.setYahooId("alice");
		form.setYahooPassword(yahooPassword);
		form.setConnectionType(connectionType);
		press(form, "Login");
	}

	ContactList login(int connectionType) throws Exception {
		fill("alicepw", "yalice", connectionType);
		return (ContactList)awaitCurrent(ContactList.class);
	}

	// a wrong Yahoo! password first: "Login failed!" over the login form; then the right one
	ContactList loginAfterWrongPassword(int connectionType) throws Exception {
		fill("alicepw", "wrong", connectionType);
		awaitAlert("You have entered invalid login information.");
		assertEquals("Login failed!", current().getTitle());
		return login(connectionType);
	}

	Peer peer(String id) throws IOException {
		// Recorded only after the constructor succeeds, so a peer whose login threw is never
		// closed in exit.
		Peer peer = new Peer(id);
		peers.addElement(peer);
		return peer;
	}

	// answers every POST with the same packets, then the empty string that ends them
	static HttpServer fakeHttpGateway(String[] packets, byte[] payload) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/connection/", exchange -> {
			// Drains the MIDlet's POST body, whose contents are ignored, before answering.
			while (exchange.getRequestBody().read() != -1) {}
			// A length of 0 makes the response chunked, so packets stream without a declared size.
			exchange.sendResponseHeaders(200, 0);
			DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
			for (int i = 0; i < packets.length; i++) {
				out.writeUTF(packets[i]);
				// The payload always follows the first packet, which is where the BIN header sits
				// in both callers.
				if (i == 0) {out.write(payload);}
			}
			out.writeShort(0);
			exchange.close();
		});
		http.start();
		return http;
	}

	// a second party: a few lines of the gateway protocol over a socket
	static final class Peer {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Peer(String id) throws IOException {
			// expect fails after 20 s of silence instead of hanging the test.
			socket = new Socket("127.0.0.1", 6652);
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			// The gateway reads a fixed five-byte preamble before the first packet.
			out.write("UTF\r\n".getBytes());
			// Passwords follow alice's pattern: the ID plus pw, then y plus the ID.
			send("AUTH1.2(MIDP2) " + id + " " + id + "pw");
			send("LOGIN " + id + " y" + id);
			// Waits for the buddy list, so the peer is online before the constructor returns.
			expect("LIST");
		}

		void send(String packet) throws IOException {
			out.writeUTF(packet);
			out.flush();
		}

		// reads packets until one starts with the prefix
		String expect(String prefix) throws IOException {
			String packet;
			do {
				// Skipped packets are lost, and readUTF throws SocketTimeoutException when nothing
				// arrives within the socket timeout.
				packet = in.readUTF();
			} while (!packet.startsWith(prefix));
			return packet;
		}

		void close() {
			try {
				// LOGOUT lets the gateway end the session and tell watchers before the socket
				// closes.
				send("LOGOUT");
				socket.close();
			} catch (IOException ex) {}
		}
	}
}
