/*
 * Stand-in for the im-gateway.example server and the Yahoo! IM service behind it,
 * written from the MIDlet's side of the protocol. Not the real gateway: it keeps its
 * accounts in a small file and relays between the clients connected to it at once.
 *
 * Run (as root, for port 80):  java stubs/Gateway.java [stubs/accounts.txt]
 * Listens on 127.0.0.1 only: 6652 (socket) and 80 (HTTP polling).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class Gateway {
	static final Map<String, String> users = new HashMap<>();
	static final Map<String, String> yahooPasswords = new HashMap<>();
	static final Map<String, List<String>> buddies = new HashMap<>();
	static final Map<String, Session> online = new HashMap<>();
	static final Map<String, HttpSession> httpSessions = new HashMap<>();

	// one client of the gateway, over either transport
	static abstract class Session {
		boolean authed;
		String id, status;
		int code;

		abstract void deliver(String packet);
		abstract void close();
	}

	static class SocketSession extends Session {
		final Socket socket;
		final DataOutputStream out;

		SocketSession(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		synchronized void deliver(String packet) {
			try {
				out.writeUTF(packet);
				out.flush();
			} catch (IOException ex) {
				close();
			}
		}

		void close() {
			try {socket.close();} catch (IOException ex) {}
		}
	}

	// packets wait here until the client's next POST
	static class HttpSession extends Session {
		final List<String> queue = new ArrayList<>();

		void deliver(String packet) {
			queue.add(packet);
		}

		void close() {
			httpSessions.values().remove(this);
		}
	}

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/accounts.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("user")) {
				users.put(f[1], f[2]);
			} else if (f[0].equals("yahoo")) {
				yahooPasswords.put(f[1], f[2]);
				buddies.put(f[1], Arrays.asList(f).subList(3, f.length));
			}
		}
		InetAddress loopback = InetAddress.getByName("127.0.0.1");

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/connection/", exchange -> {
			String sid = exchange.getRequestURI().getPath().split("/")[2];
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			synchronized (Gateway.class) {
				HttpSession session = httpSessions.computeIfAbsent(sid, k -> new HttpSession());
				try {
					for (String packet = in.readUTF(); packet.length() > 0; packet = in.readUTF()) {
						handle(session, packet);
					}
				} catch (EOFException ex) {}
				for (String packet : session.queue) {
					out.writeUTF(packet);
				}
				session.queue.clear();
				out.writeShort(0);
			}
			exchange.sendResponseHeaders(200, body.size());
			exchange.getResponseBody().write(body.toByteArray());
			exchange.close();
		});
		http.start();

		ServerSocket server = new ServerSocket(6652, 50, loopback);
		System.out.println("Gateway stand-in listening on 127.0.0.1:6652 and 127.0.0.1:80");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		Session session = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			in.readFully(new byte[5]); // "UTF\r\n"
			session = new SocketSession(socket);
			while (true) {
				String packet = in.readUTF();
				synchronized (Gateway.class) {
					handle(session, packet);
				}
			}
		} catch (IOException ex) {
			synchronized (Gateway.class) {
				if (session != null) {end(session);}
			}
			try {socket.close();} catch (IOException e) {}
		}
	}

	static void handle(Session s, String packet) {
		String[] f = packet.split(" ");
		String command = f[0];
		if (command.startsWith("AUTH")) {
			s.authed = f.length == 3 && f[2].equals(users.get(f[1]));
			s.deliver(s.authed ? "AUTH 0" : "AUTH Invalid shMessenger username or password.");
		} else if (command.equals("LOGIN") && s.authed) {
			if (f.length != 3 || !f[2].equals(yahooPasswords.get(f[1]))) {
				s.deliver("LOGIN 1");
				return;
			}
			Session older = online.get(f[1]);
			if (older != null && older != s) {
				older.deliver("LOGIN 3");
				older.id = null;
			}
			s.id = f[1];
			s.status = null;
			s.code = 0;
			online.put(s.id, s);
			s.deliver("LOGIN 0");
			StringBuilder list = new StringBuilder("LIST ");
			for (String buddy : buddies.get(s.id)) {
				list.append(buddy).append(' ').append(code(buddy)).append(' ');
			}
			s.deliver(list.toString());
			tellWatchers(s);
		} else if (command.equals("PING")) {
			s.deliver("PONG");
		} else if (command.equals("LOGOUT") || command.equals("DISC")) {
			end(s);
		} else if (s.id == null) {
			// not logged in: nothing more is answered
		} else if (command.equals("MSG") && f.length > 2) {
			Session to = online.get(f[1]);
			if (to != null) {to.deliver("MSG " + s.id + packet.substring(4 + f[1].length()));}
		} else if (command.equals("BUZZ") && f.length == 2) {
			Session to = online.get(f[1]);
			if (to != null) {to.deliver("BUZZ " + s.id);}
		} else if (command.equals("STATUS") && f.length > 2) {
			s.status = packet.substring(7, packet.lastIndexOf(' '));
			boolean busy = f[f.length - 1].equals("1");
			if (s.status.equals("INVISIBLE")) {
				s.code = 1;
			} else if (s.status.equals("BUSY") || busy) {
				s.code = 2;
			} else if (Arrays.asList("STEPPEDOUT", "BRB", "NOTATDESK", "ONPHONE").contains(s.status)) {
				s.code = 3;
			} else {
				s.code = 0;
			}
			tellWatchers(s);
		} else if (command.equals("STREQ") && f.length == 2) {
			Session buddy = online.get(f[1]);
			String text = code(f[1]) == 1 ? "OFFLINE" : buddy.status == null ? "AVAILABLE" : buddy.status;
			s.deliver("STATUS " + f[1] + " " + text);
		}
	}

	// a buddy's live code: 0 online, 1 offline (or invisible), 2 busy, 3 idle
	static int code(String id) {
		Session s = online.get(id);
		return s == null ? 1 : s.code;
	}

	// online users who have this session's ID as a buddy get its code
	static void tellWatchers(Session s) {
		for (Session watcher : new ArrayList<>(online.values())) {
			if (watcher != s && buddies.get(watcher.id).contains(s.id)) {
				watcher.deliver("LIST " + s.id + " " + code(s.id) + " ");
			}
		}
	}

	static void end(Session s) {
		if (s.id != null && online.get(s.id) == s) {
			online.remove(s.id);
			tellWatchers(s);
		}
		s.id = null;
		// a socket client closes its own socket after LOGOUT; closing it here first would race its disconnect
		if (s instanceof HttpSession) {s.close();}
	}
}
