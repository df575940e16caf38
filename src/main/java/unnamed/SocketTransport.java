/*
 * Carries messages over one persistent socket. The constructor connects, writes a "UTF\r\n"
 * greeting, and starts a reader thread that passes UTF messages to the session and a ping thread
 * that checks the link is alive. The threads and send() report a broken link to the session, and
 * closeSocket halts both threads and closes the streams. If opening fails, the session is told
 * through onClosed and the exception is rethrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketTransport extends Transport {
	private SocketConnection socket;
	private DataInputStream input;
	private DataOutputStream output;
	private MessengerConnection session;
	private boolean connected = false;
	
	/**
	 * Times of the last PING sent and the last PONG received. Both start at construction, so the
	 * first PING goes out about two minutes in.
	 */
	public long lastPing = System.currentTimeMillis();
	public long lastPong = System.currentTimeMillis();
	
	private StoppableThread readerThread, pingThread;
	
	// worker thread that can be asked to stop
	private abstract static class StoppableThread extends Thread {
		public abstract void halt();
	}
	
	public SocketTransport(String host, int port, MessengerConnection session) throws Exception {
		this.session = session;
		try {
			socket = (SocketConnection)Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE);
			socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
			// Setting DELAY to 0 turns off Nagle batching, so short messages are sent immediately.
			socket.setSocketOption(SocketConnection.DELAY, 0);
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
			// Written as raw bytes rather than with writeUTF, ahead of the length-prefixed message
			// stream.
			output.write("UTF\r\n".getBytes());
			output.flush();
			
			readerThread = new StoppableThread() {
				private boolean stopped = false;		
				public final void halt() {stopped = true;}
				
				private String readMessage() throws IOException {
					return input.readUTF();
				}
				
				public final void run() {
					String message = "";
					
					try {
						while (message != null) {
							// stopped is checked on both sides of the blocking read, so a message
							// that arrives after closeSocket is not delivered.
							if (stopped) {return;}
							message = readMessage();
							if (stopped) {return;}
							
							if (message.equals("PONG")) {
								lastPong = System.currentTimeMillis();
							} else if (message.startsWith("BIN")) {
								skipPayload(input, Integer.parseInt(message.substring(message.indexOf(" ")+1)));
								// binary payloads are read and discarded
							} else {
								if (session != null) {session.onMessage(message);}
							}
						}
						
					} catch (IOException ioe) {
						// An IOException after halt comes from closing the socket and is ignored.
						if (stopped) {return;}
						
						if (connected) {
							connected = false;
							closeSocket();
							
							if (session != null) {session.onFailure();}
						}
						return;
					}
				}
			};
			pingThread = new StoppableThread() {
				private boolean stopped = false;		
				public final void halt() {stopped = true;}
				public final void run() {
					while (!stopped) {
						try {Thread.sleep(5000);} catch (Exception ex) {}
						if (stopped) {return;}
						// Checked every 5 s: a PING is sent once two minutes have passed since the
						// last one.
						if (System.currentTimeMillis()-lastPing >= 120000) {
							send("PING");
							lastPing = System.currentTimeMillis();
						}
						// no PONG within a minute of the last PING
						if (System.currentTimeMillis()-lastPing > 60000 &&
								lastPong < lastPing) {
							// For example, with a PING at 120 s and no PONG, the first check after
							// 180 s closes the link. This path reports onError, and it is not
							// guarded by connected.
							connected = false;
							closeSocket();
							
							if (session != null) {
								session.onError();
							}
						}
					}
				}
			};
			
			readerThread.start();
			pingThread.start();
			connected = true;
			
			
		} catch (Exception ex) {
			if (session != null) {session.onClosed();}
			throw(ex);
		}
	}
	
	
	/**
	 * Synchronized so that writes from the ping thread and callers don't interleave. A write
	 * failure after the link is already down is dropped silently.
	 */
	public final synchronized void send(String message) {
		try {
			output.writeUTF(message);
			output.flush();
		} catch (Exception ex) {
			if (connected) {
				connected = false;
				closeSocket();
				
				if (session != null) {session.onFailure();}
			}
		}
	}
	
	/**
	 * Local close: the threads are halted and the socket closed without notifying the session.
	 */
	public final void disconnect() {
		if (connected) {
			connected = false;
			closeSocket();
		}
	}
	
	// reads a binary payload of the given length in chunks and drops it
	private static void skipPayload(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid payload length: " + length);
		}
		byte[] chunk = new byte[Math.min(length, 512)];
		while (length > 0) {
			int n = Math.min(length, chunk.length);
			in.readFully(chunk, 0, n);
			length -= n;
		}
	}
	
	private void closeSocket() {
		// The threads are halted first so they treat the resulting IO errors as expected. The
		// fields are then nulled, so a later send throws and the error is swallowed.
		pingThread.halt();
		readerThread.halt();
		
		try {socket.close();} catch (Exception ex) {}
		try {input.close();} catch (Exception ex) {}
		try {output.close();} catch (Exception ex) {}
		
		input = null;
		output = null;
		pingThread = null;
		readerThread = null;
	}
}
