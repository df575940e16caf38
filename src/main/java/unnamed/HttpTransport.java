/*
 * Carries messages over repeated HTTP POSTs. send() only queues UTF strings in a shared buffer,
 * while a poller thread started by the constructor does the network work. Each cycle opens a
 * request, writes the queue ended by a zero short, reads UTF replies up to an empty one, and hands
 * text messages to the session. Between cycles the thread waits 2 s plus up to timeoutMs, stopping
 * early once connected clears. disconnect queues "DISC" and waits up to 5 s for the thread to
 * finish.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTransport extends Transport {
	private HttpConnection connection;
	private DataInputStream input;
	private DataOutputStream output;
	private MessengerConnection session;
	private String host;
	/**
	 * True while the poller's run method is executing; disconnect polls this flag.
	 */
	public  boolean running;
	private String sessionId;
	
	/**
	 * Outgoing queue: send() writes length-prefixed UTF strings here while holding the buffer
	 * lock, and sendBuffer drains it.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream bufferOut = new DataOutputStream(buffer);
	
	private PollerThread poller;
	private boolean connected = false;
	
	private int timeoutMs = 10000;
	/**
	 * After a completed cycle it is 3, so up to four consecutive failures are retried (at 3, 2, 1
	 * and 0) and the fifth ends the poller. Before the first success only one retry happens, from
	 * 0.
	 */
	private int retries;
	
	// polling thread that can be told to disconnect
	private abstract static class PollerThread extends Thread {
		public abstract void disconnect();
	}
	
	public HttpTransport(String host, MessengerConnection sess) {
		this(host, sess, 10000);
	}
	
	private HttpTransport(String host, MessengerConnection sess, int timeoutMs) {
		// The current time in milliseconds minus its first five digits; for example, 1234567890123
		// becomes "67890123". It names this client's connection in every request path.
		sessionId = String.valueOf(System.currentTimeMillis()).substring(5);

		this.host = host;
		session = sess;
		this.timeoutMs = timeoutMs;

		poller = new PollerThread() {
			public boolean serverDisconnected;
			
			// Queues DISC and clears connected, so the poller cuts its wait short and makes a last
			// request that flushes the queue. The caller then blocks for up to about 5 s in 100 ms
			// steps.
			public final void disconnect() {
				send("DISC");
				
				int totalTimeDelayed = 0;
				
				connected = false;
				
				// give the poller up to five seconds to finish
				while (running &&
						totalTimeDelayed <= 5000) {
					try {Thread.sleep(100);} catch (Exception ex) {}
					totalTimeDelayed += 100;
				}
			}

			// writes the queued messages, terminated by an empty one
			private void sendBuffer() throws Exception {
				synchronized (buffer) {
					try {
						output.write(buffer.toByteArray());
						output.writeShort(0);
					} catch (Exception ex) {
						ex.printStackTrace();
						throw ex;
					}
					
					// The queue is reset only after a successful write, so a failed request keeps
					// it for the retry.
					buffer.reset();
				}
			}
			
			private String readMessage() throws Exception {
				return input.readUTF();
			}
			
			// reads messages until an empty one ends the response
			private void readLoop() throws Exception {
				String message = "";
				
				while ((message = readMessage()).length() != 0) {					
					// A DISC from the server is recorded so that run stops after this response
					// instead of polling again.
					if (message.equals("DISC")) {
						serverDisconnected = true;
					} else if (message.startsWith("BIN")) {
						// BIN messages carry their byte count after the first space; for example,
						// "BIN 300" skips 300 bytes.
						skipPayload(input,
								Integer.parseInt(message.substring(message.indexOf(" ")+1)));
						// binary payloads are read and discarded
					} else {
						// Text is dropped once connected is cleared, so nothing reaches the
						// session after disconnect begins.
						if (session != null && message != null
								&& connected) {
							session.onMessage(message);
						}
					}
				}
			}
			
			private void openConnection() throws Exception {
				connection =
						(HttpConnection)Connector.open("http://" + host + "/connection/" +
								sessionId + "/1.9", Connector.READ_WRITE);
				
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Connection", "close");
				
				output = connection.openDataOutputStream();
			}
			
			public final void run() {
				running = true;
				connected = true;
				
				try {Thread.sleep(500);} catch (Exception ex) {}
				
				try {
					// The loop keeps cycling while connected, and after a disconnect it continues
					// until the queued messages, including DISC, have been sent.
					while (connected || buffer.size() > 0) {
						try {
							openConnection();
							sendBuffer();

							input = connection.openDataInputStream();
							
							readLoop();
							
							closeHttp();
							retries = 3;
							
							if (serverDisconnected) {break;}
							
							if (connected) {
								Thread.sleep(2000);
								
								// Waits in 200 ms slices so a disconnect shortens the wait; with
								// 10000 ms that is up to 50 slices after the fixed 2 s.
								for (int i = 0;
										i < timeoutMs/200 && connected;
										i++) {
									Thread.sleep(200);
								}
							}
							
						} catch (Exception ex) {ex.printStackTrace();
							if (retries >= 0 &&
									connected &&
									!serverDisconnected) {
								
								retries--;
								closeHttp();
								
								try {Thread.sleep(2000);} catch (Exception ex2) {}
							} else {
								throw(ex);
							}
						}
					}
				} catch (Exception ex) {ex.printStackTrace();
					closeHttp();
				}
				
				
				// A server DISC or exhausted retries reach this point still connected and report a
				// failure; a local disconnect has already cleared connected and reports nothing.
				if (session != null
						&& connected) {
					session.onFailure();
				}
				
				connected = false;

				running = false;
			}
		};
		
		poller.start();
	}
	
	
	public final synchronized void send(String message) {
		synchronized (buffer) {
			try {
				bufferOut.writeUTF(message);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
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
	
	/**
	 * Each close is tried on its own so that one failure or a null stream doesn't skip the rest.
	 */
	private void closeHttp() {
		try {input.close();} catch (Exception ex) {}
		try {output.close();} catch (Exception ex) {}
		try {connection.close();} catch (Exception ex) {}
	}
	
	/**
	 * Blocks for up to about five seconds while the poller finishes.
	 */
	public final void disconnect() {
		poller.disconnect();
	}
}
