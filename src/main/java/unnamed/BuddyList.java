/*
 * Keeps a sorted, icon-marked list of buddies and a shared name-to-status table, and handles the
 * list's menu commands. Each status setter records the status in the static table, then updates
 * the matching row in place or inserts a new row in sorted order. Offline buddies get a row only
 * while the static show-offline flag is set. Toggling that flag shows a wait screen, clears the
 * rows and rebuilds them from the table on a background thread. Selecting a row or using a menu
 * entry hands off to the application's chat, status and exit actions.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import shm.mobile.shMessenger.Main;

public final class BuddyList extends List implements CommandListener{
    private final Command showStatusCommand = new Command("Show Status", Command.SCREEN, 0);
    private final Command toggleOfflineCommand = new Command("Show/Hide Offline", Command.SCREEN, 0);
    private final Command setStatusCommand = new Command("Set Status", Command.SCREEN, 0);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 0);

    /**
     * Sizes the buffer from available() and reads it with one read call.
     */
    private byte[] readResource(String resName) throws Exception{
    	InputStream stream = getClass().getResourceAsStream(resName);
    	byte[] buf = new byte[stream.available()];
    	stream.read(buf);
    	return buf;
    }
    
    /**
     * Shared by every instance and filled by the first constructor whose load succeeds.
     */
    public static Image onlineIcon;
    public static Image offlineIcon;
    public static Image busyIcon;
    public static Image idleIcon;

    /**
     * Maps each user name to one of the STATUS_ constants, including users whose rows are hidden,
     * so the list can be rebuilt from it.
     */
    private static Hashtable statusMap = new Hashtable();
    /**
     * Static, so one toggle affects every BuddyList and the setters' behaviour for offline users.
     */
    private static boolean showOffline = false;

    public BuddyList() {
        super("shMessenger v1.2", List.IMPLICIT);
    	this.addCommand(showStatusCommand);
    	this.addCommand(toggleOfflineCommand);
        this.addCommand(setStatusCommand);
    	this.addCommand(exitCommand);
        this.setCommandListener(this);
        // Loading errors are swallowed; because only onlineIcon is tested, a later construction
        // retries only when that first image failed.
        if (onlineIcon==null) {
			try{
				byte[] tmp;
				tmp=readResource("/res/img/online.png");
				onlineIcon = Image.createImage(tmp,0,tmp.length);
				tmp=readResource("/res/img/offline.png");
				offlineIcon = Image.createImage(tmp,0,tmp.length);
				tmp=readResource("/res/img/busy.png");
				busyIcon = Image.createImage(tmp,0,tmp.length);
				tmp=readResource("/res/img/idle.png");
				idleIcon = Image.createImage(tmp,0,tmp.length);
			}catch(Exception e){
			}
        }
    }

    private static void showUpdatingForm() {
        Form waitform = new Form("Updating list...");
		waitform.append(new StringItem("", "Please wait..."));
        Main.display.setCurrent(waitform);
    }

    // set buddy online
    public void setOnline(String user) {
        // The status is recorded before the row search, so the table stays current even when the
        // row already exists.
        statusMap.put(user, STATUS_ONLINE);
        int i;

        // search existing buddylist
        for(i=0; i<this.size(); i++) {
            if(this.getString(i).equals(user)) {
                this.set(i, user, onlineIcon);
                return;
            }
        }

		insertBuddy(user, onlineIcon);
    }

    // set buddy offline
    public void setOffline(String user) {
        statusMap.put(user, STATUS_OFFLINE);
        int i;

        // search existing buddylist
        for(i=0; i<this.size(); i++) {
            if(this.getString(i).equals(user)) {
                // When offline users are hidden the row is removed rather than re-iconed, while
                // the table still keeps the user as offline.
                if(showOffline) {
                    this.set(i, user, offlineIcon);
                } else {
                    this.delete(i);
                }
                return;
            }
        }

        // user not found - if showing offline users, insert in order
        if(showOffline) insertBuddy(user, offlineIcon);
    }

    public void setBusy(String user) {
        statusMap.put(user, STATUS_BUSY);
        int i;

        // search existing buddylist
        for(i=0; i<this.size(); i++) {
            if(this.getString(i).equals(user)) {
                this.set(i, user, busyIcon);
                return;
            }
        }

		insertBuddy(user, busyIcon);
    }

    public void setIdle(String user) {
        statusMap.put(user, STATUS_IDLE);
        int i;

        // search existing buddylist
        for(i=0; i<this.size(); i++) {
            if(this.getString(i).equals(user)) {
                this.set(i, user, idleIcon);
                return;
            }
        }

		insertBuddy(user, idleIcon);
    }

    /**
     * Unknown users give -1; known ones unbox to 0 for online, 1 offline, 2 busy, 3 idle.
     */
    public static int getStatus(String user) {
        return(statusMap.get(user)!=null) ? (Integer)statusMap.get(user) : -1;
    }

    /**
     * refreshList compares table values with == against these objects, which matches because the
     * setters store these exact instances.
     */
    public static final Integer STATUS_ONLINE = new Integer(0);
    public static final Integer STATUS_OFFLINE = new Integer(1);
    public static final Integer STATUS_BUSY = new Integer(2);
    public static final Integer STATUS_IDLE = new Integer(3);

    /**
     * Keeps rows in ascending String.compareTo order, which is case-sensitive and by character
     * code.
     */
    private void insertBuddy(String user, Image image) {
    	// Names greater than the last row are appended directly. Otherwise the scan inserts before
    	// the first row that sorts strictly after the name; with rows alice, carol, inserting bob
    	// stops at carol and lands at index 1. A name equal to the last row finds no strictly
    	// greater row and is not added.
    	if(size()!=0 && user.compareTo(getString(size()-1))<=0) {
    		int i;
			for(i=0; i<size(); i++) {
    			if(user.compareTo(getString(i))<0) {
    				insert(i, user, image);
    				break;
    			}
			}
    	} else {
    		this.append(user, image);
    	}
	}

    /**
     * The wait screen and the clearing run on the caller's thread, before the rebuild starts, so
     * the rebuild always starts from an empty list.
     */
    private void refreshList() {
        showUpdatingForm();
        clearList();
        
	    (new Thread() {
	    		public void run() {
        
        // call refresh list in background
        Enumeration keys = statusMap.keys();
        String key;
        // Hashtable enumeration order is arbitrary, but insertBuddy keeps the rebuilt rows sorted
        // anyway.
        while(keys.hasMoreElements()) {
            key = keys.nextElement().toString();
            if(statusMap.get(key)==STATUS_ONLINE) {
                insertBuddy(key, onlineIcon);
            }else if(statusMap.get(key)==STATUS_BUSY) {
                    insertBuddy(key, busyIcon);
            }else if(statusMap.get(key)==STATUS_IDLE) {
                    insertBuddy(key, idleIcon);
            } else {
                // Anything that is not online, busy or idle is treated as offline and shown only
                // when the flag is set.
                if(isShowOffline()) {
                	insertBuddy(key, offlineIcon);
                }
            }
        }
        // The list is shown again after a short pause, replacing the wait screen.
        try{Thread.sleep(500);}catch(Exception e){}
        
        Main.display.setCurrent(BuddyList.this);
        	}}).start();
	}

    /**
     * Commands that act on a row read getSelectedIndex, so they expect a row to be selected.
     */
    public void commandAction(Command c, Displayable d) {
        if(c.equals(List.SELECT_COMMAND)) {
            Main.instance.findOrCreateChat(this.getString(this.getSelectedIndex())).show();
        }else if(c.equals(showStatusCommand)) {
            // Asks the application to send a status update for the selected user.
            Main.sendUpdate(this.getString(this.getSelectedIndex()));
        }else if(c.equals(exitCommand)) {
            Main.instance.destroyApp(true);
        }else if(c.equals(setStatusCommand)) {
            Main.instance.showStatusChooser();
        }else if(c.equals(toggleOfflineCommand)) {
            // The flag is flipped before the rebuild so the rebuild reads the new value.
            showOffline=!showOffline;
            this.refreshList();
        } else {
            // Any other command is treated as a request to chat with the user named by its label.
            Main.instance.findOrCreateChat(c.getLabel()).show();
        }
    }    
    
    private void clearList(){
		int i;
		// Deletes from the end so the remaining indexes stay valid while shrinking.
		for(i=this.size()-1; i>=0; i--)
			this.delete(i);    	
    }
    
	/**
	 * Returns the live table itself, so changes made by callers affect later rebuilds and
	 * getStatus.
	 */
	public static Hashtable getStatusMap() {
		return statusMap;
	}

	public static boolean isShowOffline() {
		return showOffline;
	}
}
