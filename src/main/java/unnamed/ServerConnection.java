/*
 * Carries string packets over repeated HTTP POST requests driven by one background poll thread
 * started in the constructor. send() only appends a length-prefixed UTF packet to an in-memory
 * buffer. Each poll opens a request to the host under a per-instance session id and posts the
 * buffered packets followed by a zero terminator. It then reads UTF replies up to an empty one,
 * passing them to the MessengerConnection session. Polls repeat about every twelve seconds until
 * disconnect() or a server DISC stops them. If polling ends while still connected,
 * session.onFailure() is called.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerConnection extends BaseConnection {

    // POST buffer
    private ByteArrayOutputStream pendingBuffer;
    /**
     * Writes with writeUTF, giving each packet a two-byte length then modified UTF-8 bytes.
     */
    private DataOutputStream pendingOutput;

    // output stream
    private DataOutputStream outputStream;

    // input stream
    private DataInputStream inputStream;

    // http connection
    private HttpConnection httpConnection;

    // host to connect to
    private String host;

    // session id
    private String sessionId;

    // poll thread
    private PollThread pollThread;

    // is connected?
    private boolean connected;

    // timeout
    private int timeoutMs;
    /**
     * Restored to 3 by every successful openConnection and decremented on each caught failure.
     * Once it is below zero, the next failure ends polling.
     */
    private int retries;

    // running?
    public boolean running;

    // protocol session
    private MessengerConnection session;

    // poll thread
    private final class PollThread extends Thread {

        // send disconnect packet
        public void disconnect() {
            // DISC is queued before connected is cleared, so the run loop's pending-data condition
            // makes one more request that carries it.
            send("DISC");
            connected = false;
            int t;
            // Runs on the caller's thread, waiting in 100 ms steps, at most 51 naps, for the poll
            // thread to clear running.
            for(t=0;running && t<=5000; t+=100) {
                try{Thread.sleep(100);}catch(Exception e){}
            }
        }

        // flush output stream
        private void flush() throws Exception {
            // Holding the buffer lock keeps send() from adding bytes between writing the buffer
            // and resetting it.
            synchronized (pendingBuffer) {
                try {
                    outputStream.write(pendingBuffer.toByteArray());
                    // A zero short is read as an empty UTF string, which marks the end of the
                    // packet list.
                    outputStream.writeShort(0);
                } catch(Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                // Skipped when writing throws, so unsent packets stay buffered for the retry.
                pendingBuffer.reset();
            }
        }

        private String readMessage() throws Exception {
            return inputStream.readUTF();
        }

        /**
         * Set only by a server DISC. It makes the run loop exit after the current exchange and
         * stops retries.
         */
        public boolean disconnected;

        // read all incoming messages
        private void readMessages() throws Exception {
            String message;

            // Reads until the empty UTF string that ends the reply, throwing if the stream ends
            // first.
            while((message=readMessage()).length()!=0) {
                if(message.equals("DISC")) {
                	disconnected = true;
                } else if(message.startsWith("BIN")) {
                	// The length is the text after the first space. For "BIN 2500", 2500 raw bytes
                	// follow and are consumed in chunks of 1024, 1024 and 452.
                	int binLen = Integer.parseInt(message.substring(message.indexOf(" ")+1));
                	if(binLen < 0) throw new IOException("Invalid binary length");
                	byte[] binData = new byte[Math.min(binLen, 1024)];
                	int remaining = binLen;
                	while(remaining > 0) {
                		int n = Math.min(remaining, binData.length);
                		inputStream.readFully(binData, 0, n);
                		remaining -= n;
                	}
                	// binary payloads are read and discarded
                } else if (session != null && message!=null && connected) {
                	session.onMessage(message);
                }
            }
        }

        // open new HTTP connection
        private void openConnection() throws Exception {
            // open http request
            StringBuffer buf = new StringBuffer("http://");
            buf.append(host);
            buf.append("/connection/");
            buf.append(sessionId);
            buf.append("/1.9");
            // The session id is in the path, so the server can link the successive requests of one
            // instance.
            httpConnection = (HttpConnection)Connector.open(buf.toString(), Connector.READ_WRITE);
            httpConnection.setRequestMethod(HttpConnection.POST);
            // One request per connection, so every poll cycle opens a new one.
            httpConnection.setRequestProperty("Connection", "close");

            // open stream for writing
            outputStream = httpConnection.openDataOutputStream();

            // reset retries
            retries = 3;
        }

        // poll thread main
        public void run() {
            running = true;
            connected = true;
            // Gives callers a moment to queue initial packets before the first request.
            try { Thread.sleep(500); } catch(Exception e) {}
            try {
                // Keeps going after a disconnect while packets remain buffered, so the queued DISC
                // is still delivered.
                while (connected || pendingBuffer.size()>0) {
                    try {
                        // open new connection
                        openConnection();

                        // flush data
                        flush();

                        // open stream for reading
                        inputStream = httpConnection.openDataInputStream();

                        // read incoming messages
                        readMessages();

                        // done
                        closeHttp();
                        
                        if(disconnected) break;

                        // wait for messages before trying again
                        if(connected) {
                            // With the default 10000 ms timeout, the loop runs 50 checks of 200 ms
                            // after the fixed 2 s, about 12 s in all, and ends early once
                            // connected is cleared.
                            Thread.sleep(2000);
                            for(int t=0;t<timeoutMs/200 && connected;t++) {
                                Thread.sleep(200);
                            }
                            // Otherwise disconnect() has left packets pending, and the loop runs
                            // again to send them.
                            if(!connected && pendingBuffer.size()==0) break;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        // After disconnect() or a server DISC, any failure ends polling instead of
                        // retrying.
                        if(retries<0 || !connected || disconnected) throw e;
                        retries--;
                        try{Thread.sleep(2000);}catch(Exception e2){}
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                closeHttp();
            }

            // we have stopped polling
            if(session!=null && connected) session.onFailure();
            // Cleared only after the onFailure check, so the callback fires just when polling
            // stopped without a local disconnect.
            connected = false;
            running = false;
        }
    };

    // construct ServerConnection
    // supplied host is the host of the server, session is the MessengerConnection
    // handler for incoming packets
    public ServerConnection(String host, MessengerConnection session) {
        this(host, session, 10000);
    }

    /**
     * Starts polling at once, so a session given here may receive messages as soon as the first
     * request returns.
     */
    private ServerConnection(String host, MessengerConnection session, int timeoutMs) {
    	pendingBuffer = new ByteArrayOutputStream();
        pendingOutput = new DataOutputStream(pendingBuffer);
        connected = false;
    	// Drops the first five digits of the millisecond clock; a 13-digit value leaves its last 8
    	// digits as the id.
    	sessionId = (System.currentTimeMillis() + "").substring(5);
        this.host = host;
        this.session = session;
        this.timeoutMs = timeoutMs;
        pollThread = new PollThread();
        pollThread.start();
    }

    // send packet
    public synchronized void send(String what) {
        // The inner lock matches flush(); packet write errors are printed and the packet is lost.
        synchronized (pendingBuffer) {
			try {
				pendingOutput.writeUTF(what);
			} catch (Exception e) {
				e.printStackTrace();
			}       
        }
    }

    // close connection
    private void closeHttp() {
        // Each close has its own try, so a missing or failing stream does not stop the others from
        // closing.
        try{inputStream.close();}catch(Exception e){}
        try{outputStream.close();}catch(Exception e){}
        try{
        	httpConnection.close();
        }catch(Exception e){}
    }
    
    // disconnect
    public void disconnect() {
        pollThread.disconnect();
    }
}
