/*
 * Builds the popup menus for the chat client's screens and persists small integer settings and
 * counters in record stores. Each builder creates a Menu with a numeric id and a localized title
 * from TextResources, appends items, and calls layout before returning it. Menu contents depend on
 * shared static flags and on instance lists and selections that other code sets beforehand.
 * Settings and counters are each stored as a decimal string in record 1 of a store opened through
 * CalraRel, and a missing record is created on first read. readSetting supplies the stored choice,
 * and readCounter decides whether each size in the resolution menu is shown as type 1 or 2.
 */
package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import unnamed.ChatItem;
import unnamed.Menu;
import unnamed.ScrollableMenu;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
	private static String[] menuLabels;
	private static String lastMessage;
	private static String firstField;
	private static boolean busy2;
	private static String lastStatus;
	public static String currentText;
	public static boolean expandEnabled;
	public static boolean hasFile;
	public static byte colorMode;
	public static Graphics drawContext;
	public static int clientVersion;
	public static ChatItem currentEntry;
	public static boolean hasPhotos;
	public static boolean hasNote;
	public static ChatItem activeForm;
	public static boolean editing;
	public static boolean hasLocation;
	public static String filterText;
	public static boolean dirty;
	public static String defaultHost;
	public static boolean hasGroups;
	public static boolean isOnlineMode;
	public static int tickCount;
	public static int currentMenuId;
	private Command backCommand4;
	private Vector contactItems;
	private boolean dirty2;
	private Command deleteCommand3;
	public Vector attachments;
	public ScrollableMenu contactList;
	public Vector buddyItems;
	public Vector groupItems;
	public Vector blockedUsers;
	public boolean isInverted;
	public int maxItems2;
	public int lastSelectedIndex;

	private static Menu buildMainMenu() {
		Menu mainMenu = new Menu(27, TextResources.get(188));
		// The lead-in item is added only when at least one of the four feature flags is set, and
		// its label depends on the second group of flags. For example, with only hasLocation true
		// and hasPhotos, hasNote, expandEnabled and editing all false, the menu holds string 294,
		// the item with value 85, and string 14.
		if (hasLocation || dirty || hasFile || hasGroups) {
			if (hasPhotos || hasNote || expandEnabled || editing) {
				mainMenu.addItem(-1, TextResources.get(295), (byte) 1, null, -1, false, null);
			} else {
				mainMenu.addItem(-1, TextResources.get(294), (byte) 1, null, -1, false, null);
			}
		}

		if (hasLocation) {
			mainMenu.addItem(-1, TextResources.get(206), (byte) 1, null, 85, true, null);
		}

		if (dirty) {
			mainMenu.addItem(-1, TextResources.get(344), (byte) 1, null, 86, true, null);
		}

		if (hasFile) {
			mainMenu.addItem(-1, TextResources.get(141), (byte) 1, null, 87, true, null);
		}

		if (hasGroups) {
			mainMenu.addItem(-1, TextResources.get(18), (byte) 1, null, 88, true, null);
		}

		// String 14 is appended unless all four flags are true, so a menu with every feature item
		// never ends with it.
		if (!hasLocation || !dirty || !hasFile || !hasGroups) {
			mainMenu.addItem(-1, TextResources.get(14), (byte) 1, null, -1, true, null);
		}

		mainMenu.layout();
		return mainMenu;
	}

	private static Menu buildSettingsMenu2() {
		String saveLabel = TextResources.get(40);
		String cancelLabel = TextResources.get(39);
		String exitLabel = TextResources.get(15);
		Menu settingsMenu = new Menu(62, TextResources.get(12));
		// Item type is 1 when Config.enabled is true and 2 otherwise, and the same rule is used by
		// most builders below.
		settingsMenu.addItem(-1, saveLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		settingsMenu.addItem(-1, cancelLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		settingsMenu.addItem(-1, exitLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		// Uses the same all-four-flags test as the main menu, so both menus gain or lose their
		// string 14 entry together.
		if (!hasLocation || !dirty || !hasFile || !hasGroups) {
			settingsMenu.addItem(-1, TextResources.get(14), (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		}

		settingsMenu.layout();
		return settingsMenu;
	}

	private static Menu buildAccountMenu() {
		String viewLabel = TextResources.get(195);
		String infoLabel = TextResources.get(194);
		String connectLabel;
		// Only the third item's label changes with isOnlineMode; the menu always has four items.
		if (isOnlineMode) {
			connectLabel = TextResources.get(192);
		} else {
			connectLabel = TextResources.get(31);
		}

		Menu accountMenu = new Menu(59, TextResources.get(203));
		accountMenu.addItem(-1, viewLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.addItem(-1, infoLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.addItem(-1, connectLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.addItem(-1, TextResources.get(146), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		accountMenu.layout();
		return accountMenu;
	}

	private Menu buildBuddyMenu() {
		String actionsLabel = TextResources.get(110);
		Menu buddyMenu = new Menu(39, actionsLabel);
		buddyMenu.addItem(-1, TextResources.get(225), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		// The eight-argument addItem overload passes an extra true for this item only.
		buddyMenu.addItem(-1, TextResources.get(79), (byte) (Config.enabled ? 1 : 2), null, -1, false, null, true);
		addStandardItems(buddyMenu);
		// addItems may return a different Menu from the one passed in, so layout is called on the
		// returned menu and that menu is returned.
		Menu menu = addItems(buddyMenu, buddyItems);
		menu.layout();
		return menu;
	}

	private Menu buildGroupMenu() {
		String actionsLabel = TextResources.get(220);
		Menu groupMenu = new Menu(62, actionsLabel);
		groupMenu.addItem(-1, TextResources.get(332), (byte) (Config.enabled ? 1 : 2), null, -1, false, null, true);
		addStandardItems(groupMenu);
		Menu menu = addItems(groupMenu, groupItems);
		menu.layout();
		return menu;
	}

	private Menu buildChatMenu() {
		String actionsLabel = TextResources.get(323);
		// activeForm must be set before this is called; field 1 supplies the title, and string 190
		// is used when that field is null.
		String contactLabel = activeForm.getField((short) 1) != null ? activeForm.getField((short) 1) : TextResources.get(190);
		Menu chatMenu = new Menu(51, contactLabel);
		chatMenu.addItem(-1, actionsLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null, true);
		addStandardItems(chatMenu);
		// The attachments vector supplies the extra items for this menu, where the buddy and group
		// menus use buddyItems and groupItems.
		Menu menu = addItems(chatMenu, attachments);
		menu.layout();
		return menu;
	}

	private static Menu buildProfileMenu() {
		String soundsLabel = TextResources.get(287);
		Menu profileMenu = new Menu(62, TextResources.get(190));
		profileMenu.addItem(-1, soundsLabel, (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		profileMenu.addItem(-1, TextResources.get(55), (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		profileMenu.addItem(-1, TextResources.get(210), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		profileMenu.addItem(-1, TextResources.get(209), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		profileMenu.addItem(-1, TextResources.get(54), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		profileMenu.addItem(-1, TextResources.get(92), (byte) (Config.enabled ? 1 : 2), null, -1, true, null);
		profileMenu.layout();
		return profileMenu;
	}

	private static Menu buildOptionsMenu2() {
		String sparkLabel = TextResources.get(239);
		Menu optionsMenu = new Menu(62, TextResources.get(235));
		optionsMenu.addItem(-1, sparkLabel, (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		optionsMenu.addItem(-1, TextResources.get(211), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		optionsMenu.addItem(-1, TextResources.get(43), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		optionsMenu.addItem(-1, TextResources.get(237), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		optionsMenu.addItem(-1, TextResources.get(187), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		optionsMenu.layout();
		return optionsMenu;
	}

	private static Menu buildMediaMenu() {
		Menu mediaMenu = new Menu(62, TextResources.get(92));
		mediaMenu.addItem(-1, TextResources.get(69), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		mediaMenu.addItem(-1, TextResources.get(5), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		mediaMenu.addItem(-1, TextResources.get(36), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		mediaMenu.addItem(-1, TextResources.get(313), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		mediaMenu.layout();
		return mediaMenu;
	}

	private static Menu buildHelpMenu() {
		Menu helpMenu = new Menu(61, TextResources.get(44));
		helpMenu.addItem(-1, TextResources.get(41), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		helpMenu.addItem(-1, TextResources.get(299), (byte) (Config.enabled ? 1 : 2), null, -1, false, null);
		helpMenu.layout();
		return helpMenu;
	}

	private Menu buildRosterMenu(boolean includeFirstItem) {
		Menu rosterMenu = new Menu(46, TextResources.get(191));
		// When includeFirstItem is false the menu starts directly with string 288; the
		// blocked-user list is appended after the fixed items in either case.
		if (includeFirstItem) {
			rosterMenu.addItem(-1, TextResources.get(73), (byte) 1, null, -1, false, null, true);
		}

		rosterMenu.addItem(-1, TextResources.get(288), (byte) 1, null, -1, false, null);
		rosterMenu.addItem(-1, TextResources.get(76), (byte) 1, null, -1, false, null);
		Menu menu = addItems(rosterMenu, blockedUsers);
		menu.layout();
		return menu;
	}

	private Menu buildStatusMenu2() {
		Menu statusMenu = new Menu(43, TextResources.get(70));
		statusMenu.addItem(-1, TextResources.get(118), (byte) 1, null, -1, false, null);
		statusMenu.addItem(-1, TextResources.get(119), (byte) 1, null, -1, false, null);
		// contactList must exist and have a selection, because the title of the selected entry
		// decides whether string 279 is added. It is added only when that title exactly equals
		// string 200.
		if (contactList.getEntryTitle(contactList.getSelectedIndex()).equals(TextResources.get(200))) {
			statusMenu.addItem(-1, TextResources.get(279), (byte) 1, null, -1, false, null);
		}

		statusMenu.addItem(-1, TextResources.get(243), (byte) 1, null, -1, false, null);
		statusMenu.layout();
		return statusMenu;
	}

	private static Menu buildSystemMenu(int menuId) {
		// The 55 is overwritten a few lines later, so callers always see currentMenuId equal to
		// menuId after this returns.
		currentMenuId = 55;
		Menu systemMenu;
		if (menuId == 26) {
			systemMenu = new Menu(28, TextResources.get(326));
		} else {
			systemMenu = new Menu(28, TextResources.get(292));
		}

		currentMenuId = menuId;

		String recordLabel = TextResources.get(130);
		// The first two item types follow TextResources.isRecordEnabled and isLocationEnabled
		// instead of Config.enabled.
		int recordType = TextResources.isRecordEnabled() ? 1 : 2;
		String locationLabel = TextResources.get(129);
		int locationType = TextResources.isLocationEnabled() ? 1 : 2;
		String extraLabel;
		systemMenu.addItem(-1, recordLabel, (byte) recordType, null, -1, false, null);
		systemMenu.addItem(-1, locationLabel, (byte) locationType, null, -1, false, null);
		// Id 26 gets string 326 as its title and only two items, while every other id gets string
		// 292 and a third item.
		if (menuId != 26) {
			extraLabel = TextResources.get(131);
			systemMenu.addItem(-1, extraLabel, (byte) 1, null, -1, false, null);
		}

		systemMenu.layout();
		return systemMenu;
	}

	private Menu buildFilterMenu() {
		Menu result = new Menu(9, TextResources.get(234));
		// Each item's value (1, 4, 3, 99) is compared with lastSelectedIndex to place the "*"
		// mark. If lastSelectedIndex holds none of these values, no item is marked.
		result.addItem(8, TextResources.get(224), (byte) 1, lastSelectedIndex == 1 ? "*" : null, 1, false, null);
		result.addItem(9, TextResources.get(28), (byte) 1, lastSelectedIndex == 4 ? "*" : null, 4, false, null);
		result.addItem(10, TextResources.get(35), (byte) 1, lastSelectedIndex == 3 ? "*" : null, 3, false, null);
		result.addItem(11, TextResources.get(26), (byte) 1, lastSelectedIndex == 99 ? "*" : null, 99, false, null);
		result.layout();
		return result;
	}

	private Menu buildNetworkMenu() {
		Menu networkMenu = new Menu(62, TextResources.get(151));
		// The right-hand text is string 147 when isInverted is true and string 293 when it is
		// false. The next item reverses that pairing, showing 293 only when maxItems2 equals 1.
		networkMenu.addItem(-1, TextResources.get(240), (byte) 1, isInverted ? TextResources.get(147) : TextResources.get(293), -1, false, null);
		networkMenu.addItem(-1, TextResources.get(112), (byte) 1, maxItems2 == 1 ? TextResources.get(293) : TextResources.get(147), -1, false, null);
		networkMenu.layout();
		return networkMenu;
	}

	// Marks the stored choice with "*"; sizes whose counter is zero are shown with item type 2.
	private static Menu buildResolutionMenu() {
		// Setting 8 defaults to 0 on first read, so on a fresh store the first entry carries the
		// mark.
		int i = readSetting(8);
		Menu sizeMenu = new Menu(36, TextResources.get(50));
		String label = TextResources.get(49);
		String mark = i == 0 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) 1, mark, 0, false, null);
		// readCounter creates a missing counter with value 0, so on a fresh store every size entry
		// gets type 2. For example, if readSetting(8) returns 3 and readCounter(3) returns 0,
		// "288x352" is marked "*" but shown as type 2.
		int type = readCounter(1) != 0 ? 1 : 2;
		label = "120x160";
		mark = i == 1 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 1, false, null);
		type = readCounter(2) != 0 ? 1 : 2;
		label = "240x320";
		mark = i == 2 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 2, false, null);
		type = readCounter(3) != 0 ? 1 : 2;
		label = "288x352";
		mark = i == 3 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 3, false, null);
		type = readCounter(4) != 0 ? 1 : 2;
		label = "480x640";
		mark = i == 4 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 4, false, null);
		type = readCounter(5) != 0 ? 1 : 2;
		label = "160x120";
		mark = i == 5 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 5, false, null);
		type = readCounter(6) != 0 ? 1 : 2;
		label = "320x240";
		mark = i == 6 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 6, false, null);
		type = readCounter(7) != 0 ? 1 : 2;
		label = "352x288";
		mark = i == 7 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 7, false, null);
		type = readCounter(8) != 0 ? 1 : 2;
		label = "640x480";
		mark = i == 8 ? "*" : null;
		sizeMenu.addItem(-1, label, (byte) type, mark, 8, false, null);
		sizeMenu.layout();
		return sizeMenu;
	}

	// Each setting lives in its own record store; a missing record is created with the setting's default.
	public static int readSetting(int settingId) {
		// The starting value 1 is also the result for settings 2, 11, 19 and 20 when their record
		// is missing, and for any failure before a default is chosen.
		int result = 1;
		RecordStore rs = null;

		try {
			// Store names follow the setting id except for 17, 18, 19 and 20, which map to stores
			// "43", "14", "44" and "6". Any change here must keep matching whatever else writes
			// these stores.
			switch (settingId) {
			case 2:
				rs = CalraRel.openRecordStore("2", true, "com.quavovia.Roshan.g");
				break;
			case 3:
				rs = CalraRel.openRecordStore("3", true, "com.quavovia.Roshan.g");
				break;
			case 4:
				rs = CalraRel.openRecordStore("4", true, "com.quavovia.Roshan.g");
				break;
			case 5:
				rs = CalraRel.openRecordStore("5", true, "com.quavovia.Roshan.g");
				break;
			case 7:
				rs = CalraRel.openRecordStore("7", true, "com.quavovia.Roshan.g");
				break;
			case 8:
				rs = CalraRel.openRecordStore("8", true, "com.quavovia.Roshan.g");
				break;
			case 9:
				rs = CalraRel.openRecordStore("9", true, "com.quavovia.Roshan.g");
				break;
			case 10:
				rs = CalraRel.openRecordStore("10", true, "com.quavovia.Roshan.g");
				break;
			case 11:
				rs = CalraRel.openRecordStore("11", true, "com.quavovia.Roshan.g");
				break;
			case 12:
				rs = CalraRel.openRecordStore("12", true, "com.quavovia.Roshan.g");
				break;
			case 15:
				rs = CalraRel.openRecordStore("15", true, "com.quavovia.Roshan.g");
				break;
			case 17:
				rs = CalraRel.openRecordStore("43", true, "com.quavovia.Roshan.g");
				break;
			case 18:
				rs = CalraRel.openRecordStore("14", true, "com.quavovia.Roshan.g");
				break;
			case 19:
				rs = CalraRel.openRecordStore("44", true, "com.quavovia.Roshan.g");
				break;
			case 20:
				rs = CalraRel.openRecordStore("6", true, "com.quavovia.Roshan.g");
				break;
			// Ids without a case leave rs null, so the getNumRecords call throws, the catch takes
			// over, and the method returns 1.
			default:
				rs = null;
			}

			// Defaults when the record is missing are 0 for settings 3, 4, 7, 8, 9, 17 and 18; 12
			// for setting 12; 2 for setting 15; and 1 otherwise. Setting 5 instead depends on the
			// static dirty flag, giving 1 if it is true and 0 if it is false.
			if (rs.getNumRecords() == 0) {
				if (settingId != 5) {
					if (settingId != 7 && settingId != 8 && settingId != 9 && settingId != 3 && settingId != 4 && settingId != 17
							&& settingId != 18) {
						if (settingId == 10) {
							// Setting 10 returns -1 without writing a record, so each read keeps
							// returning -1 until a record is stored. The finally block still
							// closes the store on this early return.
							return -1;
						}

						if (settingId != 12) {
							if (settingId == 15) {
								result = 2;
							}
						} else {
							result = 12;
						}
					} else {
						result = 0;
					}
				} else if (dirty) {
					result = 1;
				} else {
					result = 0;
				}

				// The default is written back as a decimal string so the next read takes the parse
				// branch and gets the same value.
				String valueString = result + "";
				byte[] valueData = valueString.getBytes();
				rs.addRecord(valueData, 0, valueData.length);
			} else {
				// Only record 1 is read. A non-numeric record makes parseInt throw before result
				// is reassigned, so the method returns 1.
				String record = new String(rs.getRecord(1));
				result = Integer.parseInt(record);
			}
		} catch (Exception ex) {
			// on failure the default computed so far is returned
		} finally {
			// Runs on every path, including the early return and exceptions, so each call opens
			// and closes its store exactly once.
			closeStore(rs);
		}

		return result;
	}

	private static int readCounter(int counter) {
		// Counters 1 to 8 map to stores "17" through "24". The resolution menu passes size values
		// 1 to 8 directly as counter numbers.
		int cntr = 0;
		RecordStore rs = null;

		try {
			switch (counter) {
			case 1:
				rs = CalraRel.openRecordStore("17", true, "com.quavovia.Roshan.g");
				break;
			case 2:
				rs = CalraRel.openRecordStore("18", true, "com.quavovia.Roshan.g");
				break;
			case 3:
				rs = CalraRel.openRecordStore("19", true, "com.quavovia.Roshan.g");
				break;
			case 4:
				rs = CalraRel.openRecordStore("20", true, "com.quavovia.Roshan.g");
				break;
			case 5:
				rs = CalraRel.openRecordStore("21", true, "com.quavovia.Roshan.g");
				break;
			case 6:
				rs = CalraRel.openRecordStore("22", true, "com.quavovia.Roshan.g");
				break;
			case 7:
				rs = CalraRel.openRecordStore("23", true, "com.quavovia.Roshan.g");
				break;
			case 8:
				rs = CalraRel.openRecordStore("24", true, "com.quavovia.Roshan.g");
				break;
			default:
				rs = null;
			}

			// A missing counter is stored as "0" and 0 is returned.
			if (rs.getNumRecords() == 0) {
				String cntrString = cntr + "";
				byte[] cntrData = cntrString.getBytes();
				rs.addRecord(cntrData, 0, cntrData.length);
			} else {
				String record = new String(rs.getRecord(1));
				cntr = Integer.parseInt(record);
			}
		} catch (Exception ex) {
			// Any failure, including an unknown counter number that leaves rs null, yields 0. The
			// resolution menu then shows that size as type 2.
			return 0;
		} finally {
			closeStore(rs);
		}

		return cntr;
	}

	private static void writeCounter(int counter, int val) {
		RecordStore rs = null;

		try {
			// Uses the same store names as readCounter, so a value written here for counter n is
			// the value readCounter(n) returns.
			switch (counter) {
			case 1:
				rs = CalraRel.openRecordStore("17", true, "com.quavovia.Roshan.g");
				break;
			case 2:
				rs = CalraRel.openRecordStore("18", true, "com.quavovia.Roshan.g");
				break;
			case 3:
				rs = CalraRel.openRecordStore("19", true, "com.quavovia.Roshan.g");
				break;
			case 4:
				rs = CalraRel.openRecordStore("20", true, "com.quavovia.Roshan.g");
				break;
			case 5:
				rs = CalraRel.openRecordStore("21", true, "com.quavovia.Roshan.g");
				break;
			case 6:
				rs = CalraRel.openRecordStore("22", true, "com.quavovia.Roshan.g");
				break;
			case 7:
				rs = CalraRel.openRecordStore("23", true, "com.quavovia.Roshan.g");
				break;
			case 8:
				rs = CalraRel.openRecordStore("24", true, "com.quavovia.Roshan.g");
				break;
			default:
				rs = null;
			}

			String valString = val + "";
			byte[] valData = valString.getBytes();
			// Record 1 is overwritten when it exists, so the store never holds more than the one
			// record that readCounter reads.
			if (rs.getNumRecords() != 0) {
				rs.setRecord(1, valData, 0, valData.length);
			} else {
				rs.addRecord(valData, 0, valData.length);
			}
		} catch (Exception ex) {
			// Failures are discarded without notice, so the caller cannot tell whether the value
			// was stored.
			return;
		} finally {
			closeStore(rs);
		}
	}

}
