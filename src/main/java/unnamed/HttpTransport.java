package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpTransport extends Transport {
	private HttpConnection connection;
	private DataInputStream input;
	private DataOutputStream output;
	private MessengerConnection session;
	private String host;
	public  boolean running;
	private String sessionId;
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream bufferOut = new DataOutputStream(buffer);
	
	private PollerThread poller;
	private boolean connected = false;
	
	private int timeoutMs = 10000;
	private int retries;
	
	// polling thread that can be told to disconnect
	private abstract static class PollerThread extends Thread {
		public abstract void disconnect();
	}
	
	public HttpTransport(String host, MessengerConnection sess) {
		this(host, sess, 10000);
	}
	
	private HttpTransport(String host, MessengerConnection sess, int timeoutMs) {
		sessionId = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString().substring(5);

		this.host = host;
		session = sess;
		this.timeoutMs = timeoutMs;

		poller = new PollerThread() {
			public boolean serverDisconnected;
			
			public final void disconnect() {
				send("DISC");
				
				int totalTimeDelayed = 0;
				
				HttpTransport.this.connected = false;
				
				// give the poller up to five seconds to finish
				while (HttpTransport.this.running &&
						totalTimeDelayed <= 5000) {
					try {Thread.sleep(100);} catch (Exception ex) {}
					totalTimeDelayed += 100;
				}
			}

			// writes the queued messages, terminated by an empty one
			private void sendBuffer() throws Exception {
				synchronized (HttpTransport.this.buffer) {
					try {
						HttpTransport.this.output.write(HttpTransport.this.buffer.toByteArray());
						HttpTransport.this.output.writeShort(0);
					} catch (Exception ex) {
						ex.printStackTrace();
						throw ex;
					}
					
					HttpTransport.this.buffer.reset();
				}
			}
			
			private String readMessage() throws Exception {
				try {
					String msg;
					msg = HttpTransport.this.input.readUTF();
					return msg;
				} catch (Exception ex) {
					throw ex;
				}
			}
			
			// reads messages until an empty one ends the response
			private void readLoop() throws Exception {
				String message = "";
				
				while ((message = readMessage()).length() != 0) {					
					if (message.equals("DISC")) {
						serverDisconnected = true;
					} else if (message.startsWith("BIN")) {
						skipPayload(HttpTransport.this.input,
								Integer.parseInt(message.substring(message.indexOf(" ")+1)));
						
						// binary payloads are read and discarded
						if (HttpTransport.this.session != null) {
						}
					} else {
						if (HttpTransport.this.session != null && message != null
								&& HttpTransport.this.connected) {
							HttpTransport.this.session.onMessage(message);
						}
					}
				}
			}
			
			private void openConnection() throws Exception {
				HttpTransport.this.connection =
						(HttpConnection)Connector.open("http://" + HttpTransport.this.host + "/connection/" +
								HttpTransport.this.sessionId + "/1.9", Connector.READ_WRITE);
				
				HttpTransport.this.connection.setRequestMethod("POST");
				HttpTransport.this.connection.setRequestProperty("Connection", "close");
				
				HttpTransport.this.output =
						((OutputConnection)HttpTransport.this.connection).openDataOutputStream();
			}
			
			public final void run() {
				HttpTransport.this.running = true;
				HttpTransport.this.connected = true;
				
				try {Thread.sleep(500);} catch (Exception ex) {}
				
				try {
					while (HttpTransport.this.connected || HttpTransport.this.buffer.size() > 0) {
						try {
							openConnection();
							sendBuffer();

							HttpTransport.this.input =
									((InputConnection)HttpTransport.this.connection).openDataInputStream();
							
							readLoop();
							
							closeHttp();
							HttpTransport.this.retries = 3;
							
							if (serverDisconnected) {break;}
							
							if (HttpTransport.this.connected) {
								Thread.sleep(2000);
								
								for (int i = 0;
										i < HttpTransport.this.timeoutMs/200 && HttpTransport.this.connected;
										i++) {
									Thread.sleep(200);
								}
							}
							
						} catch (Exception ex) {ex.printStackTrace();
							if (HttpTransport.this.retries >= 0 &&
									HttpTransport.this.connected &&
									!serverDisconnected) {
								
								HttpTransport.this.retries = HttpTransport.this.retries-1;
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
				
				
				if (HttpTransport.this.session != null
						&& HttpTransport.this.connected) {
					HttpTransport.this.session.onFailure();
				}
				
				HttpTransport.this.connected = false;

				HttpTransport.this.running = false;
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
	
	private void closeHttp() {
		try {input.close();} catch (Exception ex) {};
		try {output.close();} catch (Exception ex) {};
		try {connection.close();} catch (Exception ex) {};
	}
	
	public final void disconnect() {
		poller.disconnect();
	}
}
