/*
 * Abstract connection that sends a string and can be told to disconnect.
 */
package unnamed;

public abstract class BaseConnection  {
    
    public abstract void send(String s);
    public abstract void disconnect();
    
}
