/*
 * Routes every command raised on the canvas, the shared input box and the debug form to its
 * handler; most branches change shared screen state and then redraw. The command's identity is
 * tested first. Then the static focusIndex (which view or form is shown) and screenId (which
 * dialog or text box is live) decide what the command means. For menu picks, the menu's id and the
 * label of its selected item decide. Menus are stacked in alertItems, incoming alerts wait in
 * blockedItems, and form input lives in contactList and inputBox. Server work goes through
 * dispatcher. Nearly every branch ends with repaintWith(Integer.MAX_VALUE) so the canvas reflects
 * the new state.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

import unnamed.BuddyList;
import unnamed.CachedEntry;
import unnamed.Carousel;
import unnamed.ChatItem;
import unnamed.ChatSession;
import unnamed.ContactList;
import unnamed.ConversationList;
import unnamed.DownloadTask;
import unnamed.ListItem;
import unnamed.ListScreen;
import unnamed.Menu;
import unnamed.ScrollableMenu;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys
{
	private static int pendingRequest;
	/**
	 * Filled from chatSession.getAction() in the focusIndex 48 confirm branch. Element 0 is an
	 * action code string ("0", "1", "2", "4" or other) and element 1 its target; the copy and
	 * browser commands later open element 1 when focusIndex is 48 and screenId is 32.
	 */
	private static String[] menuLabels;
	private static String lastMessage;
	/**
	 * Holds the form value of row 1 (and, with lastStatus, the other number-like row). It is set
	 * by the picker in menu 41, by text box screen 6 and by the validation loop, and is passed
	 * second to dispatcher.connect in the focusIndex 17 submit.
	 */
	private static String firstField;
	/**
	 * Counterpart of firstField for rows other than 1. It is passed as the first argument of
	 * dispatcher.connect, so both must be set before a focusIndex 17 submit.
	 */
	private static String lastStatus;
	/**
	 * Rebuilt as a fresh Vector each time the picker for label 279 is built; only numbers of
	 * kind-1 buddies with a non-empty number are added.
	 */
	private static Vector pendingList;
	private static boolean busy2;
	public static String lastError;
	/**
	 * Each service has a pair of flags, hasServiceN and serviceNActive. Menu 27 sends a toggle
	 * request for service N only when hasServiceN is set and serviceNActive is the opposite of the
	 * state being requested.
	 */
	public static boolean service6Active;
	/**
	 * Opened as a notification by the labels 110 and 225.
	 */
	public static String homeUrl;
	public static int listIndex;
	public static boolean hasService6;
	public static byte colorMode;
	public static ChatItem activeEntry;
	public static Font plainFont;
	public static Graphics drawContext;
	public static Hashtable imageCache;
	public static Image splashImage;
	public static boolean expandEnabled;
	public static String serverUrl;
	/**
	 * Set to 1 when a login form picks a URL proxy and to 2 for a host and port proxy; it is left
	 * untouched when neither checkbox is ticked.
	 */
	public static int proxyMode;
	public static ChatItem draftEntry;
	public static Font boldFont;
	public static int commandCount;
	public static String currentTitle;
	public static boolean service2Active;
	/**
	 * Replaced by loadLanguage(true) when the built-in "en-US" entry is chosen in the language
	 * picker.
	 */
	public static ChatItem languageEntry;
	public static Font smallFont;
	public static String defaultText;
	public static boolean service4Active;
	/**
	 * Keyed settings record that is persisted with saveSettings after each change. Keys seen here:
	 * 1 is the own user name used as the sender of local lines, 2 is cleared when key 8 is
	 * switched off, 3 is the display picture, 4 the status message, 5, 7 and 8 are on/off toggles
	 * stored as 1 or 0, and 6 the language.
	 */
	public static ChatItem activeForm;
	public static boolean service3Active;
	public static int columnCount;
	/**
	 * Carries text between chained text boxes: screen 1 stores the first entry before screen 2
	 * sends, screen 4 before screen 5, and screen 44 keeps the trimmed typed text before the
	 * picked word is appended. Screens 28 and 29 reuse it later.
	 */
	public static String filterText;
	public static int contentWidth;
	public static boolean hasService2;
	public static String currentUser;
	public static int maxItems;
	public static boolean hasService4;
	public static String currentText;
	public static int fontHeight;
	public static boolean hasService3;
	/**
	 * Set to true just before each login request (request 2).
	 */
	public static boolean isLoggingIn;
	/**
	 * Passed as the first argument of dispatcher.updatePrivacy in the focusIndex 53 submit.
	 */
	public static String accountHandle;
	public static int listOffset;
	public static boolean hasLocation;
	public static int menuDepth;
	/**
	 * Cleared, together with lastError, when the screen 14 dialog is confirmed.
	 */
	public static boolean sessionActive;
	public static int pageIndex;
	/**
	 * Main view state. Back, cancel, select, accept and confirm all switch on it, and handlers
	 * move between views by assigning it, for example 6 for the conversation view and 10 for the
	 * buddy list.
	 */
	public static int focusIndex;
	public static int tickCount;
	/**
	 * Identifies the live dialog or text box. Handlers pass it, or a fixed value, as the last
	 * argument of showTextBox and showAlert, and the confirm branch switches on it to interpret
	 * the text box content; -1 means no special screen.
	 */
	public static int screenId;
	private Command backCommand3;
	/**
	 * Chat type of the conversation current when a photo send started. Used with photoTarget in
	 * the focusIndex 48 "2" action to find that conversation again, since the user may have
	 * switched tabs while the page was open.
	 */
	private int pendingChatType;
	private int focusIndex2;
	/**
	 * Progress step of the capture worker. Set to 1 when capture starts (shown as 1 * 10 = 10
	 * percent) and to 9 when the pending dialog with selectedIndex 40 is cancelled.
	 */
	private int captureStep;
	private Command backCommand;
	private Main midlet;
	/**
	 * Capture task used while focusIndex is 47. state 0 means no capture has been taken yet, so
	 * the next confirm calls capture(), and the confirm after that sends data; cancel resets
	 * state, data and status so the user can retry.
	 */
	private DownloadTask dataModel;
	/**
	 * Worker bound to the debug form while focusIndex is 45. clearCommand sets mode 1 and starts
	 * it; back switches the display to the canvas first, then stops it and drops it, and its data
	 * is sent as the attachment on confirm.
	 */
	private ContactList contactSource;
	private ListScreen friendsList;
	/**
	 * All network requests in this method go through this object, and it also holds the leftRooms
	 * and leftGroupChats lists and the busy and refreshing flags read here.
	 */
	private Config dispatcher;
	/**
	 * Single shared TextBox. Whether it is the current displayable decides the meaning of cancel
	 * and confirm, and screenId tells what its text is for.
	 */
	private TextBox inputBox;
	private Command backCommand2;
	/**
	 * Picker shown with focusIndex 59; its selected index becomes the style of the current
	 * conversation, and -1 means nothing is selected and is ignored.
	 */
	private Carousel pickerList;
	private Command cancelCommand;
	private Command deleteCommand;
	private Command editCommand;
	private Command acceptCommand;
	private Command helpCommand;
	private Command refreshCommand;
	private Command clearCommand;
	private Command copyCommand;
	private Command browserCommand;
	private Command okCommand;
	private Command rejectCommand;
	private String photoTarget;
	private Command closeCommand;
	private Command playCommand;
	private Vector recentItems;
	private Command viewChatCommand;
	private Command viewListCommand;
	private Command leaveCommand;
	private Command openLinkCommand;
	private boolean dirty2;
	private Command optionsCommand;
	/**
	 * True while a capture started from labels 50 or 51 is running; cleared when the pending
	 * dialog with selectedIndex 40 is cancelled.
	 */
	private boolean dragging;
	private Command roomInfoCommand;
	/**
	 * Set just before the worker waiting on this object is notified from the screen 61 dialog.
	 */
	private boolean confirmed;
	/**
	 * When set, the next confirm of label 298 or of screen 18 skips setPending and only clears the
	 * flag.
	 */
	private boolean dirty3;
	/**
	 * Settings record with id 906 that stores per-service credentials as key triples: 15, 16, 17
	 * for cursorX 85; 18, 19, 20 for 86; 24, 25, 26 for 87; 21, 22, 23 for 88. It is null until
	 * fetched; handlers that need it send request 905 and stop instead.
	 */
	public ChatItem appSettings;
	public Form debugForm;
	public FakeDisplay display;
	public Vector alertQueue;
	/**
	 * Form currently being edited. Its rows have a type, label, value, key and checked state, and
	 * getSelected() is the focused row; handlers replace it with a new ScrollableMenu whose id
	 * matches the focusIndex they set.
	 */
	public ScrollableMenu contactList;
	public ListItem dataBlob;
	public Carousel cardView;
	public ChatSession chatSession;
	public BuddyList buddyList;
	public ConversationList conversationList;
	/**
	 * When not null, cancel closes it and cancels the outstanding request before anything else is
	 * considered.
	 */
	public Menu activePopup;
	public ScrollableMenu secondaryForm;
	public Carousel cacheList;
	public ChatItem pendingEntry;
	public ChatItem activeChat;
	/**
	 * Stack of open menus. Handlers push with addElement, lastItem() is the live one, and menu 45
	 * reads the element below the top as its parent to learn which action was chosen.
	 */
	public Vector alertItems;
	/**
	 * Receives the error menu built by form validation; only invalid submits add to it.
	 */
	public Vector errorQueue;
	/**
	 * Queue of incoming items waiting for an answer. Element 0 is always the one accepted or
	 * rejected and is removed right after dispatcher.respondToAlert.
	 */
	public Vector blockedItems;
	/**
	 * Persisted as record 18 (1 or 0) and pushed to dataBlob whenever label 240 flips it.
	 */
	public boolean isInverted;
	/**
	 * Flipped between 0 and 1 by label 112 and persisted as record 11.
	 */
	public int maxItems2;
	/**
	 * Status value last sent; passed with the new value to changeStatus so the request carries
	 * both old and new.
	 */
	public int lastSelectedIndex;
	/**
	 * Set to 99 when the key-7 checkbox is ticked in a form submit and to 1 when it is not.
	 */
	public int chatDisplayMode;
	/**
	 * Service id picked in menu 27, one of 85, 86, 87 or 88. The credential forms, settings keys
	 * and clear dialogs all branch on it, and cursorY records the step (2, 3 or 4) of that flow.
	 */
	public int cursorX;
	public int cursorY;

	/**
	 * Single command handler for all screens. Commands are compared by identity in a fixed order
	 * and each branch returns, so the first match wins. Menu picks arrive as deleteCommand and
	 * confirmations as backCommand3 or editCommand; the handler also calls itself with
	 * backCommand3 from menu 38.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// The CalraRel layer gets the first look; a true result means it consumed the command and
		// nothing below runs.
		if(CalraRel.previewCommandAction(this, command, displayable))
		{
			return;
		}
		
		if(command == closeCommand)
		{
			// Closing drops the top alert and discards the head of the incoming queue; the size
			// check keeps a close with an empty queue harmless.
			popAlert();
			if(blockedItems.size() > 0)
			{
				blockedItems.removeElementAt(0);
			}
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == okCommand)
		{
			// OK means different things per screen: 51 accepts the head incoming item, 67 applies
			// the chosen language, and 108 opens the help page and clears the dialogs.
			if(screenId == 51)
			{
				// When the head item carries a target it is opened as a notification before the
				// accept (code 1) is sent; the item is removed only after its id has been used.
				if(((ChatItem) blockedItems.elementAt(0)).target != null)
				{
					addNotification(((ChatItem) blockedItems.elementAt(0)).target, null, true, true);
				}
				dispatcher.respondToAlert((byte) 1, ((ChatItem) blockedItems.elementAt(0)).id);
				blockedItems.removeElementAt(0);
			}
			else if(screenId == 67)
			{
				Menu menu = lastItem();
				// The built-in language is applied locally: it is loaded, stored as settings key 6
				// and saved. Resources are then reloaded, the cached forms contactList and
				// secondaryForm are dropped so they are rebuilt in the new language, and the
				// server is told.
				if(menu.getKey(menu.selectedIndex).equals("en-US"))
				{
					languageEntry = loadLanguage(true);
					activeForm.put(new ChatItem((short) 6, menu.getKey(menu.selectedIndex)));
					saveSettings();
					reloadResources();
					clearItems();
					popAlert();
					this.contactList = null;
					secondaryForm = null;
					dispatcher.setLanguage("en-US");
					repaintWith(Integer.MAX_VALUE);
				}
				else
				{
					// Any other language is fetched from the link attached to the picked entry; a
					// notice is shown while the download runs.
					String link = menu.getLink(menu.selectedIndex);
					showNotice(UiUtils.getString(264));
					dispatcher.downloadLanguage(link);
				}
			}
			else if(screenId == 108)
			{
				openUrl("http://www.site.example/sites/index.php?c=help&v=wap&a=apn");
				popAlert();
				clearItems();
			}
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == rejectCommand)
		{
			// Reject answers the head incoming item with code 0, but only on screen 51 and while a
			// pending dialog exists; the dialogs are cleared in every case.
			if(lastPending() != null && screenId == 51)
			{
				dispatcher.respondToAlert((byte) 0, ((ChatItem) blockedItems.elementAt(0)).id);
				blockedItems.removeElementAt(0);
			}
			popAlert();
			clearItems();
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == viewChatCommand)
		{
			// Returns to the canvas in view 7; the back command in view 7 later returns to the
			// input box.
			focusIndex = 7;
			display.setCurrent(this);
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == viewListCommand)
		{
			// View 59 shows the style picker; select in that view applies the picked style.
			focusIndex = 59;
			display.setCurrent(this);
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == leaveCommand)
		{
			// focusIndex moves to 6 before the kind check, so kinds other than 2 and 3 end in the
			// conversation view without a request.
			focusIndex = 6;
			CachedEntry entry = conversationList.getEntry(conversationList.currentIndex);
			if(entry.getKind() == 3 || entry.getKind() == 2)
			{
				// Rooms (kind 3) send 707 and group chats (kind 2) send 754, both under screenId
				// 44 with a notice shown until the reply.
				screenId = 44;
				showNotice(UiUtils.getString(176));
				if(entry.getKind() != 3)
				{
					dispatcher.sendCommand((short) 754, entry.name);
					return;
				}
				dispatcher.sendCommand((short) 707, entry.name);
				return;
			}
			return;
		}
		
		if(command == playCommand)
		{
			// Appends the selected cacheList text plus a space to what is typed. For example,
			// typed "hi" and selection ":)" give "hi:) ", because no separator is inserted before
			// the selection. With nothing typed only the selection is used, and an all-blank
			// selection aborts.
			String text = inputBox.getString();
			String newText;
			if(!hasInputText())
			{
				newText = new StringBuffer().append(cacheList.getSelectedText()).append(" ").toString();
				if(newText.trim().length() == 0)
				{
					return;
				}
			}
			else
			{
				newText = text.concat(new StringBuffer().append(cacheList.getSelectedText()).append(" ").toString());
			}
			// The conversation is shown and redrawn before the display switches to the input box,
			// so the canvas is current when the user returns.
			conversationList.show(conversationList.currentIndex);
			repaintWith(Integer.MAX_VALUE);
			inputBox.setString(newText);
			display.setCurrent(inputBox);
			return;
		}
		
		if(command == copyCommand)
		{
			// The copy command is reused per screen: 51 accepts the head incoming item, 62 quits,
			// view 48 on screen 32 opens menuLabels[1], 108 opens help, and any other screen opens
			// string key 5 of the top history entry, then pops the alert and the history.
			if(screenId == 51)
			{
				dispatcher.respondToAlert((byte) 1, ((ChatItem) blockedItems.elementAt(0)).id);
				blockedItems.removeElementAt(0);
				popAlert();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(screenId == 62)
			{
				midlet.quit();
				return;
			}
			if(focusIndex == 48 && screenId == 32)
			{
				openUrl(menuLabels[1]);
				return;
			}
			if(screenId != 108)
			{
				addNotification(peekHistory().getString((short) 5), null, true, true);
				popAlert();
				popHistory();
				return;
			}
			openUrl("http://www.site.example/sites/index.php?c=help&v=wap&a=apn");
			popAlert();
			clearItems();
			return;
		}
		
		if(command == browserCommand)
		{
			// On screen 51 this rejects the head incoming item. In view 48 on screen 32 it hands
			// menuLabels[1] to the platform; otherwise it pops the history unless on screen 108.
			// The alert is popped in every non-51 case.
			if(screenId == 51)
			{
				dispatcher.respondToAlert((byte) 0, ((ChatItem) blockedItems.elementAt(0)).id);
				blockedItems.removeElementAt(0);
				popAlert();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(focusIndex == 48 && screenId == 32)
			{
				try
				{
					midlet.platformRequest(menuLabels[1]);
				}
				catch(Exception e)
				{
					// A failed platform request is reported in a new alert whose text is string
					// 317 followed by the exception message; the popAlert that follows runs
					// anyway.
					showAlert(new StringBuffer().append(UiUtils.getString(317)).append(e.getMessage()).toString(), screenId, UiUtils.getString(120), focusIndex, 2, -1);
				}
			}
			else if(screenId != 108)
			{
				popHistory();
			}
			popAlert();
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == clearCommand)
		{
			// Mode 1 is set before start() so the worker begins in that mode; the display returns
			// to the canvas first.
			contactSource.mode = 1;
			display.setCurrent(this);
			contactSource.start();
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == optionsCommand)
		{
			openInputBox();
			return;
		}
		
		if(command == roomInfoCommand)
		{
			// Room info is only shown when the current conversation has type 5; other types just
			// redraw.
			if(conversationList.getType(conversationList.currentIndex) == 5)
			{
				showMessage(conversationList.getEntry(conversationList.currentIndex).name, true);
			}
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == refreshCommand)
		{
			refreshList();
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == backCommand)
		{
			// Back moves up one level by view: 1 goes to 10, 6 closes the current conversation, 7
			// and 59 return to the input box in view 6, 18 returns to the state the form recorded,
			// and 36 goes to 30.
			switch(focusIndex)
			{
				case 1:
					focusIndex = 10;
					break;
				
				case 6:
					conversationList.close(conversationList.currentIndex);
					break;
				
				case 7:
					focusIndex = 6;
					display.setCurrent(inputBox);
					repaintWith(Integer.MAX_VALUE);
					break;
				
				case 18:
					focusIndex = this.contactList.returnState;
					break;
				
				case 36:
					focusIndex = 30;
					break;
				
				// Views 45 and 47 share the exit: 47 drops the capture task, while 45 switches the
				// display to the canvas before stopping and dropping the contact worker, and both
				// then show the conversation in view 6.
				case 45:
				case 47:
					if(focusIndex == 47)
					{
						dataModel = null;
					}
					else if(focusIndex == 45)
					{
						display.setCurrent(this);
						contactSource.stop();
						contactSource = null;
					}
					focusIndex = 6;
					conversationList.show(conversationList.currentIndex);
					break;
				
				case 59:
					focusIndex = 6;
					display.setCurrent(inputBox);
					break;
				
				default:
					break;
			}
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == backCommand2)
		{
			// Opens a context menu by pushing it on alertItems. While logged out with the
			// dispatcher busy, the main options menu is used whatever the view.
			if(!Config.loggedIn && dispatcher.busy)
			{
				alertItems.addElement(buildMainOptionsMenu());
			}
			else if(focusIndex == 6)
			{
				alertItems.addElement(buildContactMenu());
			}
			else if(focusIndex == 10)
			{
				// In the buddy list the selected item's kind picks the menu: 0 user, 1 item, 6
				// buddy, 7 group, 8 chat. Other kinds push nothing but still redraw.
				ChatItem chatItem = buddyList.getItem(buddyList.getSelected());
				switch(chatItem.kind)
				{
					case 0:
						alertItems.addElement(buildUserMenu(chatItem));
						break;
					
					case 1:
						alertItems.addElement(buildItemMenu(chatItem, false, false));
						break;
					
					case 6:
						alertItems.addElement(buildBuddyMenu());
						break;
					
					case 7:
						alertItems.addElement(buildGroupMenu());
						break;
					
					case 8:
						alertItems.addElement(buildChatMenu());
						break;
					
					default:
						break;
				}
			}
			else if(focusIndex == 48)
			{
				// Menu 38 for the chat session. The first entry's label follows the link type (2
				// and 6 give 278; 3, 4 and 8 give 106; 7 gives 73), and menu 38 later routes those
				// three labels to the confirm command.
				Menu chatWindow = new Menu(38, UiUtils.getString(191));
				switch(chatSession.getLinkType())
				{
					case 2:
					case 6:
						chatWindow.addItem(-1, UiUtils.getString(278), (byte) 1, null, -1, false, null, true);
						break;
					
					case 3:
					case 4:
					case 8:
						chatWindow.addItem(-1, UiUtils.getString(106), (byte) 1, null, -1, false, null, true);
						break;
					
					case 7:
						chatWindow.addItem(-1, UiUtils.getString(73), (byte) 1, null, -1, false, null, true);
						break;
					
					default:
						break;
				}
				
				// The session's own menu entries are copied in order with their code, label and
				// type, and the menu takes the session menu's title.
				Menu menu2 = chatSession.getMenu();
				if(menu2 != null)
				{
					int menuItemIndex = 0;
					while(menuItemIndex < menu2.size())
					{
						ChatItem menuItemHolder = (ChatItem) menu2.items.elementAt(menuItemIndex);
						menuItemIndex++;
						chatWindow.addEntry(menuItemHolder.code, menuItemHolder.label, menuItemHolder.itemType);
					}
					chatWindow.setTitle(menu2.getTitle());
				}
				
				// A save entry is added only when the session can be saved; label 76 is always the
				// last entry.
				if(chatSession.canSave())
				{
					chatWindow.add(-1, UiUtils.getString(244), (byte) 1, null, -1, false, null);
				}
				chatWindow.add(-1, UiUtils.getString(76), (byte) 1, null, -1, false, null);
				chatWindow.layout();
				alertItems.addElement(chatWindow);
			}
			else if(focusIndex == 50)
			{
				// The roster menu gets true only when dataBlob has a photo selected (photoIndex 0
				// or more).
				if(dataBlob.photoIndex >= 0)
				{
					alertItems.addElement(buildRosterMenu(true));
				}
				else
				{
					alertItems.addElement(buildRosterMenu(false));
				}
			}
			else if(focusIndex == 55)
			{
				alertItems.addElement(buildEntryMenu());
			}
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == cancelCommand)
		{
			// Both are read before any branch runs. The order of checks is: popup first, then the
			// input box on screen, then a pending dialog, then a menu, and finally the form
			// itself.
			Menu menu = lastItem();
			Menu pending = lastPending();
			
			if(activePopup != null)
			{
				closePopup();
				dispatcher.cancelRequest();
				repaintWith(Integer.MAX_VALUE);
			}
			else if(display.getCurrent() == inputBox)
			{
				// In the input box, screens 2 and 5 step back to the previous box of their chain
				// instead of leaving it: screen 2 reopens box 1 with filterText, and screen 5
				// reopens box 4 with phone-number mode.
				switch(screenId)
				{
					case 2:
					{
						String title = UiUtils.getString(301);
						String text;
						if(filterText != null)
						{
							text = filterText;
						}
						else
						{
							text = "";
						}
						showTextBox(title, text, 160, 0, 1);
						return;
					}
					
					case 5:
						showTextBox(UiUtils.getString(199), "", 320, 3, 4);
						return;
					
					case 6:
						// These screens only set the view to return to; the code after the switch
						// then shows the canvas.
						focusIndex = 17;
						break;
					
					case 13:
						focusIndex = 41;
						break;
					
					case 15:
						focusIndex = 40;
						break;
					
					default:
						break;
				}
				// Views 7 and 59 are overlays on a conversation, so the conversation is re-shown
				// before the canvas becomes current.
				if(focusIndex == 7 || focusIndex == 59)
				{
					conversationList.show(conversationList.currentIndex);
				}
				display.setCurrent(this);
				repaintWith(Integer.MAX_VALUE);
			}
			else if(pending != null)
			{
				switch(pending.selectedIndex)
				{
					// A pending dialog with selectedIndex 40 stops a running capture by setting
					// step 9 and clearing dragging.
					case 40:
						captureStep = 9;
						dragging = false;
						break;
					
					default:
						break;
				}
				// In view 17 two alerts are popped: this one and the one after the branch. View 47
				// also drops the capture task and returns to the conversation.
				if(focusIndex == 17)
				{
					popAlert();
				}
				else if(focusIndex == 47)
				{
					dataModel = null;
					focusIndex = 6;
					conversationList.show(conversationList.currentIndex);
				}
				popAlert();
				repaintWith(Integer.MAX_VALUE);
			}
			else if(menu != null)
			{
				switch(menu.id)
				{
					// Some menus restore state on cancel: 24 sets cursorY back to 2, 28 returns to
					// view 48 when the conversation has type 7, and 45 on screen 44 resets
					// screenId to -1.
					case 24:
						cursorY = 2;
						break;
					
					case 28:
						if(conversationList.getType(conversationList.currentIndex) == 7)
						{
							focusIndex = 48;
						}
						break;
					
					case 45:
						if(screenId == 44)
						{
							screenId = -1;
						}
						break;
					
					default:
						break;
				}
				popMenu();
				repaintWith(Integer.MAX_VALUE);
			}
			else
			{
				// On the form itself, a checked type-12 row is unchecked and expanded first, and
				// that consumes the cancel.
				if(this.contactList.getType(this.contactList.getSelected()) == 12
						&& this.contactList.isChecked(this.contactList.getSelected()))
				{
					this.contactList.setChecked(this.contactList.getSelected(), false);
					this.contactList.expand(this.contactList.getSelected());
					repaintWith(Integer.MAX_VALUE);
					return;
				}
				
				// Views 14 and 30 fall back to view 15 and pop their alert.
				if(focusIndex == 14 || focusIndex == 30)
				{
					focusIndex = 15;
					popAlert();
					repaintWith(Integer.MAX_VALUE);
				}
				else
				{
					switch(focusIndex)
					{
						case 13:
							// View 13 goes to 54 when record "25" exists and to 49 when it does
							// not.
							if(readRecord("25") != null)
							{
								focusIndex = 54;
								break;
							}
							focusIndex = 49;
							break;
						
						case 22:
							// In view 22, cursorY 0 calls setPending(3), cursorY 2 moves to step 4
							// and view 10, and any other value keeps the view.
							if(cursorY != 0)
							{
								if(cursorY == 2)
								{
									cursorY = 4;
									focusIndex = 10;
								}
								break;
							}
							setPending(3);
							break;
						
						case 40:
							focusIndex = 41;
							break;
						
						case 43:
							focusIndex = 49;
							break;
						
						case 47:
							// Cancelling in view 47 resets the capture task to state 0 without
							// leaving the view, so the next confirm captures again.
							dataModel.state = 0;
							dataModel.data = null;
							dataModel.status = UiUtils.getString(238);
							break;
						
						case 48:
							chatSession.expanded = false;
							break;
						
						case 52:
							focusIndex = 10;
							break;
						
						case 54:
							focusIndex = 15;
							break;
						
						case 57:
							conversationList.show(conversationList.currentIndex);
							break;
						
						default:
							conversationList.show(conversationList.currentIndex);
							break;
					}
				}
			}
			repaintWith(Integer.MAX_VALUE);
			return;
		}
		
		if(command == deleteCommand)
		{
			// In views 57, 30 and 52 select toggles the checked state of the focused row. When the
			// row was already checked, its chosen option is applied first, and an option with no
			// number and label 90 opens the add box under screenId 0.
			if(focusIndex == 57 || focusIndex == 30 || focusIndex == 52)
			{
				CachedEntry tcEntry = (CachedEntry) this.contactList.entries.elementAt(this.contactList.getSelected());
				
				if(this.contactList.isChecked(this.contactList.getSelected()))
				{
					ChatItem item = (ChatItem) tcEntry.options.elementAt(tcEntry.selectedIndex);
					this.contactList.select(this.contactList.getSelected());
					
					if(item.number == null && item.label.equals(UiUtils.getString(90)))
					{
						screenId = 0;
						showTextBox(UiUtils.getString(138), "", 320, 0, screenId);
					}
				}
				
				this.contactList.setChecked(this.contactList.getSelected(), !this.contactList.isChecked(this.contactList.getSelected()));
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			
			if(focusIndex == 59)
			{
				// In view 59 a picked style is stored on the current conversation, and the input
				// box is reopened, created if it does not exist yet; -1 is ignored.
				if(pickerList.getSelectedIndex() != -1)
				{
					if(inputBox == null)
					{
						openInputBox();
					}
					else
					{
						display.setCurrent(inputBox);
					}
					conversationList.getEntry(conversationList.currentIndex).style = pickerList.getSelectedIndex();
				}
				return;
			}
			
			Menu menu = lastItem();
			
			// With no menu open, or with the chat session expanded, select collapses the session
			// instead of picking.
			if(alertItems.isEmpty() || chatSession.expanded)
			{
				chatSession.collapse();
				chatSession.expanded = false;
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			
			// Disabled entries swallow the pick without a redraw.
			if(menu.isDisabled(menu.selectedIndex))
			{
				return;
			}
			
			String label = menu.getLabel(menu.selectedIndex);
			
			// Menus with their own id are handled here; cases that break fall through to the label
			// chain below, which matches the entry's label whatever the menu.
			switch(menu.id)
			{
				case 8:
					// The move is sent only on screen 33, which label 205 sets together with
					// pendingEntry; the menu is cleared either way.
					if(screenId == 33)
					{
						showNotice(UiUtils.getString(238));
						dispatcher.moveContact(pendingEntry.contactId, menu.getValue(menu.selectedIndex));
					}
					clearItems();
					break;
				
				case 9:
					// The status request carries the new value and the previously sent one, then
					// the new value is remembered for the next change.
					dispatcher.changeStatus(menu.getValue(menu.selectedIndex), lastSelectedIndex);
					lastSelectedIndex = menu.getValue(menu.selectedIndex);
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					return;
				
				case 10:
					// Label 145 asks for page 1 and returns without a redraw; entries with a link
					// run it as an app command, and the rest fall to the label chain (label 132
					// needs menu id 10 there).
					if(label.equals(UiUtils.getString(145)))
					{
						showNotice(UiUtils.getString(264));
						dispatcher.requestPage(1);
						return;
					}
					if(menu.getLink(menu.selectedIndex) != null)
					{
						handleAppCommand(menu.getLink(menu.selectedIndex));
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					break;
				
				case 25:
					conversationList.openChat(pendingEntry, menu.getValue(menu.selectedIndex), 1);
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					return;
				
				case 27:
					// The picked value is a service id (85 to 88) stored in cursorX, and cursorY
					// is set to step 2.
					cursorX = menu.getValue(menu.selectedIndex);
					cursorY = 2;
					// Label 294 turns on every service whose has-flag is set and that is not
					// active (request 206, value 1). Label 295 turns off every active one (request
					// 302, value -1). Services go in the order 2, 4, 6, 3.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(294)))
					{
						if(hasService2 && !service2Active)
						{
							dispatcher.toggleService((short) 206, 2, 1, false);
						}
						if(hasService4 && !service4Active)
						{
							dispatcher.toggleService((short) 206, 4, 1, false);
						}
						if(hasService6 && !service6Active)
						{
							dispatcher.toggleService((short) 206, 6, 1, false);
						}
						if(hasService3 && !service3Active)
						{
							dispatcher.toggleService((short) 206, 3, 1, false);
						}
						clearItems();
					}
					else if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(295)))
					{
						if(hasService2 && service2Active)
						{
							dispatcher.toggleService((short) 302, 2, -1, false);
						}
						if(hasService4 && service4Active)
						{
							dispatcher.toggleService((short) 302, 4, -1, false);
						}
						if(hasService6 && service6Active)
						{
							dispatcher.toggleService((short) 302, 6, -1, false);
						}
						if(hasService3 && service3Active)
						{
							dispatcher.toggleService((short) 302, 3, -1, false);
						}
						clearItems();
					}
					else if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(14)))
					{
						alertItems.addElement(buildOptionsMenu(false, UiUtils.getString(14)));
					}
					else if(appSettings == null)
					{
						showNotice(UiUtils.getString(264));
						dispatcher.sendRequest((short) 905);
					}
					else if(cursorX == 85)
					{
						if(!hasService2)
						{
							this.contactList = new ScrollableMenu(UiUtils.getString(207), 22, UiUtils.getString(206), null);
							focusIndex = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildServiceMenu());
						}
					}
					else if(cursorX == 86)
					{
						if(!hasService4)
						{
							this.contactList = new ScrollableMenu(UiUtils.getString(345), 22, UiUtils.getString(344), null);
							focusIndex = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildServiceMenu());
						}
					}
					else if(cursorX == 87)
					{
						if(!hasService6)
						{
							this.contactList = new ScrollableMenu(UiUtils.getString(142), 22, UiUtils.getString(141), null);
							focusIndex = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildServiceMenu());
						}
					}
					else if(cursorX == 88)
					{
						if(!hasService3)
						{
							this.contactList = new ScrollableMenu(UiUtils.getString(19), 22, UiUtils.getString(18), null);
							focusIndex = 22;
							clearItems();
						}
						else
						{
							alertItems.addElement(buildServiceMenu());
						}
					}
					repaintWith(Integer.MAX_VALUE);
					return;
				
				case 28:
					// Label 130 opens the debug form with clear and back commands and a new
					// contact worker in view 45. If construction throws, the user goes back to the
					// conversation in view 6 and sees an alert.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(130)))
					{
						try
						{
							focusIndex = 45;
							clearItems();
							debugForm = null;
							debugForm = new Form(UiUtils.getString(130));
							debugForm.addCommand(clearCommand);
							debugForm.addCommand(backCommand);
							debugForm.setCommandListener(this);
							contactSource = new ContactList(this);
							display.setCurrent(debugForm);
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						catch(Exception e)
						{
							display.setCurrent(this);
							conversationList.show(conversationList.currentIndex);
							showAlert(UiUtils.getString(318), screenId, UiUtils.getString(120), 6, 2, -1);
							repaintWith(Integer.MAX_VALUE);
							return;
						}
					}
					// Label 129 starts a capture task in mode 0 under view 47.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(129)))
					{
						focusIndex = 47;
						clearItems();
						dataModel = new DownloadTask(this);
						dataModel.mode = 0;
						dataModel.start();
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					// Label 131 starts a photo send. Outside screen 55, the chat type and target
					// are saved (the name for type 4, the destination otherwise) so the result can
					// find the conversation; on screen 55 the display-picture page is opened
					// instead.
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(131)))
					{
						if(screenId != 55)
						{
							pendingChatType = conversationList.getType(conversationList.currentIndex);
							if(pendingChatType != 4)
							{
								photoTarget = conversationList.getEntry(conversationList.currentIndex).getDestination();
							}
							else
							{
								photoTarget = conversationList.getEntry(conversationList.currentIndex).name;
							}
							addNotification(UiUtils.buildUrl("/sendFromPhoto/?v=midlet", null), null, true, true);
							return;
						}
						addNotification(UiUtils.buildUrl("/setDisplayFromPhotos/?v=midlet", null), null, true, true);
						return;
					}
					return;
				
				case 29:
				{
					// Conversation options: entries without a link are matched by label, and
					// entries with a link get the conversation appended as a query.
					String option = menu.getLabel(menu.selectedIndex);
					String link = menu.getLink(menu.selectedIndex);
					
					if(link == null)
					{
						if(option.equals(UiUtils.getString(342)))
						{
							openInputBox();
						}
						else if(option.equals(UiUtils.getString(292)))
						{
							alertItems.addElement(buildSystemMenu(-1));
						}
						else if(option.equals(UiUtils.getString(16)))
						{
							Menu lobbiesMenu = new Menu(32, UiUtils.getString(16));
							// The lobby menu is built by taking the first element and removing it
							// until the vector from getChannels is empty; with no channels an
							// alert is shown instead.
							Vector channels = buddyList.getChannels();
							if(channels.size() <= 0)
							{
								showAlert(UiUtils.getString(219), screenId, UiUtils.getString(337), focusIndex, 2, -1);
							}
							else
							{
								do
								{
									lobbiesMenu.add(-1, ((ChatItem) channels.firstElement()).userName, (byte) 1, null, -1, false, null);
									channels.removeElementAt(0);
								}
								while(channels.size() > 0);
								lobbiesMenu.layout();
								alertItems.addElement(lobbiesMenu);
							}
						}
						else if(option.equals(UiUtils.getString(259)))
						{
							// The report page is chosen by kind: 3 is a room and 2 a group chat,
							// and the conversation name fills the path. Other kinds open nothing
							// but still clear the menus.
							if(conversationList.getEntry(conversationList.currentIndex).getKind() == 3)
							{
								addNotification(UiUtils.buildUrl(UiUtils.format("/report/chatroom/%s/?v=midlet",
										conversationList.getEntry(conversationList.currentIndex).name), null), null, true, true);
							}
							else if(conversationList.getEntry(conversationList.currentIndex).getKind() == 2)
							{
								addNotification(UiUtils.buildUrl(UiUtils.format("/report/groupchat/%s/?v=midlet",
										conversationList.getEntry(conversationList.currentIndex).name), null), null, true, true);
							}
							clearItems();
							repaintWith(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(267)))
						{
							dispatcher.sendRoomAction(conversationList.getEntry(conversationList.currentIndex).name);
							clearItems();
							repaintWith(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(75)))
						{
							// The name is added to leftRooms or leftGroupChats before the leave
							// request (704 or 753) is sent, and the tab is closed in every case.
							if(conversationList.getEntry(conversationList.currentIndex).getKind() == 3)
							{
								dispatcher.leftRooms.addElement(conversationList.getEntry(conversationList.currentIndex).name);
								dispatcher.sendCommand((short) 704, conversationList.getEntry(conversationList.currentIndex).name);
							}
							else if(conversationList.getEntry(conversationList.currentIndex).getKind() == 2)
							{
								dispatcher.leftGroupChats.addElement(conversationList.getEntry(conversationList.currentIndex).name);
								dispatcher.sendCommand((short) 753, conversationList.getEntry(conversationList.currentIndex).name);
							}
							conversationList.close(conversationList.currentIndex);
							clearItems();
							repaintWith(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(9)))
						{
							alertItems.addElement(getListMenu());
							repaintWith(Integer.MAX_VALUE);
						}
						else if(option.equals(UiUtils.getString(37)))
						{
							addNotification(UiUtils.buildUrl("/store/emoticons/?v=midlet", null), null, true, true);
						}
						else if(option.equals(UiUtils.getString(270)))
						{
							addNotification(UiUtils.buildUrl("/search/rooms/?v=midlet", null), null, true, true);
						}
						else
						{
							// Fallback for other labels: rooms send 707 and group chats send 754
							// whatever the label. Only other kinds compare the remaining labels
							// (133, 329, 157, 45, 32).
							CachedEntry entry = conversationList.getEntry(conversationList.currentIndex);
							if(entry.getKind() == 3)
							{
								showNotice(UiUtils.getString(176));
								dispatcher.sendCommand((short) 707, entry.name);
							}
							else if(entry.getKind() == 2)
							{
								showNotice(UiUtils.getString(264));
								dispatcher.sendCommand((short) 754, entry.name);
							}
							else if(option.equals(UiUtils.getString(133)))
							{
								addNotification(UiUtils.buildUrl("/store/gift/%s/?v=midlet", entry.getContactName()), null, true, true);
							}
							else if(option.equals(UiUtils.getString(329)))
							{
								if(entry.getContactName() != null)
								{
									addNotification(UiUtils.buildUrl("/profile/%s/?v=midlet", entry.getContactName()), null, true, true);
								}
							}
							else if(option.equals(UiUtils.getString(157)))
							{
								if(conversationList.getEntry(conversationList.currentIndex).getContactName() != null)
								{
									this.contactList = new ScrollableMenu(UiUtils.getString(11), 57,
											conversationList.getEntry(conversationList.currentIndex).getContactName(), buddyList.getContactNames());
									focusIndex = 57;
									clearItems();
								}
							}
							else if(option.equals(UiUtils.getString(45)))
							{
								openChatWith(entry.getContactName(), entry.getContactId());
							}
							else if(option.equals(UiUtils.getString(32)))
							{
								// The confirm alert uses pending id 107, so its confirm goes to
								// the case 107 branch at the end of this method.
								showAlert(UiUtils.format(UiUtils.getString(34), conversationList.getEntry(conversationList.currentIndex).getContactName()),
										screenId, UiUtils.getString(32), focusIndex, 3, 107);
							}
						}
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					
					// Links get the current conversation appended as query parameters
					CachedEntry entry = conversationList.getEntry(conversationList.currentIndex);
					String query;
					// No separator is added between the link and the query, so the link text must
					// already end where a parameter can start. For example, room "lobby" becomes
					// link + "roomName=lobby".
					if(entry.getKind() == 3)
					{
						query = new StringBuffer().append("roomName=").append(entry.name).toString();
					}
					else if(entry.getKind() == 2)
					{
						query = new StringBuffer().append("gcid=").append(entry.name).toString();
					}
					else
					{
						query = new StringBuffer().append("imType=").append(entry.getImType()).append("&cid=").append(entry.getCid()).toString();
					}
					addNotification(new StringBuffer().append(link).append(query).toString(), null, true, true);
					return;
				}
				
				case 32:
				{
					// A local line in colour 16741120 records the action before it is sent. The
					// contact name is passed only when the conversation has no name; otherwise the
					// name is the target.
					conversationList.addMessage(conversationList.getEntry(conversationList.currentIndex).name, 5, 3,
							UiUtils.format(UiUtils.getString(327), menu.getLabel(menu.selectedIndex)), 16741120);
					String contactName;
					if(conversationList.getEntry(conversationList.currentIndex).name == null)
					{
						contactName = conversationList.getEntry(conversationList.currentIndex).getContactName();
					}
					else
					{
						contactName = null;
					}
					dispatcher.sendAction(contactName, menu.getLabel(menu.selectedIndex), conversationList.getEntry(conversationList.currentIndex).name);
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					return;
				}
				
				case 36:
					// The picked index is persisted as record 8 and only this menu is popped.
					saveIntRecord(8, menu.selectedIndex);
					popMenu();
					repaintWith(Integer.MAX_VALUE);
					return;
				
				case 38:
				{
					// These three labels are the first entry menu 38 gets from the link type; they
					// re-enter this method as backCommand3, so the session action runs through the
					// confirm path.
					if(label.equals(UiUtils.getString(73)) || label.equals(UiUtils.getString(106))
							|| label.equals(UiUtils.getString(278)))
					{
						commandAction(backCommand3, this);
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(29)))
					{
						String link = chatSession.getLink();
						if(link != null)
						{
							addNotification(link, null, true, true);
							clearItems();
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					if(menu.getLabel(menu.selectedIndex).equals(UiUtils.getString(244)))
					{
						chatSession.save();
						clearItems();
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					if(menu.getLink(menu.selectedIndex) != null)
					{
						handleAppCommand(menu.getLink(menu.selectedIndex));
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					break;
				}
				
				case 41:
				{
					// Writes the picked label into the focused form row. A label starting with '+'
					// or a digit is shown whole. Any other label ending in ")" is shown without
					// its bracket part: "Alice (+6012)" has "(" at 6 and shows "Alice". The row
					// key always keeps the full label.
					int pastLength = this.contactList.getSelected();
					String shownString = null;
					String value2 = menu.getLabel(menu.selectedIndex);
					int type = 0;
					
					if(value2.charAt(0) != '+' && (value2.charAt(0) < '0' || value2.charAt(0) > '9'))
					{
						if(value2.endsWith(")"))
						{
							type = 2;
							shownString = value2.substring(0, value2.indexOf("(") - 1);
						}
						else
						{
							type = 1;
						}
					}
					
					if(type != 2)
					{
						shownString = value2;
					}
					this.contactList.setValue(pastLength, shownString);
					this.contactList.setKey(pastLength, value2);
					
					// Row 1 feeds firstField and any other row lastStatus; these are the values
					// later passed to dispatcher.connect.
					if(pastLength == 1)
					{
						firstField = this.contactList.getValue(pastLength);
					}
					else
					{
						lastStatus = this.contactList.getValue(pastLength);
					}
					
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					break;
				}
				
				case 43:
				{
					String value2 = menu.getLabel(menu.selectedIndex);
					
					// Label 118 opens a phone-number box prefilled with "+" under screen 6; the
					// title is 200 for row 1 and 201 otherwise. A bare "+" left there counts as
					// empty when the form is validated.
					if(value2.equals(UiUtils.getString(118)))
					{
						clearItems();
						String title;
						if(this.contactList.getSelected() != 1)
						{
							title = UiUtils.getString(201);
						}
						else
						{
							title = UiUtils.getString(200);
						}
						showTextBox(title, "+", 320, 3, 6);
						return;
					}
					
					// Label 119 opens a free-text box under screen 6, titled 101 or 303 by the
					// focused row's label, so the confirm sets firstField or lastStatus.
					if(value2.equals(UiUtils.getString(119)))
					{
						clearItems();
						String title;
						if(this.contactList.getLabel(this.contactList.getSelected()).compareTo(UiUtils.getString(200)) == 0)
						{
							title = UiUtils.getString(101);
						}
						else
						{
							title = UiUtils.getString(303);
						}
						showTextBox(title, "", 320, 0, 6);
						return;
					}
					
					// Label 279 lists kind-1 buddies in a menu with id 41, so the pick returns to
					// the case 41 branch; userName is shown, or displayName when userName is
					// empty.
					if(value2.equals(UiUtils.getString(279)))
					{
						int menu2Index = 0;
						Menu menu2 = new Menu(41, UiUtils.getString(279));
						pendingList = null;
						pendingList = new Vector();
						
						for(; menu2Index < buddyList.size(); menu2Index++)
						{
							ChatItem buddy = buddyList.getItem(menu2Index);
							
							if(buddy.kind == 1)
							{
								String name;
								if(UiUtils.isEmpty(buddy.userName))
								{
									name = buddy.displayName;
								}
								else
								{
									name = buddy.userName;
								}
								menu2.add(-1, name, (byte) 1, null, -1, false, null);
								
								if(!UiUtils.isEmpty(buddy.number))
								{
									if(pendingList == null)
									{
										pendingList = new Vector();
									}
									else
									{
										pendingList.addElement(buddy.number);
									}
								}
							}
						}
						
						menu2.layout();
						alertItems.addElement(menu2);
					}
					else
					{
						if(!value2.equals(UiUtils.getString(243)))
						{
							return;
						}
						// Recent entries are read from store "27" for row 1 and "28" otherwise;
						// the same keys are written in the focusIndex 17 submit. With no entries
						// an alert under screen 58 is shown.
						String key;
						if(this.contactList.getSelected() == 1)
						{
							key = "27";
						}
						else
						{
							key = "28";
						}
						Vector dropDownList = readStore(key);
						if(dropDownList.size() > 0)
						{
							Menu menu2 = new Menu(41, UiUtils.getString(243));
							for(int menu2Index = 0; menu2Index < dropDownList.size(); menu2Index++)
							{
								menu2.add(-1, dropDownList.elementAt(menu2Index).toString(), (byte) 1, null, -1, false, null);
							}
							menu2.layout();
							alertItems.addElement(menu2);
						}
						else
						{
							showAlert(UiUtils.getString(351), 58, UiUtils.getString(243), focusIndex, 1, -1);
						}
					}
					repaintWith(Integer.MAX_VALUE);
					return;
				}
				
				case 45:
				{
					conversationList.getEntry(conversationList.currentIndex);
					
					// On screen 44 the picked label is appended to the trimmed text, and the box
					// is reopened under screen 7, so confirming sends it as a chat message.
					if(screenId == 44)
					{
						filterText = inputBox.getString().trim();
						inputBox.setString(new StringBuffer().append(filterText).append(" ").append(menu.getLabel(menu.selectedIndex)).toString());
						popMenu();
						screenId = 7;
						display.setCurrent(inputBox);
						return;
					}
					
					String name = lastItem().getLabel(lastItem().selectedIndex);
					// The action comes from the selected value of the parent menu, the one just
					// below the top. With no parent it defaults to 102 (profile).
					int action = 102;
					if(alertItems.size() > 1)
					{
						Menu parent = (Menu) alertItems.elementAt(alertItems.size() - 2);
						action = parent.getValue(parent.selectedIndex);
					}
					
					switch(action)
					{
						case 100:
							addNotification(UiUtils.buildUrl("/store/gift/%s/?v=midlet", name), null, true, true);
							break;
						
						case 101:
							// A selected value of 4 asks for text first under screen 109, whose
							// confirm opens the private chat; otherwise the chat opens at once.
							if(lastItem().getValue(lastItem().selectedIndex) == 4)
							{
								showTextBox(UiUtils.getString(119), null, 320, 0, 109);
								break;
							}
							openPrivateChat(name);
							break;
						
						case 102:
							addNotification(UiUtils.buildUrl("/profile/%s/?v=midlet", name), null, true, true);
							break;
						
						case 103:
							this.contactList = new ScrollableMenu(UiUtils.getString(11), 57, name, buddyList.getContactNames());
							focusIndex = 57;
							break;
						
						case 104:
							dispatcher.sendRoomCommand((short) 706, name, conversationList.getEntry(conversationList.currentIndex).name);
							break;
						
						case 105:
							// A null key on the picked entry sends 709 and a non-null key 710,
							// both with the current room name.
							if(lastItem().getKey(lastItem().selectedIndex) == null)
							{
								dispatcher.sendRoomCommand((short) 709, name, conversationList.getEntry(conversationList.currentIndex).name);
								break;
							}
							dispatcher.sendRoomCommand((short) 710, name, conversationList.getEntry(conversationList.currentIndex).name);
							break;
						
						case 106:
							openChatWith(name, null);
							break;
						
						case 107:
							dispatcher.sendUserCommand(name, true);
							break;
						
						default:
							break;
					}
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					return;
				}
				
				case 47:
					// The picked value is the conversation index to show.
					conversationList.show(menu.getValue(menu.selectedIndex));
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					return;
				
				case 57:
					// The confirm alert uses screen 67, which the OK command handles as the
					// language pick.
					showAlert(UiUtils.format(UiUtils.getString(350), menu.getLabel(menu.selectedIndex)), 67, UiUtils.getString(172), focusIndex, 8, -1);
					repaintWith(Integer.MAX_VALUE);
					return;
				
				default:
				{
					// Entries with a link open it. Menu 1 appends the selected buddy's cid and
					// pres, and menu 2 its gid; these become pendingEntry or activeChat for later
					// requests. Entries without a link fall to the label chain.
					String link = menu.getLink(menu.selectedIndex);
					if(link != null)
					{
						if(menu.id == 1)
						{
							pendingEntry = buddyList.getItem(buddyList.getSelected());
							addNotification(new StringBuffer().append(link).append("cid=").append(pendingEntry.contactId)
									.append("&pres=").append(pendingEntry.presence).toString(), null, true, true);
							return;
						}
						if(menu.id == 2)
						{
							activeChat = buddyList.getItem(buddyList.getSelected());
							addNotification(new StringBuffer().append(link).append("gid=").append(activeChat.groupId).toString(), null, true, true);
							return;
						}
						addNotification(link, null, true, true);
						return;
					}
					break;
				}
			}
			
			// Label chain: reached only when a menu case breaks. Labels are compared with table
			// strings in order, and the first match returns; an unmatched label is ignored.
			if(label.equals(UiUtils.getString(237)))
			{
				// Outside the menu titled 235, a privacy menu is built for the selected buddy.
				// With one entry or none, the chat opens directly with entry 0's value and no menu
				// is shown.
				if(!menu.getTitle().equals(UiUtils.getString(235)))
				{
					pendingEntry = buddyList.getItem(buddyList.getSelected());
					Menu privacyMenu = buildPrivacyMenu(pendingEntry);
					if(privacyMenu.size() <= 1)
					{
						clearItems();
						conversationList.openChat(pendingEntry, privacyMenu.getValue(0), 1);
					}
					else
					{
						alertItems.addElement(privacyMenu);
					}
					repaintWith(Integer.MAX_VALUE);
					return;
				}
				addNotification(UiUtils.buildUrl("/my/settings/privacy/chat/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(140)))
			{
				addNotification(UiUtils.buildUrl("/my/groups/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(190)))
			{
				alertItems.addElement(buildProfileMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(128)))
			{
				alertItems.addElement(buildAccountMenu2());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(66)))
			{
				toggleSecondaryTab();
				return;
			}
			if(label.equals(UiUtils.getString(44)))
			{
				alertItems.addElement(buildHelpMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(203)))
			{
				alertItems.addElement(buildAccountMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(169)))
			{
				// Cards use cardView's selected item; its target is shown as a message, or its
				// settings page is opened.
				showMessage(cardView.getItem(cardView.getSelected()).target, false);
				return;
			}
			if(label.equals(UiUtils.getString(358)))
			{
				addNotification(UiUtils.buildUrl("/room/%s/settings", cardView.getItem(cardView.getSelected()).target), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(9)))
			{
				alertItems.addElement(getListMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(256)))
			{
				// The contact is removed on the server by target and id, and from cardView at
				// once, without waiting for a reply.
				ChatItem item = cardView.getItem(cardView.getSelected());
				dispatcher.removeContact(item.target, item.id);
				cardView.remove(item);
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(288)))
			{
				if(conversationList.getType(conversationList.currentIndex) == 2)
				{
					addNotification(UiUtils.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true);
				}
				return;
			}
			if(label.equals(UiUtils.getString(76)))
			{
				// Closing a tab resets type-specific state first. Type 2 stores record 17 as 0,
				// sends state 0, shows a pending-updates alert if any and resets dataBlob. Type 8
				// stores record 19 as 0, shows a new-items alert if any and marks the card view
				// active.
				if(conversationList.getType(conversationList.currentIndex) == 2)
				{
					saveIntRecord(17, 0);
					dispatcher.sendState((byte) 0);
					if(dataBlob.hasUpdates)
					{
						dataBlob.hasUpdates = false;
						showAlert(UiUtils.getString(325), -1, UiUtils.getString(152), focusIndex, 1, -1);
					}
					dataBlob.reset();
				}
				else if(conversationList.getType(conversationList.currentIndex) == 8)
				{
					saveIntRecord(19, 0);
					if(cardView.hasNew)
					{
						cardView.hasNew = false;
						showAlert(UiUtils.getString(67), -1, UiUtils.getString(152), focusIndex, 1, -1);
					}
					cardView.active = true;
				}
				clearItems();
				conversationList.close(conversationList.currentIndex);
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(271)))
			{
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				// The note box runs under screen 8; its confirm sends request 9 to pendingEntry.
				showTextBox(UiUtils.getString(343), null, 320, 0, 8);
				clearItems();
				return;
			}
			if(label.equals(UiUtils.getString(133)))
			{
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				addNotification(UiUtils.buildUrl("/store/gift/%s/?v=midlet", pendingEntry.userName), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(110)))
			{
				addNotification(homeUrl, null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(323)))
			{
				showDialog();
				return;
			}
			if(label.equals(UiUtils.getString(333)) || label.equals(UiUtils.getString(330))
					|| label.equals(UiUtils.getString(329)))
			{
				addNotification(UiUtils.buildUrl("/profile/%s/?v=midlet", buddyList.getItem(buddyList.getSelected()).userName), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(73)))
			{
				if(menu.id == 46)
				{
					handleAppCommand(dataBlob.getCommand());
				}
				return;
			}
			if(label.equals(UiUtils.getString(132)))
			{
				if(menu.id == 10)
				{
					openBrowser();
					clearItems();
					repaintWith(Integer.MAX_VALUE);
				}
				return;
			}
			if(label.equals(UiUtils.getString(332)))
			{
				if(conversationList.getType(conversationList.currentIndex) == 1 && buddyList.getKind(buddyList.getSelected()) == 7)
				{
					addNotification(buddyList.getItem(buddyList.getSelected()).url, null, true, true);
				}
				return;
			}
			if(label.equals(UiUtils.getString(107)))
			{
				// Builds a form with id 9 for the selected buddy and sets view 9, so the confirm
				// calls updateContact with pendingEntry's contactId and groupId.
				int titleLength = 0;
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				this.contactList = new ScrollableMenu(UiUtils.getString(87), 9, null, null);
				
				// Prefill the contact form with the selected buddy's details
				for(; titleLength < this.contactList.size(); titleLength++)
				{
					if(this.contactList.getType(titleLength) == 0)
					{
						if(this.contactList.getLabel(titleLength).compareTo(UiUtils.getString(104)) == 0)
						{
							this.contactList.setValue(titleLength, pendingEntry.displayName);
						}
						else if(this.contactList.getLabel(titleLength).compareTo(UiUtils.getString(197)) == 0
								&& pendingEntry.userName != null)
						{
							this.contactList.setValue(titleLength, pendingEntry.userName);
						}
						else if(this.contactList.getLabel(titleLength).compareTo(UiUtils.getString(199)) == 0)
						{
							this.contactList.setValue(titleLength, pendingEntry.number);
						}
						else if(this.contactList.getLabel(titleLength).compareTo(UiUtils.getString(208)) == 0)
						{
							this.contactList.setValue(titleLength, pendingEntry.detail);
						}
						else if(this.contactList.getLabel(titleLength).compareTo(UiUtils.getString(346)) == 0)
						{
							this.contactList.setValue(titleLength, pendingEntry.code);
						}
						else if(this.contactList.getLabel(titleLength).compareTo(UiUtils.getString(20)) == 0)
						{
							this.contactList.setValue(titleLength, pendingEntry.label);
						}
						else if(this.contactList.getLabel(titleLength).compareTo(UiUtils.getString(143)) == 0)
						{
							this.contactList.setValue(titleLength, pendingEntry.note);
						}
					}
				}
				focusIndex = 9;
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(296)))
			{
				// Turns a single service on (206, value 1) or off (302, value -1), using the
				// service id held as the entry's value.
				dispatcher.toggleService((short) 206, menu.getValue(menu.selectedIndex), 1, false);
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(297)))
			{
				dispatcher.toggleService((short) 302, menu.getValue(menu.selectedIndex), -1, false);
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(324)))
			{
				toggleTab();
				return;
			}
			if(label.equals(UiUtils.getString(108)))
			{
				// Reopens the credentials form for the service in cursorX, prefilled from its key
				// pair in appSettings; null strings become "". Without appSettings, request 905 is
				// sent and the view stays.
				cursorY = 2;
				if(appSettings != null)
				{
					if(cursorX == 85)
					{
						this.contactList = new ScrollableMenu(UiUtils.getString(207), 22, UiUtils.getString(206), null);
						String firstValue = (appSettings.getString((short) 15) != null) ? appSettings.getString((short) 15) : "";
						String secondValue = (appSettings.getString((short) 16) == null) ? "" : appSettings.getString((short) 16);
						this.contactList.setCredentials(firstValue, secondValue);
					}
					else if(cursorX == 86)
					{
						this.contactList = new ScrollableMenu(UiUtils.getString(345), 22, UiUtils.getString(344), null);
						String firstValue = (appSettings.getString((short) 18) != null) ? appSettings.getString((short) 18) : "";
						String secondValue = (appSettings.getString((short) 19) == null) ? "" : appSettings.getString((short) 19);
						this.contactList.setCredentials(firstValue, secondValue);
					}
					else if(cursorX == 87)
					{
						this.contactList = new ScrollableMenu(UiUtils.getString(142), 22, UiUtils.getString(141), null);
						String firstValue = (appSettings.getString((short) 24) != null) ? appSettings.getString((short) 24) : "";
						String secondValue = (appSettings.getString((short) 25) == null) ? "" : appSettings.getString((short) 25);
						this.contactList.setCredentials(firstValue, secondValue);
					}
					else if(cursorX == 88)
					{
						this.contactList = new ScrollableMenu(UiUtils.getString(19), 22, UiUtils.getString(18), null);
						String firstValue = (appSettings.getString((short) 21) != null) ? appSettings.getString((short) 21) : "";
						String secondValue = (appSettings.getString((short) 22) == null) ? "" : appSettings.getString((short) 22);
						this.contactList.setCredentials(firstValue, secondValue);
					}
					focusIndex = 22;
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					return;
				}
				showNotice(UiUtils.getString(264));
				dispatcher.sendRequest((short) 905);
				return;
			}
			if(label.equals(UiUtils.getString(225)))
			{
				addNotification(homeUrl, null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(79)))
			{
				addNotification(UiUtils.buildUrl("/mail/compose/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(123)))
			{
				// In the card view (type 8) an active list while logged in is just refreshed.
				// Otherwise the selected card is collapsed and a pending invite is answered: the
				// flag is cleared, a hidden placeholder item is added and ack 1 is sent.
				if(conversationList.getType(conversationList.currentIndex) == 8)
				{
					if(cardView.active && Config.loggedIn)
					{
						refreshList();
						clearItems();
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					cardView.setExpanded(false, cardView.getSelected());
					joinSelectedNames();
					ChatItem entry1 = cardView.getItem(cardView.getSelected());
					if(entry1.pendingInvite)
					{
						entry1.pendingInvite = false;
						ChatItem inviteItem = new ChatItem(UiUtils.getString(238), 3, entry1.id, 44, null, null);
						inviteItem.visible = false;
						cardView.add(inviteItem, false);
						dispatcher.sendAck(entry1.id, (byte) 1);
					}
				}
				else if(conversationList.getType(conversationList.currentIndex) == 1)
				{
					buddyList.setExpanded(false, buddyList.getSelected());
				}
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(77)))
			{
				// Label 77 expands the selected card (type 8) or buddy (type 1); other types only
				// clear the menus.
				if(conversationList.getType(conversationList.currentIndex) != 8)
				{
					if(conversationList.getType(conversationList.currentIndex) == 1)
					{
						buddyList.setExpanded(true, buddyList.getSelected());
					}
				}
				else
				{
					cardView.setExpanded(true, cardView.getSelected());
					joinSelectedNames();
				}
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(96)))
			{
				// Delete confirm under screen 21; string 311 is appended when the buddy has any of
				// detail, code, label or note. The confirm is handled at screen 21 in the pending
				// id -1 branch.
				screenId = 21;
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				StringBuffer buf = new StringBuffer().append(UiUtils.format(UiUtils.getString(97), pendingEntry.displayName));
				String extra;
				if(pendingEntry.detail == null && pendingEntry.code == null && pendingEntry.label == null && pendingEntry.note == null)
				{
					extra = "";
				}
				else
				{
					extra = UiUtils.getString(311);
				}
				showAlert(buf.append(extra).toString(), screenId, UiUtils.getString(96), focusIndex, 3, -1);
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(136)))
			{
				activeChat = buddyList.getItem(buddyList.getSelected());
				// A group can only be removed when memberCount is 0 (confirmed under screen 22);
				// otherwise an alert with string 137 is shown.
				if(activeChat.memberCount == 0)
				{
					screenId = 22;
					showAlert(UiUtils.format(UiUtils.getString(99), activeChat.groupName), screenId, UiUtils.getString(98), focusIndex, 3, -1);
				}
				else
				{
					showAlert(UiUtils.getString(137), screenId, UiUtils.getString(337), focusIndex, 2, -1);
				}
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(121)))
			{
				// Logged out, this quits at once; logged in, request 300 is sent under screen 68
				// with a notice shown until the reply.
				if(!Config.loggedIn)
				{
					midlet.quit();
					return;
				}
				screenId = 68;
				showNotice(UiUtils.getString(182));
				dispatcher.sendRequest((short) 300);
				return;
			}
			if(label.equals(UiUtils.getString(242)))
			{
				if(!dispatcher.refreshing)
				{
					dispatcher.refreshPresence();
				}
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(3)))
			{
				focusIndex = 1;
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(48)))
			{
				alertItems.addElement(buildStartMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(41)))
			{
				showStatusForm(buddyList.getItem(buddyList.getSelected()));
				return;
			}
			if(label.equals(UiUtils.getString(15)))
			{
				showDialogStatus();
				return;
			}
			if(label.equals(UiUtils.getString(39)))
			{
				resetScreen();
				return;
			}
			if(label.equals(UiUtils.getString(40)))
			{
				showInviteForm(null);
				return;
			}
			if(label.equals(UiUtils.getString(13)) || label.equals(UiUtils.getString(139)))
			{
				// Label 13 opens the add box under screen 0, and label 139 the group box under
				// screen 10 with the selected buddy as activeChat; each screen's confirm sends its
				// own request.
				if(label.equals(UiUtils.getString(13)))
				{
					screenId = 0;
				}
				else if(label.equals(UiUtils.getString(139)))
				{
					screenId = 10;
					activeChat = buddyList.getItem(buddyList.getSelected());
				}
				String title;
				if(label.equals(UiUtils.getString(13)))
				{
					title = UiUtils.getString(138);
				}
				else
				{
					title = UiUtils.getString(213);
				}
				showTextBox(title, "", 320, 0, screenId);
				clearItems();
				return;
			}
			if(label.equals(UiUtils.getString(284)) || label.equals(UiUtils.getString(299)))
			{
				showHome("");
				return;
			}
			if(label.equals(UiUtils.getString(205)))
			{
				// Screen 33 is set before the list menu is pushed, so the pick in menu 8 sends the
				// move request for pendingEntry.
				screenId = 33;
				alertItems.addElement(buildListMenu(UiUtils.getString(205), false));
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(287)))
			{
				alertItems.addElement(buildMainMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(14)))
			{
				alertItems.addElement(buildOptionsMenu(false, UiUtils.getString(14)));
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(188)))
			{
				alertItems.addElement(buildMediaMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(252)))
			{
				// Flips key 8 between 1 and 0, for example 1 to 0. Turning it off also clears key
				// 2, and the settings are saved before the status line is shown.
				activeForm.put(new ChatItem((short) 8, (activeForm.getInteger((short) 8).intValue() != 1) ? 1 : 0));
				if(activeForm.getInteger((short) 8).intValue() == 0)
				{
					activeForm.put(new ChatItem((short) 2, ""));
				}
				saveSettings();
				showStatus(UiUtils.getString(252), (activeForm.getInteger((short) 8).intValue() != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(27)))
			{
				// Inside menu 24 the toggle is per service, chosen by the menu title: 206 uses
				// record 4, 344 record 5, 141 record 3, 18 record 7. Elsewhere key 5 of the
				// settings is flipped and saved.
				if(menu.id == 24)
				{
					if(menu.getTitle().equals(UiUtils.getString(206)))
					{
						saveIntRecord(4, (readSetting(4) == 1) ? 0 : 1);
						showStatus(UiUtils.getString(27), (readSetting(4) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
					else if(menu.getTitle().equals(UiUtils.getString(344)))
					{
						saveIntRecord(5, (readSetting(5) != 1) ? 1 : 0);
						showStatus(UiUtils.getString(27), (readSetting(5) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
					else if(menu.getTitle().equals(UiUtils.getString(141)))
					{
						saveIntRecord(3, (readSetting(3) == 1) ? 0 : 1);
						showStatus(UiUtils.getString(27), (readSetting(3) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
					else if(menu.getTitle().equals(UiUtils.getString(18)))
					{
						saveIntRecord(7, (readSetting(7) != 1) ? 1 : 0);
						showStatus(UiUtils.getString(27), (readSetting(7) != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
					}
				}
				else
				{
					activeForm.put(new ChatItem((short) 5, (activeForm.getInteger((short) 5).intValue() != 1) ? 1 : 0));
					saveSettings();
					showStatus(UiUtils.getString(27), (activeForm.getInteger((short) 5).intValue() != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
				}
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(184)))
			{
				activeForm.put(new ChatItem((short) 7, (activeForm.getInteger((short) 7).intValue() == 1) ? 0 : 1));
				showStatus(UiUtils.getString(184), (activeForm.getInteger((short) 7).intValue() != 1) ? UiUtils.getString(221) : UiUtils.getString(223));
				saveSettings();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(54)))
			{
				addNotification(UiUtils.buildUrl("/theme/?v=midlet", null), null, true, true);
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(302)))
			{
				// Record 2 flips between 0 and 1; the status shows 223 when it ends up 1 and 221
				// otherwise.
				saveIntRecord(2, (readSetting(2) == 1) ? 0 : 1);
				showStatus(UiUtils.getString(302), (readSetting(2) == 1) ? UiUtils.getString(223) : UiUtils.getString(221));
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(90)))
			{
				showTextBox(UiUtils.getString(138), "", 320, 0, 0);
				clearItems();
				return;
			}
			if(label.equals(UiUtils.getString(359)))
			{
				buddyList.setShowOffline(false);
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(360)))
			{
				buddyList.setShowOffline(true);
				clearItems();
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(112)))
			{
				// Flips 0 and 1 and persists the result as record 11, then shows 293 for 1 and 147
				// for 0.
				maxItems2 = (maxItems2 != 1) ? 1 : 0;
				saveIntRecord(11, maxItems2);
				showStatus(UiUtils.getString(112), (maxItems2 != 1) ? UiUtils.getString(147) : UiUtils.getString(293));
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(240)))
			{
				isInverted = !isInverted;
				saveIntRecord(18, (isInverted) ? 1 : 0);
				showStatus(UiUtils.getString(240), (!isInverted) ? UiUtils.getString(293) : UiUtils.getString(147));
				dataBlob.setInverted(isInverted);
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(71)))
			{
				showAlert(UiUtils.getString(245), 61, UiUtils.getString(152), focusIndex, 6, -1);
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(255)))
			{
				showAlert(UiUtils.format(UiUtils.getString(100), accountName()), 30, UiUtils.getString(255), focusIndex, 3, -1);
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(50)) || label.equals(UiUtils.getString(51)))
			{
				// Label 51 clears record 9 first, so it always takes the capture path. When record
				// 9 is 0, capture starts at step 1 with a 10 percent notice and the worker waiting
				// on this object is woken; otherwise the settings menu is pushed.
				if(label.equals(UiUtils.getString(51)))
				{
					saveIntRecord(9, 0);
				}
				captureStep = 1;
				if(readSetting(9) == 0)
				{
					dragging = true;
					showNotice(UiUtils.format(UiUtils.getString(80), new StringBuffer().append(captureStep * 10).append("%").toString()));
					// Wake up the worker thread waiting on this canvas
					synchronized(this)
					{
						try
						{
							notify();
						}
						catch(Exception e) {}
					}
					return;
				}
				alertItems.addElement(buildSettingsMenu2());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(12)))
			{
				alertItems.addElement(buildDisplayMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(158)))
			{
				resetScreen();
				return;
			}
			if(label.equals(UiUtils.getString(204)))
			{
				alertItems.addElement(buildItemMenu(buddyList.getItem(buddyList.getSelected()), false, true));
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(6)))
			{
				alertItems.addElement(buildSettingsMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(172)))
			{
				showNotice(UiUtils.getString(264));
				dispatcher.downloadLanguageList("http://www.site.example/sites/resources/language/l");
				return;
			}
			if(label.equals(UiUtils.getString(151)))
			{
				alertItems.addElement(buildNetworkMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(183)))
			{
				alertItems.addElement(buildStatusMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(92)))
			{
				alertItems.addElement(buildFilterMenu());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(55)))
			{
				alertItems.addElement(buildSystemMenu(55));
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(210)))
			{
				addNotification(UiUtils.buildUrl("/my/profile/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(209)))
			{
				addNotification(UiUtils.buildUrl("/photos/%s/?v=midlet", activeForm.getString((short) 1)), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(195)))
			{
				addNotification(UiUtils.buildUrl("/migWorld/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(194)))
			{
				addNotification(UiUtils.buildUrl("/migStore/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(146)))
			{
				addNotification(UiUtils.buildUrl("/contact/?v=midlet%s",
						new StringBuffer().append("&to=").append(activeForm.getString((short) 1)).toString()), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(192)) || label.equals(UiUtils.getString(31)))
			{
				addNotification(UiUtils.buildUrl("/my/account/merchantcenter/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(239)))
			{
				addNotification(UiUtils.buildUrl("/my/settings/privacy/profile/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(211)))
			{
				addNotification(UiUtils.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(43)))
			{
				addNotification(UiUtils.buildUrl("/my/settings/privacy/callbyname/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(187)))
			{
				addNotification(UiUtils.buildUrl("/my/blocklist/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(270)))
			{
				addNotification(UiUtils.buildUrl("/search/rooms/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(91)))
			{
				addNotification(UiUtils.buildUrl("/rooms/create/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(235)))
			{
				alertItems.addElement(buildOptionsMenu2());
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			if(label.equals(UiUtils.getString(334)))
			{
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				if(pendingEntry.userName != null)
				{
					addNotification(UiUtils.buildUrl("/photos/%s/?v=midlet", pendingEntry.userName), null, true, true);
					return;
				}
				addNotification(UiUtils.buildUrl("/photos/%s/?v=midlet", activeForm.getString((short) 1)), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(38)))
			{
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				addNotification(UiUtils.buildUrl("/buzz/%s",
						new StringBuffer().append("?cid=").append(pendingEntry.contactId).append("&pres=")
						.append(pendingEntry.presence).append("&v=midlet").toString()), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(185)))
			{
				pendingEntry = buddyList.getItem(buddyList.getSelected());
				addNotification(UiUtils.buildUrl("/lookout/%s",
						new StringBuffer().append("?cid=").append(pendingEntry.contactId).append("&pres=")
						.append(pendingEntry.presence).append("&v=midlet").toString()), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(36)))
			{
				addNotification(UiUtils.buildUrl("/my/account/buycredit/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(5)))
			{
				addNotification(UiUtils.buildUrl("/my/history/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(69)))
			{
				addNotification(UiUtils.buildUrl("/my/account/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(313)))
			{
				addNotification(UiUtils.buildUrl("/my/account/transfercredit/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(59)))
			{
				addNotification(UiUtils.buildUrl("/my/settings/changepassword/?v=midlet", null), null, true, true);
				return;
			}
			if(label.equals(UiUtils.getString(57)))
			{
				addNotification(UiUtils.buildUrl("/my/settings/changemobile/?v=midlet", null), null, true, true);
				return;
			}
			// Labels that match nothing end the command silently, without a redraw.
			return;
		}
		
		if(command == openLinkCommand)
		{
			// When the chat session is expanded, the first press only collapses it; the next press
			// opens its link, passing false as the last notification flag unlike other callers.
			if(chatSession.expanded)
			{
				chatSession.expanded = false;
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			String link = chatSession.getLink();
			if(link != null)
			{
				addNotification(link, null, true, false);
			}
			return;
		}
		
		// Confirm. When the input box is current, screenId decides what its text is for.
		// Otherwise, with no pending dialog, focusIndex decides which form is submitted. With a
		// dialog, id -1 means a plain confirm decided by screenId, and any other id is matched
		// below.
		if(command == backCommand3 || command == editCommand)
		{
			Menu pending = lastPending();
			
			if(display.getCurrent() == inputBox)
			{
				switch(screenId)
				{
					case 0:
					case 8:
					case 10:
						// These screens return without leaving the box; an empty box does nothing,
						// and with text a notice is shown while the request runs.
						if(hasInputText())
						{
							if(screenId == 0)
							{
								showNotice(UiUtils.getString(238));
								dispatcher.addBuddy(inputBox.getString());
								return;
							}
							if(screenId == 10)
							{
								showNotice(UiUtils.getString(238));
								dispatcher.sendWithTarget(inputBox.getString(), activeChat.groupId);
								return;
							}
							if(screenId == 8)
							{
								showNotice(UiUtils.getString(238));
								dispatcher.sendTextRequest((short) 9, pendingEntry.userName, pendingEntry.contactId,
										inputBox.getString(), null, (short) 1, -1);
								return;
							}
						}
						return;
					
					case 1:
					{
						// Screen 1 is step one of a two-box send: the text is kept in filterText
						// and a phone box (mode 3) prefilled from pendingEntry's number opens
						// under screen 2.
						if(hasInputText())
						{
							filterText = inputBox.getString();
							String title = UiUtils.getString(199);
							String number;
							if(pendingEntry != null && pendingEntry.number != null)
							{
								number = pendingEntry.number;
							}
							else
							{
								number = "";
							}
							showTextBox(title, number, 320, 3, 2);
						}
						return;
					}
					
					case 2:
						if(hasInputText())
						{
							resetSession();
							showNotice(UiUtils.getString(283));
							// Sends type 2 with the box text as the message and filterText as the
							// target.
							dispatcher.sendMessage((short) 2, inputBox.getString(), -1, filterText, null, (short) 1, -1);
						}
						return;
					
					case 4:
						// Screen 4 keeps its text in filterText and opens the name box under
						// screen 5.
						if(hasInputText())
						{
							resetSession();
							filterText = inputBox.getString();
							showTextBox(UiUtils.getString(104), "", 320, 0, 5);
						}
						return;
					
					case 5:
					{
						// On screen 5 the list menu is pushed only when it has more than one
						// entry; the break then reaches the code that shows the canvas. Otherwise
						// the box stays.
						if(inputBox.getString() != null && !inputBox.getString().trim().equals(""))
						{
							Menu postMenu = buildListMenu(UiUtils.getString(17), false);
							if(postMenu.size() > 1)
							{
								alertItems.addElement(postMenu);
								repaintWith(Integer.MAX_VALUE);
								break;
							}
						}
						return;
					}
					
					case 6:
					case 9:
					case 11:
					case 15:
					case 24:
					case 25:
					case 27:
					case 50:
					{
						// Text typed for a form row is written into the focused row. A box titled
						// 328 stores it lowercased and skips resetSession; screen 6 also sets the
						// row key and updates firstField or lastStatus by the box title.
						String value = inputBox.getString();
						
						if(!inputBox.getTitle().equals(UiUtils.getString(328)))
						{
							resetSession();
							this.contactList.setValue(this.contactList.getSelected(), value);
							
							if(screenId == 6)
							{
								this.contactList.setKey(this.contactList.getSelected(), value);
								
								if(inputBox.getTitle().equals(UiUtils.getString(101)))
								{
									firstField = value;
								}
								else if(inputBox.getTitle().equals(UiUtils.getString(303)))
								{
									lastStatus = value;
								}
							}
							break;
						}
						this.contactList.setValue(this.contactList.getSelected(), inputBox.getString().toLowerCase());
						break;
					}
					
					case 7:
					{
						// Chat send: trimmed empty text is ignored. The lock keeps the
						// conversation list stable while the entry is read and written.
						String text = inputBox.getString().trim();
						
						if(text.length() <= 0)
						{
							return;
						}
						
						synchronized(conversationList)
						{
							CachedEntry conv = conversationList.getEntry(conversationList.currentIndex);
							
							// Text starting with "/" is not echoed locally; other text is added as
							// an own line with the conversation style, after scrolling to the end
							// so it stays in view.
							if(!text.startsWith("/"))
							{
								conv.scrollToEnd();
								conv.addMessage(0, activeForm.getString((short) 1), text, renderMessage(text, currentTitle),
										(short) 1, -1, conv.style, currentTitle);
							}
							
							// Send to the first address the conversation has
							if(conv.name != null)
							{
								dispatcher.sendRoomMessage((short) conv.getImType(), conv.name, text, conv.getKind(), null, (short) 1, conv.style);
							}
							else if(conv.getCid() != -1)
							{
								dispatcher.sendMessage((short) conv.getImType(), conv.getDestination(), conv.getCid(), text, null, (short) 1, conv.style);
							}
							else if(conv.getContactName() != null)
							{
								dispatcher.sendMessage((short) conv.getImType(), conv.getContactName(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getAliasTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getImType(), conv.getAliasTarget(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getServiceTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getImType(), conv.getServiceTarget(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getGroupTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getImType(), conv.getGroupTarget(), -1, text, null, (short) 1, conv.style);
							}
							else if(conv.getPhoneTarget() != null)
							{
								dispatcher.sendMessage((short) conv.getImType(), conv.getPhoneTarget(), -1, text, null, (short) 1, conv.style);
							}
						}
						
						focusIndex = 6;
						break;
					}
					
					case 13:
						if(hasInputText())
						{
							showNotice(UiUtils.getString(238));
							// Screen 13 sends request 204 with the box text; an empty box just
							// returns to the canvas.
							dispatcher.sendCommand((short) 204, inputBox.getString());
						}
						break;
					
					case 38:
					{
						if(!hasInputText())
						{
							return;
						}
						clearItems();
						// Opens a chat with the lowercased text as name; field 57 also holds it so
						// later lookups match.
						ChatItem cel = new ChatItem(inputBox.getString().toLowerCase(), 1, 1, 0);
						cel.setField(57, inputBox.getString().toLowerCase());
						conversationList.openChat(cel, 1, 1);
						break;
					}
					
					case 47:
						chatSession.setText(inputBox.getString());
						break;
					
					case 54:
						// The old status message (key 4) goes with the new one, and key 4 is
						// updated afterwards.
						dispatcher.setStatusMessage(inputBox.getString(), activeForm.getString((short) 4));
						clearItems();
						activeForm.put(new ChatItem((short) 4, inputBox.getString()));
						repaintWith(Integer.MAX_VALUE);
						break;
					
					case 109:
						openPrivateChat(inputBox.getString());
						break;
					
					default:
						break;
				}
				
				// Every case that breaks returns to the canvas and redraws.
				display.setCurrent(this);
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			
			if(pending == null)
			{
				switch(focusIndex)
				{
					case 1:
					case 9:
					case 13:
					case 14:
					case 15:
					case 17:
					case 22:
					case 23:
					case 30:
					case 40:
					case 41:
					case 52:
					case 53:
					case 54:
					case 57:
					{
						// Error menu collected during form validation; it is queued only when the
						// form turns out invalid.
						Menu trustMenu = new Menu(2, UiUtils.getString(120), false);
						
						// Special rows act as buttons before any validation. Row 145 requests page
						// 4 in view 17 and page 5 in view 30, and the other views do nothing.
						if(this.contactList.getLabel(this.contactList.getSelected()).compareTo(UiUtils.getString(145)) == 0)
						{
							if(focusIndex == 17)
							{
								showNotice(UiUtils.getString(264));
								dispatcher.requestPage(4);
							}
							else if(focusIndex == 30)
							{
								showNotice(UiUtils.getString(264));
								dispatcher.requestPage(5);
							}
							break;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(86)))
						{
							focusIndex = 54;
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(189)))
						{
							focusIndex = 13;
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(312)))
						{
							// Row 312 logs in with no session info and shows progress.
							isLoggingIn = true;
							dispatcher.sessionInfo = null;
							showProgress(1, UiUtils.getString(308));
							dispatcher.sendRequest((short) 2);
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(117)))
						{
							showTextBox(UiUtils.getString(117), "", 320, 2, 13);
							return;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(262)))
						{
							focusIndex = 40;
							break;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(298)))
						{
							// Row 298 calls setPending(2) unless dirty3 is set, in which case only
							// the flag is cleared; the conversation is shown either way.
							if(!dirty3)
							{
								setPending(2);
							}
							else
							{
								dirty3 = false;
							}
							conversationList.show(conversationList.currentIndex);
							break;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(127)))
						{
							focusIndex = 14;
							break;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(247)))
						{
							showProgress(1, UiUtils.getString(264));
							dispatcher.requestList();
							repaintWith(Integer.MAX_VALUE);
							break;
						}
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(307)))
						{
							openUrl("http://www.site.example/sites/index.php?c=help&v=wap&a=tc");
							break;
						}
						
						// Collect and validate the form fields
						int count = 0;
						String noteValue = null;
						String referenceValue = null;
						firstField = null;
						String numberValue = null;
						String passwordValue = null;
						boolean firstOption = false;
						String detailValue = null;
						int urlProxy = 0;
						// valid drops to 0 and the loop breaks at the first required field that is
						// empty, so one submit reports one error; type-12 errors do not break.
						int valid = 1;
						lastStatus = null;
						String labelValue = null;
						boolean profileOption = false;
						boolean secondOption = false;
						String codeValue = null;
						int hostProxy = 0;
						String userNameValue = null;
						String proxyAddress = null;
						String selectedNumber = null;
						String nameValue = null;
						String proxyPortValue = null;
						String accountValue = null;
						
						for(; count < this.contactList.size(); count++)
						{
							String param = this.contactList.getLabel(count);
							String value2 = this.contactList.getValue(count);
							// A value counts as filled when it is non-null and non-empty and is
							// not a bare "+" (the prefix left by the phone box).
							boolean flag = value2 != null && value2.length() > 0 && value2.compareTo("+") != 0;
							
							// Row types: 0, 16 and 3 are text rows, 9 number rows, 1 password
							// rows, 12 choice rows and 6 checkbox rows; other types are skipped.
							if(this.contactList.getType(count) == 0 || this.contactList.getType(count) == 16
									|| this.contactList.getType(count) == 3)
							{
								if(param.equals(UiUtils.getString(328)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									accountValue = this.contactList.getValue(count);
									// In view 15 the account field also serves as the user name
									// passed to switchLanguage.
									if(focusIndex == 15)
									{
										userNameValue = value2;
									}
								}
								else if(param.equals(UiUtils.getString(104)) || param.equals(UiUtils.getString(357))
										|| param.equals(UiUtils.getString(212)))
								{
									if(!flag || value2.trim().equals(""))
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									nameValue = value2;
								}
								else if(param.equals(UiUtils.getString(197)))
								{
									if(!flag)
									{
										// When editing a contact (view 9), user name and number
										// may be empty; in other views they are required.
										if(focusIndex != 9)
										{
											valid = 0;
											trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
											break;
										}
									}
									else
									{
										userNameValue = value2;
									}
								}
								else if(param.equals(UiUtils.getString(208)))
								{
									if(flag)
									{
										detailValue = value2;
									}
								}
								else if(param.equals(UiUtils.getString(20)))
								{
									if(flag)
									{
										labelValue = value2;
									}
								}
								else if(param.equals(UiUtils.getString(143)))
								{
									if(flag)
									{
										noteValue = value2;
									}
								}
								else if(param.equals(UiUtils.getString(346)))
								{
									if(flag)
									{
										codeValue = value2;
									}
								}
								else if(param.equals(UiUtils.getString(227)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									passwordValue = value2;
								}
								else if(param.equals(UiUtils.getString(268)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									referenceValue = value2;
								}
								else if(param.equals(UiUtils.getString(199)))
								{
									if(!flag)
									{
										if(focusIndex != 9)
										{
											valid = 0;
											trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
											break;
										}
									}
									else
									{
										numberValue = value2;
									}
								}
								else if(param.equals(UiUtils.getString(200)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									firstField = value2;
								}
								else if(param.equals(UiUtils.getString(201)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									lastStatus = value2;
								}
								else if(param.equals(UiUtils.getString(285)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									proxyAddress = value2;
								}
								else if(param.equals(UiUtils.getString(233)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									proxyPortValue = value2;
								}
							}
							else if(this.contactList.getType(count) == 9)
							{
								if(param.equals(UiUtils.getString(199)))
								{
									if(!flag)
									{
										if(focusIndex != 9)
										{
											valid = 0;
											trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
											break;
										}
									}
									else
									{
										numberValue = value2;
									}
								}
							}
							else if(this.contactList.getType(count) == 1)
							{
								if(param.equals(UiUtils.getString(227)))
								{
									if(!flag)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), param));
										break;
									}
									if(focusIndex == 15)
									{
										passwordValue = value2.toString();
									}
									else
									{
										passwordValue = value2;
									}
								}
							}
							else if(this.contactList.getType(count) == 12)
							{
								// In views 57 and 52 choice index 1 is rejected, and any chosen
								// option's number becomes selectedNumber; no other views read
								// choice rows.
								if(focusIndex == 57)
								{
									CachedEntry tcEntry = (CachedEntry) this.contactList.entries.elementAt(count);
									if(tcEntry.selectedIndex == 1)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), UiUtils.getString(138)));
									}
									if(tcEntry.selectedIndex != -1)
									{
										selectedNumber = ((ChatItem) tcEntry.options.elementAt(tcEntry.selectedIndex)).number;
									}
								}
								else if(focusIndex == 52)
								{
									CachedEntry tcEntry = (CachedEntry) this.contactList.entries.elementAt(count);
									if(tcEntry.selectedIndex == 1)
									{
										valid = 0;
										trustMenu.addError(UiUtils.format(UiUtils.getString(167), UiUtils.getString(138)));
									}
									if(tcEntry.selectedIndex != -1)
									{
										selectedNumber = ((ChatItem) tcEntry.options.elementAt(tcEntry.selectedIndex)).number;
									}
								}
							}
							else if(this.contactList.getType(count) == 6)
							{
								// Checkbox row "TC" must be ticked. Rows 306 and 148 each pick one
								// proxy style and clear the other, so a later ticked row wins.
								// Settings checkboxes are saved immediately as the loop reaches
								// them.
								if(this.contactList.getValue(count).equals("TC"))
								{
									if(!this.contactList.isChecked(count))
									{
										valid = 0;
										trustMenu.addError(UiUtils.getString(352));
										break;
									}
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(306)))
								{
									if(this.contactList.isChecked(count))
									{
										urlProxy = 0;
										hostProxy = 1;
									}
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(148)))
								{
									if(this.contactList.isChecked(count))
									{
										hostProxy = 0;
										urlProxy = 1;
									}
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(289)))
								{
									profileOption = this.contactList.isChecked(count);
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(23)))
								{
									secondOption = this.contactList.isChecked(count);
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(33)))
								{
									firstOption = this.contactList.isChecked(count);
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(252)))
								{
									activeForm.put(new ChatItem((short) 8, (!this.contactList.isChecked(count)) ? 0 : 1));
									saveSettings();
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(27)))
								{
									activeForm.put(new ChatItem((short) 5, (this.contactList.isChecked(count)) ? 1 : 0));
									saveSettings();
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(184)))
								{
									activeForm.put(new ChatItem((short) 7, (!this.contactList.isChecked(count)) ? 0 : 1));
									saveSettings();
									if(this.contactList.isChecked(count))
									{
										chatDisplayMode = 99;
									}
									else
									{
										chatDisplayMode = 1;
									}
								}
								else if(this.contactList.getValue(count).equals(UiUtils.getString(46)))
								{
									// Record 15 stores 2 when ticked and 1 when not.
									saveIntRecord(15, (this.contactList.isChecked(count)) ? 2 : 1);
								}
								else
								{
									// Other checkboxes map their label to a record: 206 to 4, 344
									// to 5, 18 to 7, 141 to 3, and anything else to 6.
									int setting;
									if(this.contactList.getLabel(count).equals(UiUtils.getString(206)))
									{
										setting = 4;
									}
									else if(this.contactList.getLabel(count).equals(UiUtils.getString(344)))
									{
										setting = 5;
									}
									else if(this.contactList.getLabel(count).equals(UiUtils.getString(18)))
									{
										setting = 7;
									}
									else if(this.contactList.getLabel(count).equals(UiUtils.getString(141)))
									{
										setting = 3;
									}
									else
									{
										setting = 6;
									}
									saveIntRecord(setting, (this.contactList.isChecked(count)) ? 1 : 0);
								}
							}
						}
						
						if(valid != 0)
						{
							switch(focusIndex)
							{
								case 9:
									showNotice(UiUtils.getString(238));
									dispatcher.updateContact(nameValue, numberValue, userNameValue, detailValue, codeValue, labelValue,
											noteValue, pendingEntry.contactId, pendingEntry.groupId);
									break;
								
								case 13:
									isLoggingIn = true;
									if(hostProxy == 0)
									{
										if(urlProxy != 0)
										{
											proxyMode = 1;
											Config.proxyUrl = proxyAddress;
											if(!proxyAddress.startsWith("http://"))
											{
												Config.proxyUrl = new StringBuffer().append("http://").append(proxyAddress).toString();
											}
											if(!proxyAddress.endsWith("/"))
											{
												Config.proxyUrl = new StringBuffer().append(Config.proxyUrl).append("/").toString();
											}
										}
									}
									else
									{
										proxyMode = 2;
										Config.proxyHost = proxyAddress;
										Config.proxyPort = proxyPortValue;
									}
									showProgress(1, UiUtils.getString(308));
									dispatcher.sendRequest((short) 2);
									break;
								
								case 14:
									showNotice(UiUtils.getString(263));
									dispatcher.verifyNumber(numberValue);
									break;
								
								case 15:
									switchLanguage(userNameValue, passwordValue);
									break;
								
								case 17:
									showNotice(UiUtils.getString(264));
									// Row 47 stores rows 1 and 4 as recent records "27" and "28",
									// then connects with the location setting, or 1 without
									// location. Row 78 connects with 0.
									if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(47)))
									{
										replaceRecord("27", this.contactList.getKey(1));
										replaceRecord("28", this.contactList.getKey(4));
										dispatcher.connect(lastStatus, firstField, 1, (!hasLocation) ? 1 : readSetting(15));
										break;
									}
									if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(78)))
									{
										dispatcher.connect(lastStatus, firstField, 1, 0);
									}
									break;
								
								case 22:
									// The credentials go into the key triple for cursorX with a
									// third byte of 0, then settings are sent with 1; appSettings
									// is created if it is missing.
									if(appSettings == null)
									{
										appSettings = new ChatItem((short) 906);
									}
									showNotice(UiUtils.getString(238));
									if(cursorX == 85)
									{
										appSettings.put(new ChatItem((short) 15, accountValue));
										appSettings.put(new ChatItem((short) 16, passwordValue));
										appSettings.put(new ChatItem((short) 17, (byte) 0));
									}
									else if(cursorX == 86)
									{
										appSettings.put(new ChatItem((short) 18, accountValue));
										appSettings.put(new ChatItem((short) 19, passwordValue));
										appSettings.put(new ChatItem((short) 20, (byte) 0));
									}
									else if(cursorX == 87)
									{
										appSettings.put(new ChatItem((short) 24, accountValue));
										appSettings.put(new ChatItem((short) 25, passwordValue));
										appSettings.put(new ChatItem((short) 26, (byte) 0));
									}
									else if(cursorX == 88)
									{
										appSettings.put(new ChatItem((short) 21, accountValue));
										appSettings.put(new ChatItem((short) 22, passwordValue));
										appSettings.put(new ChatItem((short) 23, (byte) 0));
									}
									dispatcher.sendSettings((byte) 1);
									clearItems();
									break;
								
								case 23:
									showNotice(UiUtils.getString(238));
									dispatcher.sendWithTarget(numberValue, nameValue);
									break;
								
								case 30:
									showNotice(UiUtils.getString(238));
									dispatcher.register(accountValue, passwordValue, numberValue,
											ScrollableMenu.sharedState.getString((short) 2), referenceValue);
									break;
								
								case 40:
									showNotice(UiUtils.getString(238));
									dispatcher.sendCommand((short) 205, numberValue);
									break;
								
								case 52:
								{
									showNotice(UiUtils.getString(238));
									int number;
									// A selected number equal to string 218, or none, becomes -1;
									// any other value is parsed with Integer.parseInt.
									if(selectedNumber != null && !selectedNumber.equals(UiUtils.getString(218)))
									{
										number = Integer.parseInt(selectedNumber);
									}
									else
									{
										number = -1;
									}
									dispatcher.updateProfile(nameValue, numberValue, null, null, null, null, null, number, false, null);
									break;
								}
								
								case 53:
								{
									showNotice(UiUtils.getString(238));
									// Privacy bytes: 1 when the focused row is labelled 4, then
									// the two checkbox options as 1 or 0.
									int selected = (this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(4))) ? 1 : 0;
									int first = (firstOption) ? 1 : 0;
									int second = (secondOption) ? 1 : 0;
									dispatcher.updatePrivacy(accountHandle, (byte) selected, (byte) first, (byte) second);
									break;
								}
								
								case 57:
								{
									showNotice(UiUtils.getString(238));
									int number;
									if(selectedNumber != null && !selectedNumber.equals(UiUtils.getString(218)))
									{
										number = Integer.parseInt(selectedNumber);
									}
									else
									{
										number = -1;
									}
									dispatcher.updateProfile(null, null, accountValue, null, null, null, null, number, profileOption, null);
									break;
								}
								
								default:
									break;
							}
							break;
						}
						// Invalid forms stay open and only queue the error menu.
						errorQueue.addElement(trustMenu);
						break;
					}
					
					case 43:
						// View 43 acts on the focused row: 183 goes to view 15, 248 asks for the
						// list, 56 downloads the language list.
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(183)))
						{
							focusIndex = 15;
						}
						else if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(248)))
						{
							showProgress(1, UiUtils.getString(264));
							dispatcher.requestList();
						}
						else if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(56)))
						{
							showNotice(UiUtils.getString(264));
							dispatcher.downloadLanguageList("http://www.site.example/sites/resources/language/l");
						}
						repaintWith(Integer.MAX_VALUE);
						return;
					
					case 45:
					case 47:
					{
						// In view 47 the first confirm takes the capture and returns; the next one
						// sends the data.
						if(focusIndex == 47 && dataModel.state == 0)
						{
							dataModel.capture();
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						
						// Screen -1 sends the data as an attachment (type 2) to the current
						// conversation: by cid when set, as a room message when named, otherwise
						// by destination. View 45 uses the contact worker's data and view 47 the
						// capture task's.
						if(screenId == -1)
						{
							synchronized(conversationList)
							{
								CachedEntry entry = conversationList.getEntry(conversationList.currentIndex);
								entry.scrollToEnd();
								entry.addMessage(0, activeForm.getString((short) 1), UiUtils.getString(282), null, (short) 1, -1, -1, null);
								
								if(entry.getCid() == -1)
								{
									if(entry.name == null)
									{
										if(entry.getCid() == -1 && entry.name == null)
										{
											dispatcher.sendMessage((short) entry.getImType(), entry.getDestination(), entry.getCid(),
													UiUtils.getString(282), (focusIndex != 45) ? dataModel.data : contactSource.data, (short) 2, -1);
										}
									}
									else
									{
										dispatcher.sendRoomMessage((short) entry.getImType(), entry.name, null, entry.getKind(),
												(focusIndex != 45) ? dataModel.data : contactSource.data, (short) 2, -1);
									}
								}
								else
								{
									dispatcher.sendMessage((short) entry.getImType(), entry.getDestination(), entry.getCid(),
											UiUtils.getString(282), (focusIndex != 45) ? dataModel.data : contactSource.data, (short) 2, -1);
								}
							}
							focusIndex = 6;
							break;
						}
						
						// Screen 26 uploads through the chat session. The protocol comes from
						// element 0 of its action, with 3 mapped to 1; a missing action aborts.
						if(screenId == 26)
						{
							short protocol = 1;
							if(chatSession != null)
							{
								String[] vals = chatSession.getAction();
								if(vals == null)
								{
									return;
								}
								protocol = Short.parseShort(vals[0]);
								if(protocol == 3)
								{
									protocol = 1;
								}
							}
							showNotice(UiUtils.getString(238));
							dispatcher.uploadPhoto((short) 1, (focusIndex != 45) ? dataModel.data : contactSource.data, protocol, (byte) 0);
							focusIndex = 48;
							screenId = -1;
							return;
						}
						
						// Screen 55 uploads as display picture (last byte 1) and returns to view
						// 10.
						if(screenId == 55)
						{
							showNotice(UiUtils.getString(238));
							dispatcher.uploadPhoto((short) 1, (focusIndex != 45) ? dataModel.data : contactSource.data, (short) -1, (byte) 1);
							focusIndex = 10;
							screenId = -1;
							return;
						}
						return;
					}
					
					case 48:
					{
						// The session action drives what happens: "2" is a photo result, "0" or
						// "1" a link, "4" a confirm under screen 32 whose copy and browser
						// commands use element 1, and any other code opens system menu 26.
						menuLabels = chatSession.getAction();
						clearItems();
						
						if(menuLabels != null)
						{
							if(menuLabels[0].equals("2"))
							{
								// On screen 55 the photo becomes the display picture: the old one
								// (key 3) is sent along, splashImage is dropped and key 3 is
								// saved.
								if(screenId == 55)
								{
									conversationList.refresh();
									conversationList.show(conversationList.indexOfType(1));
									dispatcher.setDisplayPicture(menuLabels[1], activeForm.getString((short) 3));
									splashImage = null;
									activeForm.put(new ChatItem((short) 3, menuLabels[1]));
									saveSettings();
									screenId = -1;
									repaintWith(Integer.MAX_VALUE);
									return;
								}
								
								synchronized(conversationList)
								{
									// The conversation saved when the photo send started is found
									// by type and target; if it was closed meanwhile nothing is
									// sent.
									int position = conversationList.find(pendingChatType, photoTarget);
									if(position == -1)
									{
										return;
									}
									CachedEntry entry = conversationList.getEntry(position);
									entry.addMessage(0, activeForm.getString((short) 1), UiUtils.getString(282), null, (short) 1, -1, -1, null);
									
									if(entry.getCid() == -1)
									{
										if(entry.name == null)
										{
											if(entry.getCid() == -1 && entry.name == null)
											{
												dispatcher.sendMessage((short) entry.getImType(), entry.getDestination(), entry.getCid(),
														menuLabels[1], null, (short) 5, entry.style);
											}
										}
										else
										{
											dispatcher.sendRoomMessage((short) entry.getImType(), entry.name, menuLabels[1], entry.getKind(),
													null, (short) 5, entry.style);
										}
									}
									else
									{
										dispatcher.sendMessage((short) entry.getImType(), entry.getDestination(), entry.getCid(),
												menuLabels[1], null, (short) 5, entry.style);
									}
								}
								conversationList.refresh();
							}
							else if(menuLabels[0].equals("0") || menuLabels[0].equals("1"))
							{
								// Elements 1 and 2 of the action are passed on; links with the app
								// scheme prefix run as app commands.
								if(menuLabels[1].startsWith("mig33:"))
								{
									menuLabels[1] = menuLabels[1].substring(menuLabels[1].indexOf("mig33:"), menuLabels[1].length());
									handleAppCommand(menuLabels[1]);
								}
								else
								{
									addNotification(menuLabels[1], menuLabels[2], true, true);
								}
							}
							else if(menuLabels[0].equals("4"))
							{
								screenId = 32;
								showAlert(UiUtils.getString(122), 32, UiUtils.getString(81), focusIndex, 5, -1);
							}
							else
							{
								alertItems.addElement(buildSystemMenu(26));
							}
						}
						repaintWith(Integer.MAX_VALUE);
						return;
					}
					
					case 49:
						// View 49 prepares login, then sends request 2 with progress shown.
						prepareLogin();
						showProgress(1, UiUtils.getString(83));
						dispatcher.sendRequest((short) 2);
						return;
					
					default:
						return;
				}
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			
			// Id -1 marks a plain confirm dialog, whose meaning is screenId.
			if(pending.id == -1)
			{
				switch(screenId)
				{
					case 12:
						popAlert();
						focusIndex = 15;
						break;
					
					case 14:
						// Screen 14 clears the error and session, sets screen 0 and pending 3, and
						// disables the type-2 tab.
						lastError = null;
						sessionActive = false;
						popAlert();
						screenId = 0;
						setPending(3);
						conversationList.setEnabled(conversationList.indexOfType(2), false);
						break;
					
					case 15:
						if(hasInputText())
						{
							resetSession();
							showNotice(UiUtils.getString(260));
							dispatcher.sendCommand((short) 205, inputBox.getString());
						}
						return;
					
					case 18:
						// Screen 18 calls setPending(1) unless dirty3 is set; in that case the
						// flag is cleared and view 10 is shown.
						if(!dirty3)
						{
							setPending(1);
						}
						else
						{
							dirty3 = false;
							focusIndex = 10;
						}
						popAlert();
						break;
					
					case 20:
						setPending(1);
						break;
					
					case 21:
					{
						popAlert();
						showNotice(UiUtils.getString(238));
						clearItems();
						// The deleted buddy's chat tab is closed when found past index 0, then
						// request 406 is sent with the contact id.
						int index2 = conversationList.indexOf(pendingEntry.userName);
						if(index2 > 0)
						{
							conversationList.close(index2);
						}
						dispatcher.sendCommand((short) 406, pendingEntry.contactId);
						return;
					}
					
					case 22:
						showNotice(UiUtils.getString(238));
						dispatcher.sendCommand((short) 409, activeChat.groupId);
						return;
					
					case 23:
						popAlert();
						clearItems();
						focusIndex = 41;
						break;
					
					case 28:
						popAlert();
						saveRecordString(filterText);
						break;
					
					case 29:
						popAlert();
						showNotice(UiUtils.getString(261));
						dispatcher.connect(filterText, currentUser, 0, 1);
						break;
					
					case 30:
						// Screen 30 clears the stored credentials of the service in cursorX to ""
						// and sends the settings, moving the flow to step 3.
						cursorY = 3;
						if(appSettings == null)
						{
							appSettings = new ChatItem((short) 906);
						}
						if(cursorX == 85)
						{
							showNotice(UiUtils.getString(257));
							appSettings.put(new ChatItem((short) 15, ""));
							appSettings.put(new ChatItem((short) 16, ""));
						}
						else if(cursorX == 86)
						{
							showNotice(UiUtils.getString(258));
							appSettings.put(new ChatItem((short) 18, ""));
							appSettings.put(new ChatItem((short) 19, ""));
						}
						else if(cursorX == 88)
						{
							showNotice(UiUtils.getString(253));
							appSettings.put(new ChatItem((short) 21, ""));
							appSettings.put(new ChatItem((short) 22, ""));
						}
						else if(cursorX == 87)
						{
							showNotice(UiUtils.getString(254));
							appSettings.put(new ChatItem((short) 24, ""));
							appSettings.put(new ChatItem((short) 25, ""));
						}
						dispatcher.sendSettings((byte) 1);
						break;
					
					case 43:
						popAlert();
						if(blockedItems.size() > 0)
						{
							blockedItems.removeElementAt(0);
						}
						break;
					
					case 61:
						// Sets confirmed, then wakes the worker waiting on this object.
						confirmed = true;
						showNotice(UiUtils.getString(238));
						synchronized(this)
						{
							try
							{
								notify();
							}
							catch(Exception e) {}
						}
						break;
					
					default:
						popAlert();
						break;
				}
				repaintWith(Integer.MAX_VALUE);
				return;
			}
			
			switch(pending.id)
			{
				// Id 107 is the confirm of the label 32 alert; it sends the user command for the
				// current conversation's contact.
				case 107:
					dispatcher.sendUserCommand(conversationList.getEntry(conversationList.currentIndex).getContactName(), true);
					popAlert();
					clearItems();
					repaintWith(Integer.MAX_VALUE);
					return;
				
				default:
					break;
			}
			return;
		}
		
		if(command == acceptCommand)
		{
			// screenId defaults to 50 here; some views overwrite it before opening the box, so
			// confirm knows which field the text is for.
			screenId = 50;
			
			switch(focusIndex)
			{
				case 9:
				case 13:
				case 15:
				case 22:
				case 23:
				case 30:
				case 52:
				case 53:
				case 57:
				{
					// Rows of types 0, 1, 16 and 9 open a text box. Type 6 toggles; in view 13
					// rows 6 and 7 act as a radio pair, so ticking one clears the other. Other
					// types do nothing.
					if(this.contactList.getType(this.contactList.getSelected()) != 0
							&& this.contactList.getType(this.contactList.getSelected()) != 1
							&& this.contactList.getType(this.contactList.getSelected()) != 16
							&& this.contactList.getType(this.contactList.getSelected()) != 9)
					{
						if(this.contactList.getType(this.contactList.getSelected()) == 6)
						{
							if(focusIndex == 13)
							{
								if(this.contactList.getSelected() == 6)
								{
									this.contactList.setChecked(6, true);
									this.contactList.setChecked(7, false);
								}
								else if(this.contactList.getSelected() == 7)
								{
									this.contactList.setChecked(7, true);
									this.contactList.setChecked(6, false);
								}
							}
							else
							{
								this.contactList.setChecked(this.contactList.getSelected(), !this.contactList.isChecked(this.contactList.getSelected()));
							}
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						break;
					}
					
					// In view 9 the user name row cannot be edited.
					if(focusIndex == 9 && this.contactList.getType(this.contactList.getSelected()) == 0
							&& this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(197)))
					{
						break;
					}
					
					// In view 13 the port row (233) opens with mode 2; in MIDP TextField constants
					// 2 is NUMERIC, 3 PHONENUMBER, 0 ANY and 65536 PASSWORD.
					if(focusIndex == 13 && this.contactList.getType(this.contactList.getSelected()) == 0
							&& this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(233)))
					{
						String title = this.contactList.getLabel(this.contactList.getSelected());
						String news;
						if(this.contactList.getValue(this.contactList.getSelected()) != null)
						{
							news = this.contactList.getValue(this.contactList.getSelected());
						}
						else
						{
							news = "";
						}
						showTextBox(title, news, 320, 2, screenId);
						return;
					}
					
					if(focusIndex == 9)
					{
						screenId = 11;
					}
					else if(focusIndex == 15)
					{
						screenId = 9;
					}
					else if(focusIndex == 22)
					{
						screenId = 25;
					}
					
					String title = this.contactList.getLabel(this.contactList.getSelected());
					String news;
					if(this.contactList.getValue(this.contactList.getSelected()) != null)
					{
						news = this.contactList.getValue(this.contactList.getSelected());
					}
					else
					{
						news = "";
					}
					
					int mode;
					// Row 199 gets mode 3 and row 227 gets 65536, except in view 30 where it gets
					// 0; all other rows get 0.
					if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(199)))
					{
						mode = 3;
					}
					else if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(227)) && focusIndex != 30)
					{
						mode = 65536;
					}
					else
					{
						mode = 0;
					}
					showTextBox(title, news, 320, mode, screenId);
					return;
				}
				
				case 17:
					// In view 17, type 3 rows push the status menu and type 6 rows flip their
					// checked state.
					if(this.contactList.getType(this.contactList.getSelected()) == 3)
					{
						alertItems.addElement(buildStatusMenu2());
					}
					else if(this.contactList.getType(this.contactList.getSelected()) == 6)
					{
						CachedEntry entry = (CachedEntry) this.contactList.entries.elementAt(this.contactList.getSelected());
						this.contactList.setChecked(this.contactList.getSelected(), !entry.checked);
					}
					repaintWith(Integer.MAX_VALUE);
					return;
				
				default:
				{
					int mode = 0;
					// Other views use screen 27 and mode 0 unless changed: views 23 and 52 use
					// mode 3 for row 199, view 40 uses screen 15 with mode 3, and view 14 uses
					// screen 24 with mode 3.
					screenId = 27;
					
					if(focusIndex == 23)
					{
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(199)))
						{
							mode = 3;
						}
					}
					else if(focusIndex == 52)
					{
						if(this.contactList.getLabel(this.contactList.getSelected()).equals(UiUtils.getString(199)))
						{
							mode = 3;
						}
					}
					else if(focusIndex == 17)
					{
						if(this.contactList.getType(this.contactList.getSelected()) == 6)
						{
							this.contactList.setChecked(this.contactList.getSelected(), !this.contactList.isChecked(this.contactList.getSelected()));
							repaintWith(Integer.MAX_VALUE);
							return;
						}
						mode = 0;
						screenId = 6;
					}
					else if(focusIndex == 40)
					{
						mode = 3;
						screenId = 15;
					}
					else if(focusIndex == 14)
					{
						mode = 3;
						screenId = 24;
					}
					
					String title = this.contactList.getLabel(this.contactList.getSelected());
					String news;
					if(this.contactList.getValue(this.contactList.getSelected()) != null)
					{
						news = this.contactList.getValue(this.contactList.getSelected());
					}
					else
					{
						news = "";
					}
					showTextBox(title, news, 320, mode, screenId);
					return;
				}
			}
			return;
		}
		
		if(command == helpCommand)
		{
			// Outside views 15 and 49 this sends request 300 under screen 68, as label 121 does;
			// in those two views it quits at once.
			if(focusIndex != 15 && focusIndex != 49)
			{
				screenId = 68;
				showNotice(UiUtils.getString(182));
				dispatcher.sendRequest((short) 300);
				return;
			}
			midlet.quit();
		}
	}
}
