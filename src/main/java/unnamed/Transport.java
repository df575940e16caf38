/*
 * Shared contract for transports: send one string message, or close the link.
 */
package unnamed;

public abstract class Transport {
	public abstract void send(String message);
	public abstract void disconnect();
	
}
