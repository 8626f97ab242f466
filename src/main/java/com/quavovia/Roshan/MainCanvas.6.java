/*
 * Draws the main canvas and picks the soft key commands for whatever is on top. paint does nothing
 * unless pendingRequest has bits set. When it does, it first turns the oldest blocked notice or
 * history entry into a notification on screens 10, 6 and 50. It then draws the screen chosen by
 * screenId, then the topmost overlay (popup, queued alert or stacked alerts), then the active
 * menu, and finally binds the soft keys and clears the request. Partial requests redraw one layer
 * and return early, skipping the soft key step. showMessageDetails builds the screen 17 form from
 * a chat item when busy is set, and otherwise posts a notification.
 */
package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import calrarel.FakeDisplay;
import calrarel.misc.PublicKeys;

import unnamed.Carousel;
import unnamed.ChatItem;
import unnamed.ChatSession;
import unnamed.BuddyList;
import unnamed.ConversationList;
import unnamed.ContactList;
import unnamed.DownloadTask;
import unnamed.ListScreen;
import unnamed.Menu;
import unnamed.ScrollableMenu;

// The display canvas.
public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys
{
  // Canvas Properties.
  public static int canvasWidth;
  public static int canvasHeight;

  // Reference to the main midlet.
  private Main midlet;
  
  private Config dispatcher;

  /**
   * Alerts drawn as a stack, each one 10 pixels right of the one before. Only the last is redrawn
   * on a partial repaint, and bit 4 of pendingRequest selects them.
   */
  public Vector alertItems;
  /**
   * Queued alerts of which paint draws only the last element; bit 8 of pendingRequest redraws it
   * alone.
   */
  public Vector alertQueue;
  /**
   * Notices held back while overlays are open; paint turns the first one into a notification once
   * nothing covers screens 10, 6 or 50.
   */
  public Vector blockedItems;

  public static String pendingUrl;
  public static String currentTitle;
  public int cursorX;
  /**
   * Chooses which screen paint draws and which soft keys it binds; 10, 6, 50, 55 and 48 all draw
   * the conversation list and its selected item.
   */
  public static int screenId;
  
  public static int currentMenuId;

  /**
   * Top edge of the content area; the overlay panel in paint covers from here down to
   * canvasHeight.
   */
  public static int bottomBarHeight;

  private boolean dirty3;
  
  public static int displayMode;

  /**
   * When set, showMessageDetails builds the screen 17 form; otherwise it only posts a
   * notification.
   */
  public static boolean busy;

  // Bit flags telling paint() which parts to redraw; Integer.MAX_VALUE redraws everything.
  private static int pendingRequest;

  private static String[] textTable;

  public static Font font;

  /**
   * Popup drawn above every other layer; while it is set, the soft keys become OK alone unless its
   * kind is 4.
   */
  public Menu activePopup;

  public FakeDisplay display;

  /**
   * Menu drawn over the screen after the overlays; its height also pushes the stacked alerts down.
   */
  public Menu activeMenu;

  // Textbox used to collect input from a user.
  private TextBox inputBox;

  /**
   * Menu for most list screens; paint rebuilds it whenever its screenType no longer matches
   * screenId.
   */
  public ScrollableMenu contactList;
  public ListScreen friendsList;
  public Carousel chatView;
  public ChatSession chatSession;
  public BuddyList buddyList;
  public ConversationList conversationList;

  /**
   * Menu painted for screens 18, 36 and 49, but paint builds it only for screen 49.
   */
  public ScrollableMenu chatSession2;

  /**
   * Entries read through peekHistory under a lock; field 4 of the top entry becomes a notification
   * title in paint.
   */
  private Vector historyStack;
  
  public static String defaultText;
  
  // Last text passed on from the screen 7 view.
  private static String lastMessage;
  
  private DownloadTask dataModel;
  
  private Carousel cardView;
  
  private ContactList contactSource;
  
  public static String filterText;
  public Carousel cacheList;

  private Command backCommand;
  // Command bound to the left soft key on the last redraw.
  private Command activeCommand;
  private Command backCommand2;
  private Command okCommand;
  private Command deleteCommand;
  private Command acceptCommand;
  private Command helpCommand;

  private Command optionsCommand;
  private Command copyCommand;
  private Command backCommand3;
  private Command deleteCommand3;
  private Command addCommand2;

  private Command backCommand5;

  private Command primaryCommand;
  private Command secondaryCommand;
  private Command choiceCommand;
  private Command dismissCommand;
  private Command singleCommand;

  // Invoked whenever the display needs to redraw itself.
  public final void paint(final Graphics paintWith2)
  {
  	// Height used by the drawn screen; it stays 0 when no screen was drawn, giving the active menu
  	// the whole area in the fit check.
  	int contentHeight = 0;
  	// Set to 0 once a partial repaint has drawn all it needs, so paint clears the request and
  	// skips the soft key update.
  	int cancel = 1;
  	
  	// With no request bits set, paint draws nothing at all.
  	if(pendingRequest != 0)
  	{
  	  // Queued buddy list changes are applied on a full repaint or whenever bit 64 is clear,
  	  // except on screen 10.
  	  if((pendingRequest == Integer.MAX_VALUE || (pendingRequest & 0x40) <= 0) && screenId != 10 && buddyList!=null && buddyList.pendingCount()>0) {
  	  	buddyList.applyPending();
  	  	buddyList.refresh();
  	  }
	  // Notices become notifications only when no popup, menu, alert or input box is showing;
	  // blocked items are handled before the history stack.
	  if((!blockedItems.isEmpty()||!historyStack.isEmpty()) && activePopup==null && activeMenu==null && 
	     alertQueue.isEmpty() && alertItems.isEmpty() && display.getCurrent()!=inputBox && (screenId==10||screenId==6||screenId==50))
	  {	    
	    if(!blockedItems.isEmpty())
	    {
	      	final ChatItem notice = (ChatItem)blockedItems.firstElement();
	      	// Kind 2 with direction 1 uses its caption or a default text; subtypes other than 0
	      	// and 1 add nothing but still force a full repaint.
	      	if(notice.kind == 2)
	      	{
				if(notice.direction == 1)
				{
					switch(notice.subtype)
					{
						case 0:
							addNotification(notice.title,43,notice.caption!=null?notice.caption:UiUtils.getString(152),screenId,7,-1);
							break;
						case 1:
							addNotification(notice.title,43,notice.caption!=null?notice.caption:UiUtils.getString(337),screenId,7,-1);
							break;
						default:
							break;
					}
				}
	      	}
	      	else if(notice.kind == 1)
	      	{
				// Statuses 1 and 2 build the same notification and differ only in the fifth
				// argument, 9 or 8.
				if(notice.status == 1)
				{
					addNotification(notice.text,51,notice.altText!=null?notice.altText:UiUtils.getString(241),screenId,9,-1);
				}
				else if(notice.status == 2)
				{
					addNotification(notice.text,51,notice.altText!=null?notice.altText:UiUtils.getString(241),screenId,8,-1);
				}
			}
	    	repaintWith(Integer.MAX_VALUE);
	    }
	    else if(!historyStack.isEmpty())
	    {
	    	// Locked so that peekHistory reads the same top entry that is turned into the
	    	// notification.
	    	synchronized(historyStack)
	    	{
	    		addNotification(this.peekHistory().getField((short)4),currentMenuId,UiUtils.getString(124),screenId,5,-1);
	  		}
	  		repaintWith(Integer.MAX_VALUE);
	    }
	  }	  
  	  
  	// The screen below is drawn on a full repaint, on a request of exactly 2, on any request
  	// without bits 4, 8 and 16, or whenever a menu is open. For example, a request of 4 with no
  	// menu skips this block and touches only the stacked alerts.
  	if(pendingRequest == Integer.MAX_VALUE || pendingRequest == 2 ||
  		((pendingRequest & 4) <= 0 && (pendingRequest & 16) <= 0 && (pendingRequest & 8) <= 0) || activeMenu != null)
  	{
  		// Overlays are showing and only the screen below changed: leave it untouched.
  		if(pendingRequest != Integer.MAX_VALUE && (!alertQueue.isEmpty() || !alertItems.isEmpty() || activePopup != null) &&
  			(pendingRequest & 4) == 0 && (pendingRequest & 16) == 0 && (pendingRequest & 8) == 0)
  		{
  			// Queued buddy changes are still applied, but paint returns with pendingRequest left
  			// as it was.
  			if(buddyList != null && buddyList.pendingCount() > 0)
  			{
  				buddyList.applyPending();
  				buddyList.refresh();
  				return;
  			}
  			return;
  		}
  		if(screenId == 10 || screenId == 6 || screenId == 50 || screenId == 55 || screenId == 48)
  		{
  			// Bit 1 redraws the conversation list; a request of exactly 1 ends here with the
  			// request cleared.
  			if(((pendingRequest & 1) > 0))
  			{
  				conversationList.paint(paintWith2);  				
  				if(pendingRequest == 1)
  				{
  					pendingRequest = 0;
  					return;
  				}
  				// A closing list drops its pending flag, so its overlay is not drawn below.
  				if(conversationList.closing)
		 	 	{
		 	 		if(conversationList.pending)
		 	 		{
		 	 			conversationList.pending = false;
		 	 		}
		 	 	}
  				// Draws the panel and background below bottomBarHeight, then the overlay, and
  				// returns before the soft key step without clearing the request.
  				if(conversationList.pending)
		 	 	{
		 	 		 	UiUtils.drawFramedPanel(paintWith2,0,bottomBarHeight,2,canvasWidth,canvasHeight-bottomBarHeight,false,false);
	 	 				 	UiUtils.tileBackground(paintWith2,0,bottomBarHeight,canvasWidth,canvasHeight-bottomBarHeight);
		 	 		conversationList.drawOverlay(paintWith2);
		 	 		onOverlayShown();
		 	 		return;
		 	 	}
  			}
			// Bits 2, 64 and 128 redraw the content of the selected conversation item, chosen by
			// its kind.
			if(((pendingRequest & 2) > 0 || (pendingRequest & 64) > 0 || (pendingRequest & 128) > 0))
			{
  				switch (conversationList.getItemKind(conversationList.selectedIndex))
  				{
  				case 1:
					// The buddy list returns its own height, so the menu fit check later uses the
					// real list height instead of the full canvas.
					if((pendingRequest != Integer.MAX_VALUE) && ((pendingRequest & 64) > 0))					
				    	contentHeight = buddyList.paint(paintWith2,true);
				    else
				    	contentHeight = buddyList.paint(paintWith2,false);
  					if(pendingRequest!=Integer.MAX_VALUE)
        	    cancel = 0;
  					break;
  				case 2:
  					friendsList.paint(paintWith2);
  					contentHeight = canvasHeight;
  					if(pendingRequest!=Integer.MAX_VALUE)
        	    cancel = 0;
  					break;
  				case 8:
					// An empty chat view calls dispatcher.flush unless flag 713 is set.
					if(chatView.size() == 0) 
						if(!dispatcher.hasFlag((short)713))
	  						dispatcher.flush();
  					chatView.paintPage(paintWith2);
  					contentHeight = canvasHeight;
  					break;					
  				case 7:
			 	 	chatSession.paint(paintWith2);
			 	 	// The clip is restored to the whole canvas so the conversation list is drawn
			 	 	// over the full screen after the session.
			 	 	paintWith2.setClip(0,0,canvasWidth,canvasHeight);
			 	 	conversationList.paint(paintWith2);
			 	 	// Only a request of exactly 128 counts as partial here; full or mixed requests
			 	 	// go on to the soft key step.
			 	 	if(pendingRequest==128)
				 	       	cancel = 0;
			 	 	contentHeight = canvasHeight;
  					break;
  				default:
    				conversationList.getItem(conversationList.selectedIndex).paint(paintWith2);  			
    				contentHeight = canvasHeight;
    				if(pendingRequest != Integer.MAX_VALUE)
        	    cancel = 0;
  				}
  			}
						
  		}
  		else if(screenId == 45)
  		{
  			// Drawn only from stage 1 onward; at stage 0 contentHeight stays 0.
  			if(contactSource.stage >= 1)
  			{
  				contactSource.paint(paintWith2);
  				contentHeight = canvasHeight;
  			}
  		}
  		else if(screenId == 47)
  		{
  			dataModel.paint(paintWith2);
  			contentHeight = canvasHeight;
  		}
  		else if(screenId == 7 || screenId == 59)
  		{
  			if(screenId == 7)
  			{
  				// The cache list returns the text it shows; text that differs from lastMessage is
  				// passed to setPending.
  				final String selectedText = cacheList.paint(paintWith2);
  				if(selectedText != null && (lastMessage==null||!lastMessage.equals(selectedText)))
  					setPending(selectedText,0);
  			}
  			else if(screenId == 59)
  			{
  				cardView.paint(paintWith2);
  			}
  			contentHeight = canvasHeight;
  			if(pendingRequest != Integer.MAX_VALUE)
  				cancel = 0;
  		}
  		else 
  		{
  			// Rebuilt when missing or built for another screen, so a change of screenId produces a
  			// fresh menu on the next paint, titled from the string table.
  			if(contactList == null || contactList.screenType != screenId)
  			{ 
				switch(screenId)
	  			{
				case 1:
	  				contactList = new ScrollableMenu(UiUtils.getString(3), screenId, null, null);
	  				break;
				case 9:
					contactList = new ScrollableMenu(UiUtils.getString(87), screenId, null, null);
					break;
  				case 14:
  					contactList = new ScrollableMenu(UiUtils.getString(126), screenId, null, null);
  					break;
  				case 17:
  					contactList = new ScrollableMenu(UiUtils.getString(186), screenId, null, null);
  					break;
  				case 22:
  				// For screen 22, the title depends on cursorX (86, 85, 88 or any other value) and
  				// the status text is passed in.
  				contactList =  new ScrollableMenu(cursorX == 86 ? UiUtils.getString(345) : cursorX == 85 ?  UiUtils.getString(207): cursorX == 88 ? UiUtils.getString(19): UiUtils.getString(142), screenId , getStatusText(),null);
					break;
  				case 23:
  					contactList =  new ScrollableMenu(UiUtils.getString(158), screenId, null, null);
  					break;
  				case 30:
  					contactList = new ScrollableMenu(UiUtils.getString(248), screenId, null, null);
  					break;
  				case 40:					
  					contactList = new ScrollableMenu(UiUtils.getString(262), screenId, null, null);
  					break;					
  				case 41:
  					contactList = new ScrollableMenu(UiUtils.getString(8), screenId, null, null);
					break;
  				case 43:
  					contactList =  new ScrollableMenu(UiUtils.getString(340), screenId, null, null);
  					break;
  				case 13:
				case 54:
					contactList =  new ScrollableMenu(UiUtils.getString(86), screenId, null, null);
  					break;
				case 52:
					contactList = new ScrollableMenu(UiUtils.getString(15), screenId, null,buddyList.getSelectedData());
					break;
				case 57:
					contactList = new ScrollableMenu(UiUtils.getString(11), screenId, null,buddyList.getSelectedData());
					break;
  				case 15:
  					// Screen 15 is built by initLoginForm rather than by a constructor here.
  					initLoginForm();
  					break;
  				default:	
  					break;
  				}
  			}
  			
  			if(chatSession2 == null || chatSession2.screenType != screenId)
  			{
  				switch(screenId)
  				{
  				case 49:
  					chatSession2 = new ScrollableMenu(UiUtils.getString(193), screenId, null,null);
  					break;
  				default:
  					break;
  				}
  			}
  			
  			// Screens 18, 36 and 49 draw chatSession2; every other screen draws contactList.
  			switch(screenId)
  			{
  			case 18:
  			case 36:
  			case 49:
  				chatSession2.paint(paintWith2);
  				break;
  			default:
  				contactList.paint(paintWith2);
  				break;
  			}
  			contentHeight = canvasHeight;
  		}  		  		
  	}
  	
  	// Position of the first stacked alert, moved below the active menu when one is open.
  	int rowX = 3;
  	int rowY = 2;
    if(activeMenu!=null)
		  rowY = activeMenu.height+2;
  	
  	if(activePopup != null)
  	{
  	  synchronized(activePopup)
  		{
  		  // Bit 16 on a partial repaint draws the popup with false and ends paint with the request
  		  // cleared.
  		  if((pendingRequest != Integer.MAX_VALUE) && ((pendingRequest & 16) > 0))		{
  			   activePopup.paint(paintWith2,false);
    			pendingRequest = 0;
    			return;
  		  }

  		  activePopup.paint(paintWith2,true);
		}
  	}
	else if(!alertQueue.isEmpty())
	{
    	synchronized(alertQueue)
    	{
			// A full repaint fills the whole canvas with the background before drawing the alert.
			if(pendingRequest == Integer.MAX_VALUE)
			{
				paintWith2.setClip(0,0,canvasWidth,canvasHeight); // Set Clip to the whole screen.
				UiUtils.tileBackground(paintWith2,0,0,canvasWidth,canvasHeight);
			}
			
			((Menu) alertQueue.lastElement()).paintAt(paintWith2,0);
    		if((pendingRequest != Integer.MAX_VALUE) && ((pendingRequest & 8) > 0)) {
    			pendingRequest = 0;
    			return;
    		}
    	}
	}
	else if(!alertItems.isEmpty())
	{
    	synchronized(alertItems)
    	{
			Menu alertItem;
			// Alerts are stacked, each one shifted 10 pixels to the right of the previous one.
			for(int index=0;index < alertItems.size();index++)
			{
				alertItem = (Menu) alertItems.elementAt(index);
    			// The top alert is always drawn; lower ones are drawn only on a full repaint. For
    			// example, three alerts start at x = 3, 13 and 23.
    			if(index == (alertItems.size() - 1))
    			{
					if(pendingRequest == Integer.MAX_VALUE)
					{
						paintWith2.setClip(0,0,canvasWidth,canvasHeight); // Set Clip to the whole screen.
						UiUtils.tileBackground(paintWith2,0,0,canvasWidth,canvasHeight);
					}

    					alertItem.drawRows(paintWith2,rowX,rowY);
    				}
  				else if(pendingRequest == Integer.MAX_VALUE)
  				  alertItem.drawRows(paintWith2,rowX,rowY);
				rowX += 10;
    		}
    		if((pendingRequest != Integer.MAX_VALUE) && ((pendingRequest & 4) > 0))
    		cancel = 0;
		}
    }
  	
  	if(activeMenu!=null)
  	{
  	  synchronized(activeMenu)
    	{
    	  // The flag says whether the menu fits in the space left below the bottom bar. With
    	  // canvasHeight 320, bottomBarHeight 20 and contentHeight 0, a menu shorter than 298
    	  // pixels gets true. When content filled the screen (contentHeight 320) the limit is -22,
    	  // so the flag is false.
    	  activeMenu.paint(paintWith2,activeMenu.height<canvasHeight-bottomBarHeight-2-contentHeight);
    	  if(pendingRequest == 16)
    	  	cancel = 0;		    			
	    }
	}

  	// Partial repaints stop here; the soft keys stay as they were.
  	if (cancel == 0)	{
  		pendingRequest = 0;
  		return;
  	}

	paintWith2.setClip(0,0,canvasWidth,canvasHeight); // Set Clip to the whole screen.

	// Update the soft key commands for what is now on screen.
	if(pendingRequest != 32)
	{
    	// Order of precedence: popup, then the lastPending toolbar, then lastItem, then the keys
    	// for screenId.
    	final Menu chargingInfo = lastItem();

		Menu defaultToolbar = lastPending();

    	if(activePopup == null)
	    {
    	  if(defaultToolbar == null)
    	  {
    		if(chargingInfo == null)
	        {
	          switch(screenId)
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
			case 43:
			case 52:
			case 53:
			case 54:
			case 57:
      // An entry of type 5 or 10 puts back on the left key; screen 15 adds help, 41 adds nothing
      // and other screens add OK.
      if(contactList.getEntryType(contactList.getSelectedIndex())==5 || contactList.getEntryType(contactList.getSelectedIndex())==10)
       {
       		if(screenId==15)
       		{
       		  setCommands(backCommand3,helpCommand);
       		}
       		else if(screenId == 41)
       		  setCommands(backCommand3,null);
       		else 
       		{
       		  setCommands(backCommand3,okCommand);
       		}
       	activeCommand = backCommand3;
       }
      else if(screenId == 9 && contactList.getEntryTitle(contactList.getSelectedIndex()).compareTo(UiUtils.getString(197))==0)
      {
    	  setCommands(okCommand,null);
      }
      else if((screenId==57||screenId==52||screenId==30)&&contactList.getEntryType(contactList.getSelectedIndex())==12)
      {
	  setCommands(deleteCommand,okCommand);
	  activeCommand = deleteCommand;
      }
      else
      { 
      	if(screenId==15)
       		setCommands(acceptCommand,helpCommand);
       	else if(screenId == 41)
       		setCommands(acceptCommand,null);
       	else 
       	{
       		setCommands(acceptCommand,okCommand);
       	}
       	activeCommand = acceptCommand;
      }
			break;
			case 6:	
			
    			switch (conversationList.getItemKind(conversationList.selectedIndex))
    		    {
			  // With Config.enabled, a collapsed item of kind 4 puts back on the right key only,
			  // kind 5 adds delete, and an expanded item offers add.
			  case 4:
			  case 5:
				if(Config.enabled)
				{
					if(!conversationList.getItem(conversationList.selectedIndex).expanded)
					{
						if(conversationList.getItemKind(conversationList.selectedIndex) == 4)
						{
							setCommands(null,backCommand);
							activeCommand = backCommand;
						}
						else
						{
							setCommands(deleteCommand3,backCommand);
							activeCommand = deleteCommand3;
						}
					}
					else
					{
						setCommands(backCommand2,addCommand2);
						activeCommand = addCommand2;
					}
				}
				else
				{
					setCommands(backCommand2,null);
					activeCommand = backCommand2;
				}
				break;
			default:
				// Other items offer add only when Config.enabled is set.
				if(!Config.enabled)
				{
					setCommands(backCommand2,null);
					activeCommand = backCommand2;
				}
				else
				{
					setCommands(backCommand2,addCommand2);
					activeCommand = addCommand2;
				}
    		    }
			break;
		case 50:
			setCommands(backCommand2,null);
			activeCommand = backCommand2;
			break;
		case 10:
		setCommands(backCommand2,null);
		activeCommand = backCommand2;
			break;
		case 55:
			if(Config.enabled)
			{
				setCommands(backCommand2,optionsCommand);
			}
			else
				setCommands(backCommand2,null);
			activeCommand = backCommand2;
			break;
		case 7:
			setCommands(copyCommand,backCommand);
			activeCommand = copyCommand;
			break;
		case 45:
			// Stage 2 offers two commands; any other stage shows back alone.
			if(contactSource.stage==2)
			{
			  setCommands(backCommand3,backCommand);
			  activeCommand = backCommand3;
			}
			else
			{
			  setCommands(backCommand,null);
			}
			break;
		case 49:
			setCommands(backCommand3,helpCommand);
			activeCommand = backCommand3;
			break;
		case 18:
		case 36:
			setCommands(backCommand,null);
			break;
		case 47:
			// At state 0 the keys are backCommand3 and back; otherwise OK when there is no error,
			// and backCommand3 with OK when there is.
			if(dataModel.state!=0)
      {
    		  if(dataModel.error == null)
    		  {
    		    setCommands(okCommand,null);
    		    activeCommand = okCommand;
    		  }
    		  else
    		  {
    			setCommands(backCommand3,okCommand);
    			activeCommand = backCommand3;
    		  }
  		    }
  		    else
  		    {
  		      setCommands(backCommand3,backCommand);
  		      activeCommand = backCommand3;
  		    }
			break;
		case 48:
			// An active session offers delete with OK; an inactive one shows backCommand5 only
			// when it holds more than one item.
			if(!chatSession.active){
			if(chatSession.items.size()<=1)
			{
				setCommands(backCommand2,null);
			}
			else
			{
				setCommands(backCommand2,backCommand5);
			}			
			activeCommand = backCommand2;
			}
			else
			{
				setCommands(deleteCommand,okCommand);
				activeCommand = deleteCommand;
			}
			break;
		case 59:
			setCommands(deleteCommand,backCommand);
			activeCommand = deleteCommand;
			break;
		default:
			break;
		}
    	}
    		else
    		{
    			// A non-null lastItem overrides every screen with delete and OK.
    			setCommands(deleteCommand,okCommand);
    			activeCommand = deleteCommand;
    		}
    	  }
    	  else
    	  {
    		// Toolbar kinds 5 and 9 bind the same pair; unlisted kinds fall back to delete and OK.
    		switch(defaultToolbar.kind)
    		{
    		case 1:
    			setCommands(backCommand3,null);
    			activeCommand = backCommand3;
    			break;
    		case 2:
    			setCommands(okCommand,null);
    			activeCommand = okCommand;
    			break;
    		case 3:
    			setCommands(backCommand3,okCommand);
    			activeCommand = backCommand3;
    			break;
    		case 5:
    			setCommands(primaryCommand,secondaryCommand);
    			activeCommand = primaryCommand;
    			break;
    		case 6:
    			setCommands(backCommand3,dismissCommand);
    			activeCommand = backCommand3;
    			break;
    		case 7:
    			setCommands(singleCommand,null);
    			activeCommand = singleCommand;
    			break;
    		case 8:
    			setCommands(choiceCommand,dismissCommand);
    			activeCommand = choiceCommand;
    			break;
    		case 9:
    			setCommands(primaryCommand,secondaryCommand);
    			activeCommand = primaryCommand;
    			break;
    		default:
    			setCommands(deleteCommand,okCommand);
    			activeCommand = deleteCommand;
    			break;
    		}
    	  }
		}
    	else if(activePopup.kind != 4)
		{
      	setCommands(okCommand,null);
      	activeCommand = okCommand;
      }
      // The request is cleared only after the soft keys are bound.
      pendingRequest = 0;
      return;
      }
   pendingRequest = 0;
  	}
  }

// Shows the message details screen for the given item.
private void showMessageDetails(ChatItem chatItem)
{
  // The form is built only while busy is set; otherwise a notification is posted below.
  if(busy)
  {
    int c2 = 0;
    boolean containsNumber = true;
  	screenId = 17;
    clearItems();
  	this.contactList = new ScrollableMenu(UiUtils.getString(186), 17 ,null,null);
  	// Only entries of type 0 or 3 are considered.
  	for(;c2<contactList.getEntryCount();c2++)
  	{
  		if((contactList.getEntryType(c2)== 0||contactList.getEntryType(c2)== 3))
      {
  		// The entry titled with string 200 takes the item's value, labelled with the alias, or the
  		// nickname when there is none. For example, alias "A" and value "123" give "A (123)".
  		if(contactList.getEntryTitle(c2)!=null&& contactList.getEntryTitle(c2).equals(UiUtils.getString(200)))
  		{
        if(chatItem.pending == (byte)1&&chatItem.value!=null)
  	      {
  	      	contactList.setEntryText(c2,chatItem.value);
           if(chatItem.nickname!=null||chatItem.alias!= null)
  	       	contactList.setEntryLabel(c2,new StringBuffer().append(chatItem.alias!=null ?chatItem.alias:chatItem.nickname).append(" (").append(chatItem.value).append(")").toString());
  	      }
  	      else if(chatItem.pending == (byte)1)
  	      {
          // Without a value, text and label are set only when an alias exists.
          if(chatItem.alias!=null)
          {
  	      contactList.setEntryText(c2,chatItem.alias!=null?chatItem.alias:chatItem.nickname);
          contactList.setEntryLabel(c2,chatItem.alias!=null?chatItem.alias:chatItem.nickname);
          }
  	      }
	      else
  	      {
  	      	// A non-pending item clears containsNumber and keeps the selection on this entry
  	      	// instead of moving it further down.
  	      	containsNumber = false;
  	      	contactList.setSelectedIndex(c2);
          }
  		}
  		else if(contactList.getEntryTitle(c2)!=null&&contactList.getEntryTitle(c2).equals(UiUtils.getString(201)))
  		{
  	      // The entry titled with string 201 gets defaultText, labelled with a leading '+', so
  	      // "123" shows as "+123". The 200 entry must come first for containsNumber to reflect it.
  	      contactList.setEntryText(c2,defaultText);
  	      contactList.setEntryLabel(c2,new StringBuffer().append('+').append(defaultText).toString());
  	      // The search starts at the current entry and stops at the first entry of type 5, which
  	      // becomes selected.
  	      if(containsNumber)
  	      {
  	    	  // Move the selection to the next entry of type 5.
  	    	  for(;contactList.getEntryType(c2)!=5;c2++);
	        	  contactList.setSelectedIndex(c2);
  	      }
  	        // Entries after the 201 entry are left untouched.
  	        break;
  		}
  	  }
  	}
  	repaintWith(Integer.MAX_VALUE);
  	return;
  }
  // Not busy: dirty3 is set and a notification is posted instead of the form.
  dirty3 = true;
  addNotification(UiUtils.getString(7),23,UiUtils.getString(152),screenId,3,-1);    
  repaintWith(Integer.MAX_VALUE);

}
  
}
