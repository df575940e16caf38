/*
 * Keeps an on-screen buddy list, sorted by name, in step with a static map from each buddy name to
 * a status code. Each status setter first records the new code in the shared map. It then changes
 * the icon on the buddy's existing row, inserts a new row in alphabetical order, or removes the
 * row when offline buddies are hidden. Toggling offline visibility shows a waiting screen and
 * rebuilds the whole list from the map on a background thread, then switches back to the list. The
 * map and the offline flag are static, so every instance shares them, and getStatus, getStatusMap
 * and isShowOffline read them directly.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import shm.mobile.shMessenger.Main;

public final class ContactList extends List implements CommandListener
{
	private final Command showStatusCommand = new Command("Show Status", Command.SCREEN, 0),
							toggleOfflineCommand = new Command("Show/Hide Offline", Command.SCREEN, 0),
							setStatusCommand = new Command("Set Status", Command.SCREEN, 0),
							exitCommand = new Command("Exit", Command.EXIT, 0);
	/**
	 * The icons are static and loaded by the first list that is constructed; later instances reuse
	 * them.
	 */
	public static Image onlineIcon, offlineIcon, busyIcon, idleIcon;
	/**
	 * Maps a buddy name to one of the STATUS_ constants, and keeps entries for buddies that have
	 * no visible row so the list can be rebuilt.
	 */
	private static Hashtable statusMap = new Hashtable();
	/**
	 * Starts false, so offline buddies stay hidden until the toggle command is used.
	 */
	private static boolean showOffline = false;
	/**
	 * refreshList compares map values with these exact objects by reference, so the map must only
	 * ever hold these constants.
	 */
	public static final Integer STATUS_ONLINE = new Integer(0),
				    STATUS_OFFLINE = new Integer(1),
				    STATUS_BUSY = new Integer(2),
				    STATUS_IDLE = new Integer(3);

	public ContactList()
	{
		// IMPLICIT makes selecting a row fire List.SELECT_COMMAND, which commandAction turns into
		// opening a chat.
		super("shMessenger v1.2", Choice.IMPLICIT);
		addCommand(showStatusCommand);
		addCommand(toggleOfflineCommand);
		addCommand(setStatusCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		// Icons are only loaded while onlineIcon is still null, so later constructions skip the
		// resource reads.
		if(onlineIcon==null)
		{
			// Any exception is swallowed, and every icon not yet loaded stays null.
			try
			{
				onlineIcon = Image.createImage(getClass().getResourceAsStream("/res/img/online.png"));
				offlineIcon = Image.createImage(getClass().getResourceAsStream("/res/img/offline.png"));
				busyIcon = Image.createImage(getClass().getResourceAsStream("/res/img/busy.png"));
				idleIcon = Image.createImage(getClass().getResourceAsStream("/res/img/idle.png"));
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Show a waiting screen while the list is rebuilt
	 */
	private static void showUpdatingScreen()
	{
		Form form = new Form("Updating list...");
		form.append(new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		// Replaces whatever screen is showing; the refresh thread later puts the list back.
		Main.display.setCurrent(form);
	}

	/**
	 * Mark the given buddy as online
	 */
	public final void setOnline(String buddy)
	{
		// The status is stored before the rows are touched, so getStatus and later refreshes see
		// it whichever branch runs.
		statusMap.put(buddy, STATUS_ONLINE);
		for(int i=0; i<size(); i++) // Check whether that is a duplicate
		{
			// An existing row keeps its position and only its icon changes.
			if(getString(i).equals(buddy))
			{
				set(i, buddy, onlineIcon);
				return;
			}
		}
		addSorted(buddy, onlineIcon);
	}

	/**
	 * Mark the given buddy as offline
	 */
	public final void setOffline(String buddy)
	{
		statusMap.put(buddy, STATUS_OFFLINE);
		for(int i=0; i<size(); i++) // Check whether that is a duplicate
		{
			if(getString(i).equals(buddy))
			{
				// With offline buddies shown, only the icon changes; otherwise the row goes, but
				// the map entry stays for later rebuilds.
				if(showOffline)
				{
					set(i, buddy, offlineIcon);
				}
				else
				{
					delete(i);
				}
				return;
			}
		}
		// A buddy with no row gains one on going offline only while offline buddies are shown.
		if(showOffline)
		{
			addSorted(buddy, offlineIcon);
		}
	}

	/** 
	 * Mark the given buddy as busy
	 */
	public final void setBusy(String buddy)
	{
		statusMap.put(buddy, STATUS_BUSY);
		for(int i=0; i<size(); i++) // Check whether that is a duplicate
		{
			if(getString(i).equals(buddy))
			{
				set(i, buddy, busyIcon);
				return;
			}
		}
		addSorted(buddy, busyIcon);
	}

	/**
	 * Mark the given buddy as idle
	 */
        public final void setIdle(String buddy)
        {
		statusMap.put(buddy, STATUS_IDLE);
                for(int i=0; i<size(); i++) // Check whether that is a duplicate
                {
                        if(getString(i).equals(buddy))
                        {
                                set(i, buddy, idleIcon);
                                return;
                        }
                }
                addSorted(buddy, idleIcon);
        }

	/**
	 * Get the status of the given buddy
	 */
	public static int getStatus(String buddy)
	{
		// Returns -1 for a name never reported, which differs from every status code 0 to 3.
		if(statusMap.get(buddy)!=null)
		{
			return ((Integer)statusMap.get(buddy)).intValue();
		}
		else
		{
			return -1;
		}
	}

	/** 
	 * Add a new contact to the list, in alphabetical order
	 */
	private void addSorted(String buddy, Image icon)
	{
		// An empty list, or a name sorting after the last row, is appended directly. With rows
		// "amy" and "bob", adding "cat" is appended, while "ann" scans and goes in at index 1.
		// compareTo is case-sensitive, so uppercase names sort before lowercase ones.
		if(size()!=0 && buddy.compareTo(getString(size()-1))<=0)
		{
			for(int i=0; i<size(); i++)
			{
				// Inserts before the first row that sorts strictly after the new name.
				if(buddy.compareTo(getString(i))<0)
				{
					insert(i, buddy, icon);
					return;
				}
			}
		}
		else
		{
			append(buddy, icon);
		}
	}

	/**
	 * Refresh the list
	 */
	private void refreshList()
	{
		showUpdatingScreen();
		// The list is emptied at once, before the thread refills it.
		deleteAll();
		Thread refreshThread = new Thread()
		{
			public final void run()
			{
				// Hashtable enumeration order is arbitrary; addSorted restores alphabetical order.
				Enumeration e = statusMap.keys();
				while(e.hasMoreElements())
				{
					String buddy = e.nextElement().toString();
					// Any value other than the online, busy or idle constants, STATUS_OFFLINE
					// included, reaches the final branch and is shown only while offline buddies
					// are visible.
					if(statusMap.get(buddy)==STATUS_ONLINE)
					{
						addSorted(buddy, onlineIcon);
					}
					else if(statusMap.get(buddy)==STATUS_BUSY)
					{
						addSorted(buddy, busyIcon);
					}
					else if(statusMap.get(buddy)==STATUS_IDLE)
					{
						addSorted(buddy, idleIcon);
					}
					else if(isShowOffline())
					{
						addSorted(buddy, offlineIcon);
					}
				}
				try
				{
					// Pauses for half a second after refilling, before switching back from the
					// waiting screen.
					Thread.sleep(500);
				}
				catch(Exception ex)
				{
				}
				Main.display.setCurrent(ContactList.this);
			}
		};
		refreshThread.start();
	}

	/**
	 * The contact list's command listener
	 */
	public final void commandAction(Command command, Displayable d)
	{
		// Selecting a row opens, or reuses, the chat named by that row's text.
		if(command.equals(List.SELECT_COMMAND))
		{
			Main.instance.findOrCreateChat(getString(getSelectedIndex())).show();
		}
		else if(command.equals(showStatusCommand))
		{
			Main.sendUpdate(this.getString(this.getSelectedIndex()));
		}
		else if(command.equals(exitCommand))
		{
			Main.instance.destroyApp(true);
		}
		else if(command.equals(setStatusCommand))
		{
			Main.instance.showStatusChooser();
		}
		else if(command.equals(toggleOfflineCommand))
		{
			showOffline = !showOffline;
			refreshList();
		}
		else
		{
			// Any other command opens a chat named by the command's label.
			Main.instance.findOrCreateChat(command.getLabel()).show();
		}
	}
	
	/**
	 * Returns the shared field itself, so callers see and change the live map.
	 */
	public static Hashtable getStatusMap()
	{
		return statusMap;
	}

	public static boolean isShowOffline()
	{
		return showOffline;
	}
}
