/*
 * A background thread that sends every request to a chat gateway one at a time and applies the
 * server's replies to the shared user-interface state. UI code builds a Packet through one of the
 * send helpers, and each helper appends it to requestQueue. run() takes the packets in order,
 * stamps each with a rolling version number and makes sure a socket or HTTP connection exists
 * through ensureConnected. It then exchanges the packet and passes the reply packets to
 * processResponses, which switches on each reply id to update static AppCanvas fields, the roster,
 * the tabs and the current screen. For the generic replies 0 and 1 it also switches on the id of
 * the request in flight. A socket reply that arrives later is matched by version, and the handler
 * sets notified and calls notify so that run() stops waiting on this object's monitor.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Line;
import unnamed.MenuList;
import unnamed.MenuItem;
import unnamed.MessageList;
import unnamed.Packet;
import unnamed.TabManager;
import unnamed.Record;
import unnamed.Tab;
import unnamed.ImageGrid;
import unnamed.Token;
import unnamed.PageView;
import unnamed.RoomList;
import unnamed.ProtocolMessage;
import unnamed.TypedValue;
import unnamed.FormEntry;
import unnamed.RosterList;
import unnamed.ItemListScreen;

public class GatewayClient extends Thread {
	/**
	 * FIFO of outgoing Packets, guarded by its own monitor. enqueue notifies this monitor, which
	 * ends both run()'s one-second idle wait and its reconnect-delay wait early.
	 */
	private Vector requestQueue;
	private TabManager tabs;
	private AppCanvas context;
	private Main midlet;
	private RosterList roster;
	/**
	 * The request now being exchanged. processResponses reads it to interpret the generic replies
	 * 0 and 1 and to match versions. It is null during an HTTP idle poll.
	 */
	public Packet currentPacket;
	/**
	 * Cleared just before each exchange and set by any handler that finishes the current request.
	 * After its socket wait, run() treats a false value as a timeout.
	 */
	private boolean notified;
	/**
	 * Set once the contact sync has finished (the 419 acknowledgement or the 403 reply) and
	 * cleared on logout or errors. While it is true and the queue is empty, run() polls every 5 s
	 * over HTTP or every 60 s over the socket.
	 */
	public boolean pollWhenIdle;
	/**
	 * Set by the 203 login reply and cleared by logout, disconnect and errors. In socket mode
	 * run() uses it to choose between reporting a failed exchange as a 301 disconnect and retrying
	 * on another port.
	 */
	public static boolean loggedIn;
	/**
	 * Created on demand in ensureConnected. Every error path closes it and sets it to null, so the
	 * next request builds a fresh one.
	 */
	public ChoiceField connection;
	/**
	 * These stores and streams are static and are reused by each call of loadCredentials and
	 * saveCredentials. They hold nothing between calls.
	 */
	private static RecordStore readStore;
	private static RecordStore writeStore;
	private static boolean readOk;
	private static DataInputStream reader;
	private static ByteArrayOutputStream buffer;
	private static DataOutputStream writer;
	/**
	 * Rebuilt from scratch for every 402 contact reply before it is inserted into the roster.
	 */
	private static ProtocolMessage buddyRecord;
	/**
	 * Keeps the selected contact while the 411 acknowledgement removes it and reinserts it under
	 * its new group.
	 */
	private static ProtocolMessage movedContact;
	/**
	 * Port-fallback stage. At 1, ensureConnected uses the configured port. At 2, it uses the other
	 * of the two ports. Any other value, such as the 3 that run() sets after a second timeout,
	 * switches to HTTP mode and resets the stage to 1.
	 */
	public static int connectAttempt;
	/**
	 * The 420 reply received while a full list download (request 400) is in flight. The 403
	 * handler persists it after every roster item has been saved.
	 */
	public static Packet pendingSyncState;
	public static String gatewayUrl;
	/**
	 * Socket endpoint. Replies 3 and 201 save it to settings 1 and 2, and ensureConnected reloads
	 * it from those settings on the first attempt.
	 */
	public static String gatewayHost;
	public static String gatewayPort;

	static {
		// Assigning credentials here is legal even though the field is declared at the end of the
		// class. That declaration has no initializer, so this two-slot array is the one that
		// stays.
		credentials = new String[2];
		readStore = null;
		writeStore = null;
		readOk = true;
		reader = null;
		buffer = null;
		writer = null;
		buddyRecord = null;
		movedContact = null;
		connectAttempt = 1;
		pendingSyncState = null;
		gatewayUrl = "http://gateway.chatservice.example/";
		gatewayHost = "gateway.chatservice.example";
		gatewayPort = "25";
	}

	/**
	 * Only stores the shared UI objects. Nothing is sent until start() runs the thread and a send
	 * helper enqueues a request.
	 */
	public GatewayClient(AppCanvas context, Main midlet, RosterList roster, TabManager tabs) {
		this.requestQueue = new Vector();
		this.currentPacket = null;
		this.notified = false;
		this.pollWhenIdle = false;
		this.context = context;
		this.midlet = midlet;
		this.tabs = tabs;
		this.roster = roster;
	}

	/**
	 * Returns false only in socket mode, when no connection could be made and no HTTP fallback was
	 * taken. That happens when screen 13 fails, or when the retry fails on a screen other than 49
	 * or 54. In HTTP mode it always returns true, and it rebuilds gatewayUrl from setting 1 on
	 * each call except on screen 13.
	 */
	private boolean ensureConnected() {
		if (this.connection == null) {
			this.connection = new ChoiceField(this);
		}

		if (Main.connectionMode == Main.httpMode && AppCanvas.getStringSetting(1) != null && AppCanvas.screen != 13) {
			String endPoint = AppCanvas.getStringSetting(1);
			gatewayUrl = (endPoint.startsWith("http://") ? endPoint : new StringBuffer().append("http://").append(endPoint).toString()) + (endPoint.endsWith("/") ? "" : "/");
		}

		// A socket that is already connected is reused as it is, so the port logic below runs only
		// when there is no live connection.
		if (Main.connectionMode == Main.socketMode && !this.connection.isConnected()) {
			// Screen 13 connects to gatewayHost and gatewayPort as they stand, with no port swap
			// or HTTP fallback. A failure returns false, and run() then throws with string
			// resource 266.
			if (AppCanvas.screen == 13) {
				try {
					this.connection.connect(gatewayHost, gatewayPort);
				} catch (Exception ex) {
					this.connection.close();
					this.connection = null;
					return false;
				}
			} else if (connectAttempt == 1) {
				if (AppCanvas.getStringSetting(1) == null) {
					gatewayHost = "gateway.chatservice.example";
					gatewayPort = "25";
				} else {
					gatewayHost = AppCanvas.getStringSetting(1);
					gatewayPort = AppCanvas.getStringSetting(2);
				}

				try {
					this.connection.connect(gatewayHost, gatewayPort);
				} catch (Exception ex) {
					this.connection.close();
					this.connection = null;
					// A new ChoiceField replaces the failed one so that the retry below starts
					// from a fresh connection object.
					this.connection = new ChoiceField(this);
					if (connectAttempt == 1) {
						// retry once on the alternative port before falling back to HTTP
						connectAttempt = 2;
						// The port toggles between the two known values. If "9119" failed, "25" is
						// tried next. Any other port, including "25" or a custom one, is followed
						// by "9119".
						if (gatewayPort.compareTo("9119") == 0) {
							gatewayPort = "25";
						} else {
							gatewayPort = "9119";
						}

						try {
							this.connection.connect(gatewayHost, gatewayPort);
						} catch (Exception retryEx) {
							this.connection.close();
							this.connection = null;
							// Only screens 49 and 54 fall back to HTTP after both ports fail. The
							// method then still returns true, and the next exchange uses HTTP.
							if (AppCanvas.screen != 49 && AppCanvas.screen != 54) {
								return false;
							}

							// The mode change is stored on Main, so every later call skips the
							// socket branch until an error restores connectionMode from setting
							// 10.
							Main.connectionMode = Main.httpMode;
							this.connection = new ChoiceField(this);
						}
					} else if (connectAttempt == 2) {
						connectAttempt = 1;
						this.connection.close();
						this.connection = null;
						Main.connectionMode = Main.httpMode;
						this.connection = new ChoiceField(this);
					}
				}
			} else if (connectAttempt == 2) {
				if (AppCanvas.getStringSetting(2) != null && AppCanvas.getStringSetting(2).compareTo("9119") == 0) {
					gatewayPort = "25";
				} else {
					gatewayPort = "9119";
				}

				try {
					this.connection.connect(gatewayHost, gatewayPort);
				} catch (Exception ex) {
					this.connection.close();
					this.connection = null;
					this.connection = new ChoiceField(this);
					// This branch was entered with connectAttempt at 2, so a failure here goes to
					// the stage-2 handling. That handling resets the stage to 1 and switches to
					// HTTP.
					if (connectAttempt == 1) {
						connectAttempt = 2;
						if (gatewayPort.compareTo("9119") == 0) {
							gatewayPort = "25";
						} else {
							gatewayPort = "9119";
						}

						try {
							this.connection.connect(gatewayHost, gatewayPort);
						} catch (Exception retryEx) {
							this.connection.close();
							this.connection = null;
							if (AppCanvas.screen != 49 && AppCanvas.screen != 54) {
								return false;
							}

							Main.connectionMode = Main.httpMode;
							this.connection = new ChoiceField(this);
						}
					} else if (connectAttempt == 2) {
						connectAttempt = 1;
						this.connection.close();
						this.connection = null;
						Main.connectionMode = Main.httpMode;
						this.connection = new ChoiceField(this);
					}
				}
			} else {
				connectAttempt = 1;
				Main.connectionMode = Main.httpMode;
				this.connection = new ChoiceField(this);
			}
		}

		// True also after an HTTP fallback, even though the new ChoiceField has not connected. The
		// exchange in run() then uses HTTP.
		return true;
	}

	/**
	 * Any thread may call this. The notify wakes run() at once instead of leaving it until its
	 * one-second timeout.
	 */
	public void enqueue(Packet request) {
		synchronized (this.requestQueue) {
			this.requestQueue.addElement(request);
			this.requestQueue.notify();
		}
	}

	/**
	 * Returns true only if record 1 of store "29" holds two UTF strings. It starts from a new
	 * array, so after any failure both entries stay null. sendLogin, resetSession and the 103
	 * acknowledgement call it to refresh the in-memory copy after a save.
	 */
	public static boolean loadCredentials() {
		readStore = null;
		readOk = true;
		credentials = new String[2];
		reader = null;

		try {
			// Opening with createIfNecessary false throws when no credentials were ever saved.
			// That goes to the catch and leaves readOk false.
			readStore = RecordStore.openRecordStore("29", false);
			reader = new DataInputStream(new ByteArrayInputStream(
					readStore.getRecord(1)));
			credentials[0] = reader.readUTF();
			credentials[1] = reader.readUTF();
			reader.close();
		} catch (Exception ex) {
			readOk = false;
		} finally {
			// Runs on success and on failure alike, so the store is closed even when the read
			// threw part way through.
			AppCanvas.closeStore(readStore);
		}

		// readUTF never yields null, so a null entry here means an exception stopped the reads
		// before both values were set.
		if (credentials[0] == null || credentials[1] == null) {
			readOk = false;
		}

		return readOk;
	}

	/**
	 * Replaces the stored user name and password. The store is deleted and recreated, so the
	 * single record added gets id 1, the id loadCredentials reads. Any error is swallowed, and the
	 * caller learns nothing of it.
	 */
	public static void saveCredentials(String user, String password) {
		writeStore = null;

		try {
			// Deleting fails when the store does not exist yet, as on the first save. That failure
			// is ignored.
			RecordStore.deleteRecordStore("29");
		} catch (Exception ignored) {
		}

		try {
			writeStore = RecordStore.openRecordStore("29", true);
			buffer = new ByteArrayOutputStream();
			writer = new DataOutputStream(buffer);
			writer.writeUTF(user);
			writer.writeUTF(password);
			writer.close();
			writeStore.addRecord(buffer.toByteArray(), 0, buffer.size());
			buffer.close();
		} catch (Exception ex) {
			return;
		} finally {
			AppCanvas.closeStore(writeStore);
		}

	}

	/**
	 * Generic helper: the caller picks the packet id, and the text always goes in field 1.
	 */
	public void sendWithText(short type, String text) {
		Packet packet = new Packet(type);
		packet.addField(new TypedValue((short) 1, text));
		this.enqueue(packet);
	}

	/**
	 * Field 2 is left out when text2 is null, so the server sees it as absent rather than empty.
	 */
	public void sendWithTwoTexts(short type, String text1, String text2) {
		Packet packet = new Packet(type);
		packet.addField(new TypedValue((short) 1, text1));
		if (text2 != null) {
			packet.addField(new TypedValue((short) 2, text2));
		}

		this.enqueue(packet);
	}

	/**
	 * Always request 504. An index of -1 leaves out field 4. The 504 acknowledgement reads the
	 * flag back from field 5: with flag 0 and no URL in the reply, it either requests service URL
	 * 1 or opens the cached one.
	 */
	public void sendWithBytes(short kind, byte[] data, short index, byte flag) {
		Packet packet = new Packet((short) 504);
		packet.addField(new TypedValue((short) 1, kind));
		packet.addField(new TypedValue((short) 2, data));
		if (index != -1) {
			packet.addField(new TypedValue((short) 4, index));
		}

		packet.addField(new TypedValue((short) 5, flag));
		this.enqueue(packet);
	}

	/**
	 * Request 910 asks for a service URL. The type in field 1 chooses which AppCanvas.serviceUrlN
	 * the 910 acknowledgement fills before it opens the URL.
	 */
	public void sendTypedText(byte type, String text) {
		Packet packet = new Packet((short) 910);
		packet.addField(new TypedValue((short) 1, type));
		if (text != null) {
			packet.addField(new TypedValue((short) 2, text));
		}

		this.enqueue(packet);
	}

	/**
	 * primary decides whether the text goes in field 2 or field 3. For types 1 and 2, the 910
	 * acknowledgement appends field 3 to the URL it receives.
	 */
	public void sendTypedTextFlag(byte type, String text, boolean primary) {
		Packet packet = new Packet((short) 910);
		packet.addField(new TypedValue((short) 1, type));
		if (text != null) {
			if (primary) {
				packet.addField(new TypedValue((short) 2, text));
			} else {
				packet.addField(new TypedValue((short) 3, text));
			}
		}

		this.enqueue(packet);
	}

	/**
	 * Request 101 reports the full screen width and height. The login packet sends a reduced
	 * drawing area instead.
	 */
	public void sendHandshake() {
		Packet packet = new Packet((short) 101);
		packet.addField(new TypedValue((short) 1, AppCanvas.screenWidth));
		packet.addField(new TypedValue((short) 2, AppCanvas.screenHeight));
		this.enqueue(packet);
	}

	/**
	 * Request 999 carries the bytes cached under name, the caller's tag and the name itself. Field
	 * 3 is 0 when showResult is true. The 999 acknowledgement then passes the result to
	 * onLookupResult, and otherwise only writes it to the cache under that name. run() sends this
	 * id with exchangeBinary and does not count it as activity for the idle-poll timer.
	 */
	public void sendLookup(String name, int tag, boolean showResult) {
		Packet packet = new Packet((short) 999);
		byte[] cached = AppCanvas.readCache(name);
		packet.addField(new TypedValue((short) 1, cached));
		packet.addField(new TypedValue((short) 2, tag));
		packet.addField(new TypedValue((short) 3, showResult ? 0 : 1));
		packet.addField(new TypedValue((short) 4, name));
		this.enqueue(packet);
	}

	public void sendPasswordReminder(String userNameOrPhone) {
		Packet packet = new Packet((short) 904);
		packet.addField(new TypedValue((short) 2, userNameOrPhone));
		this.enqueue(packet);
	}

	/**
	 * The byte in field 2 is 2 to block and 1 to unblock.
	 */
	public void sendBlock(String userName, boolean block) {
		Packet packet = new Packet((short) 417);
		packet.addField(new TypedValue((short) 1, userName));
		packet.addField(new TypedValue((short) 2, (byte) (block ? 2 : 1)));
		this.enqueue(packet);
	}

	/**
	 * The two texts are swapped on the wire: text2 goes in field 1 and text1 in field 2.
	 */
	public void sendReversedText(short type, String text1, String text2) {
		Packet packet = new Packet(type);
		packet.addField(new TypedValue((short) 1, text2));
		packet.addField(new TypedValue((short) 2, text1));
		this.enqueue(packet);
	}

	/**
	 * A non-null chatId sends 752 with the chat id. Otherwise it sends 751 with the name, and only
	 * a 751 request makes the 750 handler treat the reply as its own answer.
	 */
	public void sendGroupChatInvite(String name, String message, String chatId) {
		Packet packet = null;
		if (chatId != null) {
			packet = new Packet((short) 752);
			packet.addField(new TypedValue((short) 1, chatId));
		} else {
			packet = new Packet((short) 751);
			packet.addField(new TypedValue((short) 1, name));
		}

		packet.addField(new TypedValue((short) 2, message));
		this.enqueue(packet);
	}

	/**
	 * Builds and enqueues login request 200. If a different user was saved before, the stored
	 * roster is deleted first so one account's contacts never load for another. The new
	 * credentials are then saved and read back into the static array.
	 */
	public void sendLogin(String user, String password) {
		// credentials[0] is null when nothing was saved before, so a first login keeps whatever
		// roster stores exist.
		if (credentials[0] != null && !credentials[0].equals(user)) {
			RosterList.deleteStores();
		}
		saveCredentials(user, password);
		loadCredentials();

		// With no stored theme, the theme is loaded and every color and image cache is rebuilt, in
		// the same order the 920 command and the 1000 reply use.
		if (!AppCanvas.hasTheme()) {
			AppCanvas.theme = AppCanvas.loadTheme(true);
			UiDrawing.clearImageCache();
			this.roster.loadColors();
			this.tabs.loadColors();
			AppCanvas.colorCache.clear();
		}

		Packet packet = new Packet((short) 200);
		packet.addField(new TypedValue((short) 1, (short) 1));
		packet.addField(new TypedValue((short) 2, (byte) 2));
		
		// "major.minor" is sent as major * 100 + minor
		int majorVersion = Integer.parseInt(Main.version.substring(0, Main.version.indexOf(".")));
		// Main.version must contain a '.' with digits on both sides. For example, "3.7" gives 3 *
		// 100 + 7 = 307 and "2.15" gives 215. The result is narrowed to a short.
		int minorVersion = Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
		int encodedVersion = majorVersion * 100 + minorVersion;
		packet.addField(new TypedValue((short) 3, (short) encodedVersion));

		packet.addField(new TypedValue((short) 5, user));
		// Client identifier. For example, version "3.7" is sent as "J2MEv3.7.188".
		packet.addField(new TypedValue((short) 7, new StringBuffer().append("J2MEv").append(Main.version).append(".188").toString()));
		// The platform name is worked out once and cached in AppCanvas.platform. If the platform
		// property is missing or is just "j2me" in any case, the device.name property is used when
		// it exists.
		if (AppCanvas.platform == null) {
			String deviceName = null;

			try {
				AppCanvas.platform = System.getProperty("microedition.platform");
			} catch (Exception ignored) {
			}

			if (AppCanvas.platform == null || AppCanvas.platform.toLowerCase().equals("j2me")) {
				try {
					deviceName = System.getProperty("device.name");
				} catch (Exception ignored) {
				}

				if (deviceName != null) {
					AppCanvas.platform = deviceName;
				}
			}

			// deviceFamily is set to 1 only when the platform string contains this substring, and
			// only on the login that first fills AppCanvas.platform.
			if (AppCanvas.platform != null && AppCanvas.platform.indexOf("Sony") != -1) {
				AppCanvas.deviceFamily = 1;
			}
		}

		// "Unknown" is sent when neither system property produced a name.
		packet.addField(new TypedValue((short) 8, AppCanvas.platform != null ? AppCanvas.platform : "Unknown"));
		// Field 9 is 99 when setting 13 equals 1, and 1 for any other value of that setting.
		if (AppCanvas.getIntSetting(13) == 1) {
			packet.addField(new TypedValue((short) 9, (byte) 99));
		} else {
			packet.addField(new TypedValue((short) 9, (byte) 1));
		}

		packet.addField(new TypedValue((short) 11, AppCanvas.capabilities));
		// The usable drawing area is sent: the width less 6 and the height less the header height.
		packet.addField(new TypedValue((short) 12, AppCanvas.screenWidth - 6));
		packet.addField(new TypedValue((short) 13, AppCanvas.screenHeight - AppCanvas.headerHeight));
		packet.addField(new TypedValue((short) 15, AppCanvas.language));
		packet.addField(new TypedValue((short) 16, AppCanvas.theme.getIntField(
				(short) 1).intValue()));
		// The CellID field is added only when the device defines that property, so the server must
		// accept a login without field 17.
		if (System.getProperty("CellID") != null) {
			packet.addField(new TypedValue((short) 17, System
					.getProperty("CellID")));
		}

		this.enqueue(packet);
	}

	/**
	 * Type 0 sends a bare 805 with target and message. Any other type sends 800, which also
	 * carries mode and type as bytes. The 800 acknowledgement reads the mode back to decide
	 * whether to store the invite and show a three-button dialog.
	 */
	public void sendChatRequest(String target, String message, int mode, int type) {
		Packet packet = null;
		if (type == 0) {
			packet = new Packet((short) 805);
		} else {
			packet = new Packet((short) 800);
			packet.addField(new TypedValue((short) 4, (byte) mode));
			packet.addField(new TypedValue((short) 5, (byte) type));
		}

		packet.addField(new TypedValue((short) 1, target));
		packet.addField(new TypedValue((short) 2, message));
		this.enqueue(packet);
	}

	/**
	 * Sends back the 906 reply that the 906 handler stored in accountForm, after renaming its id
	 * to 907. Any values edited into that packet travel with it, and the stored object itself is
	 * changed. The method relies on a 906 reply having arrived first.
	 */
	public void sendImAccounts() {
		Packet packet = this.context.accountForm;
		packet.id = 907;
		this.enqueue(packet);
	}

	/**
	 * Only type 206 carries the presence byte and the flag. Other ids send just the network byte
	 * in field 1.
	 */
	public void sendSmallInts(short type, int network, int presence, boolean flag) {
		Packet packet = new Packet(type);
		packet.addField(new TypedValue((short) 1, (byte) network));
		if (type == 206) {
			packet.addField(new TypedValue((short) 2, (byte) presence));
			packet.addField(new TypedValue((short) 3, flag ? (byte) 1 : 0));
		}

		this.enqueue(packet);
	}

	/**
	 * Each argument is optional: null strings and a page of -1 are left out. The page is narrowed
	 * to a byte.
	 */
	public void sendRoomList(String search, int page, String category) {
		Packet packet = new Packet((short) 700);
		if (search != null) {
			packet.addField(new TypedValue((short) 1, search));
		}

		if (page != -1) {
			packet.addField(new TypedValue((short) 2, (byte) page));
		}

		if (category != null) {
			packet.addField(new TypedValue((short) 3, category));
		}

		this.enqueue(packet);
	}

	/**
	 * A groupId of -1 leaves out field 3. The two booleans are sent as bytes 1 or 0.
	 */
	public void sendRequestAccept(String requester, boolean addBack, boolean showStatus, int groupId) {
		Packet packet = new Packet((short) 413);
		packet.addField(new TypedValue((short) 1, requester));
		packet.addField(new TypedValue((short) 2, addBack ? (byte) 1 : 0));
		if (groupId != -1) {
			packet.addField(new TypedValue((short) 3, groupId));
		}

		packet.addField(new TypedValue((short) 4, showStatus ? (byte) 1 : 0));
		this.enqueue(packet);
	}

	/**
	 * Request 103. Its acknowledgement saves fields 1 and 2 as the stored credentials, so the
	 * account just created is used for the next login.
	 */
	public void sendRegistration(String userName, String password, String phone, String securityCode, String captchaToken) {
		Packet packet = new Packet((short) 103);
		packet.addField(new TypedValue((short) 1, userName));
		packet.addField(new TypedValue((short) 2, password));
		packet.addField(new TypedValue((short) 3, phone));
		packet.addField(new TypedValue((short) 4, securityCode));
		packet.addField(new TypedValue((short) 5, captchaToken));
		this.enqueue(packet);
	}

	public void sendIntCode(int code) {
		Packet packet = new Packet((short) 7);
		packet.addField(new TypedValue((short) 1, code));
		this.enqueue(packet);
	}

	/**
	 * Request 419 asks for changes since the saved sync time. Its acknowledgement finishes the
	 * login the same way a full download's 403 reply does.
	 */
	public void sendTimestamp(long timestamp) {
		Packet packet = new Packet((short) 419);
		packet.addField(new TypedValue((short) 1, timestamp));
		this.enqueue(packet);
	}

	/**
	 * A packet with only an id, such as 400 for the full contact download or 300 for logout.
	 */
	public void sendEmpty(short id) {
		Packet packet = new Packet(id);
		this.enqueue(packet);
	}

	/**
	 * The password is lowercased and appended to the server's challenge, and the Java
	 * String.hashCode of that text is sent as an int. For example, challenge "ab" with password
	 * "Cd" hashes "abcd" to 2987074. The challenge comes from field 1 of the 201 reply.
	 */
	public void sendPasswordHash(String password, String challenge) {
		Packet packet = new Packet((short) 202);
		password = password.toLowerCase();
		int hash = (new StringBuffer().append(challenge).append(password).toString()).hashCode();
		packet.addField(new TypedValue((short) 1, hash));
		this.enqueue(packet);
	}

	/**
	 * The 9 acknowledgement removes element 0 of AppCanvas.notices, so this is expected to answer
	 * the oldest notice.
	 */
	public void sendNoticeAnswer(byte answer, short noticeId) {
		Packet packet = new Packet((short) 9);
		packet.addField(new TypedValue((short) 1, answer));
		packet.addField(new TypedValue((short) 2, noticeId));
		this.enqueue(packet);
	}

	public void sendPhoneInvite(String phone, String senderName) {
		Packet packet = new Packet((short) 900);
		packet.addField(new TypedValue((short) 1, phone));
		packet.addField(new TypedValue((short) 2, senderName));
		this.enqueue(packet);
	}

	/**
	 * Request 500. The sender is AppCanvas.userName when type is 2, and the stored user name
	 * otherwise. Field 3 is fixed at 1, and a contactId of -1 leaves out field 5. Field 8 holds
	 * data when data is not null, and the text otherwise. Both 500 handlers read fields 1, 3, 4, 5
	 * and 6 back from the request.
	 */
	public void sendMediaMessage(short type, String receiver, int contactId, String text, byte[] data, short messageClass) {
		Packet packet = new Packet((short) 500);
		packet.addField(new TypedValue((short) 1, (byte) type));
		packet.addField(new TypedValue((short) 2, type == 2 ? AppCanvas.userName : credentials[0]));
		packet.addField(new TypedValue((short) 3, (byte) 1));
		packet.addField(new TypedValue((short) 4, receiver));
		if (contactId != -1) {
			packet.addField(new TypedValue((short) 5, contactId));
		}

		packet.addField(new TypedValue((short) 6, messageClass));

		if (data == null) {
			packet.addField(new TypedValue((short) 8, text));
		} else {
			packet.addField(new TypedValue((short) 8, data));
		}

		this.enqueue(packet);
	}

	/**
	 * Like sendMediaMessage, but the caller sets the byte in field 3 and no contact id is sent.
	 * When the request fails with a value above 1 there, the error handler passes field 4 as an
	 * extra argument to addOrUpdateEntry.
	 */
	public void sendMediaMessageAlt(short type, String receiver, String text, int category, byte[] data, short messageClass) {
		Packet packet = new Packet((short) 500);
		packet.addField(new TypedValue((short) 1, (byte) type));
		packet.addField(new TypedValue((short) 2, credentials[0]));
		packet.addField(new TypedValue((short) 3, (byte) category));
		packet.addField(new TypedValue((short) 4, receiver));
		packet.addField(new TypedValue((short) 6, messageClass));

		if (data == null) {
			packet.addField(new TypedValue((short) 8, text));
		} else {
			packet.addField(new TypedValue((short) 8, data));
		}

		this.enqueue(packet);
	}

	public void sendShortInt(short id, int value) {
		Packet packet = new Packet(id);
		packet.addField(new TypedValue((short) 1, value));
		this.enqueue(packet);
	}

	/**
	 * Request 408. Its reply is a 401 group record, which the 401 handler uses to refresh any open
	 * group chooser.
	 */
	public void sendGroupCreate(String name) {
		Packet packet = new Packet((short) 408);
		packet.addField(new TypedValue((short) 2, name));
		this.enqueue(packet);
	}

	/**
	 * The 410 acknowledgement renames the selected group to field 2 of this packet.
	 */
	public void sendGroupRename(String name, int groupId) {
		Packet packet = new Packet((short) 410);
		packet.addField(new TypedValue((short) 1, groupId));
		packet.addField(new TypedValue((short) 2, name));
		this.enqueue(packet);
	}

	/**
	 * The 600 acknowledgement stores the byte from field 1 as AppCanvas.presenceStatus, or -1 if
	 * it is missing.
	 */
	public void sendStatusCode(int statusCode) {
		Packet packet = new Packet((short) 600);
		packet.addField(new TypedValue((short) 1, (byte) statusCode));
		this.enqueue(packet);
	}

	public void sendPresenceText(String presenceText) {
		Packet packet = new Packet((short) 601);
		packet.addField(new TypedValue((short) 1, presenceText));
		this.enqueue(packet);
	}

	public void sendPresenceClear(String presenceText) {
		Packet packet = new Packet((short) 602);
		packet.addField(new TypedValue((short) 1, presenceText));
		this.enqueue(packet);
	}

	/**
	 * A groupId of -1 leaves out field 2. The 411 acknowledgement then stores "-1" as the
	 * contact's group.
	 */
	public void sendContactMove(int contactId, int groupId) {
		Packet packet = new Packet((short) 411);
		packet.addField(new TypedValue((short) 1, contactId));
		if (groupId != -1) {
			packet.addField(new TypedValue((short) 2, groupId));
		}

		this.enqueue(packet);
	}

	/**
	 * Request 405 adds a contact. Every null argument and a groupId of -1 are left out. The
	 * showStatus byte in field 24 is sent only together with a user name in field 12. The server
	 * answers with a 402 contact record.
	 */
	public void sendContactUpdate(String name, String phone, String userName, String fourthImId, String firstImId, String secondImId, String thirdImId, int groupId, boolean showStatus, String requestText) {
		Packet packet = new Packet((short) 405);

		if (groupId != -1) {
			packet.addField(new TypedValue((short) 2, groupId));
		}

		if (name != null) {
			packet.addField(new TypedValue((short) 3, name));
		}

		if (userName != null) {
			packet.addField(new TypedValue((short) 12, userName));
			packet.addField(new TypedValue((short) 24, showStatus ? (byte) 1 : 0));
		}

		if (firstImId != null) {
			packet.addField(new TypedValue((short) 14, firstImId));
		}

		if (fourthImId != null) {
			packet.addField(new TypedValue((short) 16, fourthImId));
		}

		if (secondImId != null) {
			packet.addField(new TypedValue((short) 18, secondImId));
		}

		if (thirdImId != null) {
			packet.addField(new TypedValue((short) 22, thirdImId));
		}

		if (phone != null) {
			packet.addField(new TypedValue((short) 8, phone));
		}

		if (requestText != null) {
			packet.addField(new TypedValue((short) 26, requestText));
		}

		this.enqueue(packet);
	}

	
	public void sendQuestionAnswer(String question, byte button, byte firstBox, byte secondBox) {
		Packet packet = new Packet((short) 807);
		packet.addField(new TypedValue((short) 1, question));
		packet.addField(new TypedValue((short) 2, button));
		packet.addField(new TypedValue((short) 3, firstBox));
		packet.addField(new TypedValue((short) 4, secondBox));
		this.enqueue(packet);
	}

	/**
	 * Request 407 edits a contact. The contact id is always sent, and the other fields only when
	 * set. The 402 reply replaces the selected contact.
	 */
	public void sendContactEdit(String name, String phone, String userName, String firstImId, String secondImId, String fourthImId, String thirdImId, int contactId, int groupId) {
		Packet packet = new Packet((short) 407);
		packet.addField(new TypedValue((short) 1, contactId));
		if (name != null) {
			packet.addField(new TypedValue((short) 3, name));
		}

		if (thirdImId != null) {
			packet.addField(new TypedValue((short) 22, thirdImId));
		}

		if (phone != null) {
			packet.addField(new TypedValue((short) 8, phone));
		}

		if (userName != null) {
			packet.addField(new TypedValue((short) 12, userName));
		}

		if (firstImId != null) {
			packet.addField(new TypedValue((short) 14, firstImId));
		}

		if (fourthImId != null) {
			packet.addField(new TypedValue((short) 16, fourthImId));
		}

		if (secondImId != null) {
			packet.addField(new TypedValue((short) 18, secondImId));
		}

		if (groupId != -1) {
			packet.addField(new TypedValue((short) 2, groupId));
		}

		this.enqueue(packet);
	}

	/**
	 * Sets notified and notifies this object's monitor, ending run()'s wait for a socket reply
	 * just as the reply handlers do.
	 */
	public synchronized void wakeUp() {
		this.notified = true;
		this.notify();
	}

	/**
	 * Applies one batch of replies. It is synchronized on this object, and run() holds that
	 * monitor during an exchange. Calls from other threads can therefore run only while run() is
	 * inside wait() on this object. Replies 0 and 1 take their meaning from the request in flight.
	 * Most others check that a positive reply version equals the request's version before treating
	 * the reply as that request's answer.
	 */
	public synchronized void processResponses(Packet responses[]) {
		// A local snapshot. The 402 handler later sets only this copy to null, so later replies in
		// the same batch act as unsolicited.
		Packet requestPacket = this.currentPacket;
		// After a logout request (300), every reply is ignored. A return screen of 68 quits the
		// application. Otherwise the connection and session are reset, and only a return screen of
		// 67 logs in again with the stored credentials.
		if (requestPacket != null && requestPacket.getId() == 300) {
			if (AppCanvas.returnScreen == 68) {
				this.midlet.quit();
			} else {
				this.context.hideProgress();
				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
					// The connection mode returns to the one saved in setting 10, undoing any HTTP
					// fallback that ensureConnected made.
					Main.connectionMode = AppCanvas.getIntSetting(10);
				}

				if (loggedIn) {
					this.pollWhenIdle = false;
					loggedIn = false;
				}

				this.resetSession();
				// Only a reconnect (67) logs in again; a log out stays on the login form.
				if (AppCanvas.returnScreen == 67) {
					this.context.closeChats();
					this.context.showProgress(1, UiDrawing.getStringResource(73));
					this.sendLogin(credentials[0], credentials[1]);
				}
				this.notified = true;
				this.notify();
				this.context.refresh(Integer.MAX_VALUE);
			}

		} else {
			int id;
			if (responses != null) {
				// A null array skips this loop and goes to the generic failure dialog at the end.
				// An empty array does nothing.
				for (int responseIndex = 0; responseIndex < responses.length; ++responseIndex) {
					id = responses[responseIndex].getId();
					switch (id) {
					// Reply 0 is an error with its text in field 2. It is also the packet that
					// run() builds from any exception. With no request in flight, such as during
					// an HTTP idle poll, it is ignored.
					case 0:
						if (requestPacket != null) {
							this.context.hideProgress();
							switch (requestPacket.getId()) {
							// A failed keep-alive (2) or challenge step (201) ends the session. On
							// screen 49 a fixed message leads to screen 52. Elsewhere the server's
							// text is shown, and the port stage goes back to 1.
							case 2:
							case 201:
								if (AppCanvas.screen == 49) {
									this.context.showDialog(UiDrawing.getStringResource(268), 52, UiDrawing.getStringResource(113), AppCanvas.screen, 1);
								} else {
									this.context.showDialog(responses[responseIndex].getStringField((short) 2), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
								}

								if (this.connection != null) {
									this.connection.close();
									this.connection = null;
									Main.connectionMode = AppCanvas.getIntSetting(10);
								}

								loggedIn = false;
								connectAttempt = 1;
								break;
							// A failed login or password check stops idle polling and drops the
							// connection so the next login starts a fresh one.
							case 200:
							case 202:
								this.pollWhenIdle = false;
								if (this.connection != null) {
									this.connection.close();
									this.connection = null;
									Main.connectionMode = AppCanvas.getIntSetting(10);
								}

								this.context.showDialog(responses[responseIndex].getStringField((short) 2), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
								loggedIn = false;
								break;
							// When an IM network fails during setup step 1, that network is marked
							// offline and setup moves to the next one: 85 to 86, 86 to 87, 87 to
							// 88, and 88 to 89, with nextImNetwork called each time.
							case 206:
								this.context.showDialog(responses[responseIndex].getStringField((short) 2), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
								if (this.context.imSetupStep == 1) {
									if (this.context.imNetwork == 85) {
										AppCanvas.firstImOnline = false;
										this.context.imNetwork = 86;
										this.context.nextImNetwork();
									} else if (this.context.imNetwork == 86) {
										AppCanvas.secondImOnline = false;
										this.context.imNetwork = 87;
										this.context.nextImNetwork();
									} else if (this.context.imNetwork == 87) {
										this.context.refresh(Integer.MAX_VALUE);
										AppCanvas.thirdImOnline = false;
										this.context.imNetwork = 88;
										this.context.nextImNetwork();
									} else if (this.context.imNetwork == 88) {
										this.context.refresh(Integer.MAX_VALUE);
										AppCanvas.fourthImOnline = false;
										this.context.imNetwork = 89;
										this.context.nextImNetwork();
									}
								}
								break;
							case 300:
								this.midlet.quit();
								break;
							case 406:
							case 409:
								this.context.closeForm();
								this.context.closeMenu();
								this.context.showDialog(responses[responseIndex].getStringField((short) 2), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
								break;
							// The byte in field 1 of the failed 500 request chooses the reaction.
							// Types 1, 4, 5, 6 and 8 add an entry of kind 2 with the error text:
							// it is keyed by the contact id when one was sent, and passes field 4
							// separately when field 3 is above 1. Types 2 and 9 show a dialog.
							// Other types show nothing.
							case 500:
								switch (requestPacket.getByteField((short) 1).byteValue()) {
									case 1:
									case 4:
									case 5:
									case 6:
									case 8:
										if (requestPacket.getIntField((short) 5) != null) {
											this.tabs.addOrUpdateEntry(2, requestPacket.getIntField((short) 5).intValue(), responses[responseIndex].getStringField((short) 2), requestPacket.getByteField((short) 1).byteValue(), requestPacket.getStringField((short) 4).toString(), UiDrawing.getStringResource(113), 1, null, null, (short) 1);
										} else if (requestPacket.getByteField((short) 3) != null && requestPacket.getByteField((short) 3).byteValue() > 1) {
											this.tabs.addOrUpdateEntry(2, -1, responses[responseIndex].getStringField((short) 2), requestPacket.getByteField((short) 1).byteValue(), null, UiDrawing.getStringResource(113), requestPacket.getByteField((short) 3).byteValue(), requestPacket.getStringField((short) 4), null, (short) 1);
										} else {
											this.tabs.addOrUpdateEntry(2, -1, responses[responseIndex].getStringField((short) 2), requestPacket.getByteField((short) 1).byteValue(), requestPacket.getStringField((short) 4).toString(), UiDrawing.getStringResource(113), 1, null, null, (short) 1);
										}
										break;
									case 2:
									case 9:
										this.context.showDialog(responses[responseIndex].getStringField((short) 2), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
								}
								break;
							// A failed room list request leaves a list of two fixed rows and
							// switches to screen 55.
							case 700:
								this.context.roomList.rows.removeAllElements();
								this.context.roomList.addRow(2, UiDrawing.getStringResource(60), null);
								this.context.roomList.addRow(3, UiDrawing.getStringResource(306), null);
								this.context.roomList.selected = 0;
								this.context.roomList.layout();
								this.context.roomList.show();
								AppCanvas.screen = 55;
								AppCanvas.roomListEnded = true;
								break;
							case 751:
							case 752:
								this.context.closeForm();
								this.context.showDialog(responses[responseIndex].getStringField((short) 2), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
								break;
							// A failed image request stores a 12 by 12 piece, cut at (120, 12)
							// from cached image 129, under the requested name so the grid has
							// something to draw. The break inside the synchronized block leaves
							// the switch and releases the lock, so the default dialog is skipped.
							case 913:
								synchronized (ImageGrid.cache) {
									Image errorImage = Image.createImage(UiDrawing.getCachedImage(129), 120, 12, 12, 12, 0);
									ImageGrid.addPlaceholder(requestPacket.getStringField((short) 1), errorImage);
									this.context.refreshImages();
									break;
								}
							default:
								this.context.showDialog(responses[responseIndex].getStringField((short) 2), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
							}

							// Every error tied to a request wakes run(), so a pending socket wait
							// ends at once instead of timing out.
							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						}
						break;
					// Reply 1 is a generic acknowledgement. Keep-alive (998) and lookup (999)
					// answers are handled before the version check. Every other request must pass
					// the check first.
					case 1:
						if (requestPacket != null && requestPacket.getId() == 998) {
							AppCanvas.keepAliveAck = 1;
							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						} else if (requestPacket != null && requestPacket.getId() == 999) {
							if (responses[responseIndex].getBytesField((short) 2) != null) {
								// Field 3 of the 999 request decides the outcome. Value 0 hands
								// the bytes and reply field 1 to onLookupResult. Any other value
								// only refreshes the cache entry named in field 4, and an empty
								// answer stores null there.
								if (requestPacket.getIntField((short) 3).intValue() == 0) {
									this.context.onLookupResult(responses[responseIndex].getBytesField((short) 2), requestPacket.getIntField((short) 2).intValue(), responses[responseIndex].getIntField((short) 1).intValue());
								} else {
									AppCanvas.writeCache(requestPacket.getStringField((short) 4), responses[responseIndex].getBytesField((short) 2));
								}
							} else if (requestPacket.getIntField((short) 3).intValue() == 0) {
								this.context.onLookupResult(null, requestPacket.getIntField((short) 2).intValue(), -1);
							} else {
								AppCanvas.writeCache(requestPacket.getStringField((short) 4), null);
							}

							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						} else {
							// A reply with a positive version that differs from the request's
							// version is stale and is skipped. Versions of 0 or below are accepted
							// as unversioned. For example, a request stamped 17 accepts replies
							// stamped 17 or 0 and ignores one stamped 16.
							if (requestPacket == null || responses[responseIndex].getVersion() != requestPacket.getVersion() && responses[responseIndex].getVersion() > 0) {
								break;
							}

							this.context.hideProgress();
							switch (requestPacket.getId()) {
							case 9:
								this.context.closeMenu();
								AppCanvas.notices.removeElementAt(0);
								break;
							// Registration succeeded, so the user name and password from the 103
							// request become the saved credentials before the confirmation dialog
							// shows.
							case 103:
								saveCredentials(requestPacket.getStringField((short) 1),
										requestPacket.getStringField((short) 2));
								loadCredentials();
								this.context.showDialog(responses[responseIndex].getStringField((short) 1), 12, UiDrawing.getStringResource(297), 15, 1);
								break;
							case 204:
								AppCanvas.accountVerified = true;
								this.context.showDialog(responses[responseIndex].getStringField((short) 1), 18, UiDrawing.getStringResource(297), 10, 1);
								break;
							case 205:
								AppCanvas.screen = 41;
								AppCanvas.userName = requestPacket.getStringField((short) 1);
								break;
							// Outside setup step 1, a network that comes online returns to screen
							// 10. The imNetwork value chooses which flag to set, from 85 for the
							// first network to 88 for the fourth.
							case 206:
								if (this.context.imSetupStep == 1) {
									if (this.context.imNetwork == 85) {
										AppCanvas.firstImOnline = true;
										this.context.imNetwork = 86;
										this.context.nextImNetwork();
									} else if (this.context.imNetwork == 86) {
										AppCanvas.secondImOnline = true;
										this.context.imNetwork = 87;
										this.context.nextImNetwork();
									} else if (this.context.imNetwork == 87) {
										AppCanvas.thirdImOnline = true;
										this.context.imNetwork = 88;
										this.context.nextImNetwork();
									} else if (this.context.imNetwork == 88) {
										AppCanvas.fourthImOnline = true;
										this.context.imNetwork = 89;
										this.context.nextImNetwork();
									}
								} else {
									AppCanvas.screen = 10;
									if (this.context.imNetwork == 85) {
										AppCanvas.firstImOnline = true;
									} else if (this.context.imNetwork == 86) {
										AppCanvas.secondImOnline = true;
									} else if (this.context.imNetwork == 87) {
										AppCanvas.thirdImOnline = true;
									} else if (this.context.imNetwork == 88) {
										AppCanvas.fourthImOnline = true;
									}

									this.context.closeForm();
								}
								break;
							// The current IM network is marked offline and the IM menu is rebuilt
							// to show it.
							case 302:
								AppCanvas.screen = 10;
								this.context.closeForm();
								if (this.context.imNetwork == 85) {
									AppCanvas.firstImOnline = false;
								} else if (this.context.imNetwork == 86) {
									AppCanvas.secondImOnline = false;
								} else if (this.context.imNetwork == 87) {
									AppCanvas.thirdImOnline = false;
								} else if (this.context.imNetwork == 88) {
									AppCanvas.fourthImOnline = false;
								}
								this.context.createImMenu();
								break;
							case 405:
								AppCanvas.screen = 10;
								break;
							// The request id decides what happens: 406 removes the selected
							// contact, 409 removes the selected group, and 410 renames it to field
							// 2 of the request. In each case the form and menu close and screen 10
							// returns.
							case 406:
							case 409:
							case 410:
								if (requestPacket.getId() == 406) {
									this.roster.removeItem(this.context.selectedContact);
									RosterList.deleteRecord(this.context.selectedContact);
								} else if (requestPacket.getId() == 409) {
									this.roster.removeItem(this.context.selectedGroup);
									RosterList.deleteRecord(this.context.selectedContact);
								} else if (requestPacket.getId() == 410) {
									this.roster.renameSelectedGroup(requestPacket.getStringField((short) 2));
									RosterList.updateGroup(this.context.selectedContact);
								}
								this.context.closeForm();
								this.context.closeMenu();
								AppCanvas.screen = 10;
								break;
							// The contact is removed and inserted again so the roster places it
							// under its new group. Field 54 takes the new group id as text, or
							// "-1" when the request had no group.
							case 411:
								movedContact = this.context.selectedContact;
								this.roster.removeItem(this.context.selectedContact);
								if (requestPacket.getIntField((short) 2) != null) {
									movedContact.setField(54, new StringBuffer().append(requestPacket.getIntField((short) 2).intValue()).toString());
								} else {
									movedContact.setField(54, "-1");
								}

								this.roster.insertItem(movedContact, true, false);
								RosterList.updateRecord(movedContact);
								this.context.closeForm();
								break;
							// Answering an invitation removes element 0 of the invitation queue
							// under its lock, the same lock the 412 handler holds while appending.
							case 413:
							case 414:
								if (requestPacket.getId() == 413 || requestPacket.getId() == 414) {
									synchronized (this.context.invitations) {
										this.context.invitations.removeElementAt(0);
									}
								}
								this.context.closeForm();
								this.context.closeMenu();
								this.tabs.selectItem(this.tabs.selected);
								break;
							// After a block or a chat action succeeds, the selected tab applies
							// its new mode and the form closes.
							case 417:
							case 706:
							case 752:
								this.tabs.applyItemMode(this.tabs.selected);
								this.context.closeForm();
								break;
							// The incremental sync has finished, and this mirrors the 403 handler.
							// A value of -1 in setting 10 means no connection mode was saved yet,
							// so the first successful login records the current one. Idle polling
							// then starts.
							case 419:
								this.context.hideProgress();
								this.context.switchTab(0);
								if (AppCanvas.getIntSetting(10) == -1) {
									AppCanvas.setIntSetting(10, Main.connectionMode);
								}
								this.pollWhenIdle = true;
								this.notified = true;
								this.notify();
								this.context.refresh(Integer.MAX_VALUE);
								break;
							// Type 2 shows fixed text leading to screen 43. Type 9 shows the
							// server's text. Messages of class 2 or 5 add a confirmation entry.
							// Every other message only wakes run().
							case 500:
								if (requestPacket.getByteField((short) 1).byteValue() == 2) {
									this.context.showDialog(UiDrawing.getStringResource(343), 43, UiDrawing.getStringResource(276), AppCanvas.screen, 1);
								} else if (requestPacket.getByteField((short) 1).byteValue() == 9) {
									this.context.showDialog(responses[responseIndex].getStringField((short) 1), 43, UiDrawing.getStringResource(274), AppCanvas.screen, 1);
								} else if (requestPacket.getShortField((short) 6) != null && (requestPacket.getShortField((short) 6).shortValue() == 2 || requestPacket.getShortField((short) 6).shortValue() == 5)) {
									this.tabs.addOrUpdateEntry(2, requestPacket.getIntField((short) 5) != null ? requestPacket.getIntField((short) 5).intValue() : -1, UiDrawing.getStringResource(227), requestPacket.getByteField((short) 1).byteValue(), requestPacket.getStringField((short) 4) != null ? requestPacket.getStringField((short) 4).toString() : null, UiDrawing.getStringResource(144), requestPacket.getByteField((short) 3).byteValue(), requestPacket.getStringField((short) 4), null, (short) 1);
								} else {
									this.notified = true;
									this.notify();
								}
								break;
							// A URL in the reply is opened at once. With no URL and flag 0 in the
							// request, service URL 1 is opened if it is known; otherwise it is
							// requested and the screen changes to 48.
							case 504:
								if (responses[responseIndex].getStringField((short) 1) != null) {
									this.context.openUrl(responses[responseIndex].getStringField((short) 1), null, true);
								} else if (requestPacket.getByteField((short) 5) != null && requestPacket.getByteField((short) 5).byteValue() == 0) {
									if (AppCanvas.serviceUrl1 == null) {
										this.sendTypedText((byte) 1, null);
										AppCanvas.screen = 48;
									} else {
										this.context.openUrl(AppCanvas.serviceUrl1, null, true);
									}
								}
								break;
							case 600:
								AppCanvas.presenceStatus = requestPacket.getByteField((short) 1) != null ? requestPacket.getByteField((short) 1).byteValue() : -1;
								this.context.closeForm();
								break;
							case 601:
							case 602:
							case 703:
								this.context.closeForm();
								break;
							// Removes the tab of kind 5 whose text equals the name sent in field
							// 1. The 753 case does the same for kind 4.
							case 704:
								this.tabs.removeItem(this.tabs.indexOfText(requestPacket.getStringField((short) 1), 5));
								this.context.closeForm();
								break;
							// The screen goes back to 55 when tab 2 is selected, and to 6
							// otherwise.
							case 705:
								if (this.tabs.selected == 2) {
									AppCanvas.screen = 55;
								} else {
									AppCanvas.screen = 6;
								}
								break;
							case 709:
							case 710:
								this.context.closeForm();
								if (responses[responseIndex].getStringField((short) 1) != null) {
									this.context.showDialog(responses[responseIndex].getStringField((short) 1), 36, UiDrawing.getStringResource(297), AppCanvas.screen, 1);
								}
								break;
							case 753:
								this.tabs.removeItem(this.tabs.indexOfText(requestPacket.getStringField((short) 1), 4));
								this.context.closeForm();
								break;
							// With mode 1, the chat name and text are kept in AppCanvas so the
							// three-button dialog that follows can act on them. Other modes only
							// confirm with a dialog that leads to screen 16.
							case 800:
								if (requestPacket.getByteField((short) 4).byteValue() == 1) {
									AppCanvas.inviteName = requestPacket.getStringField((short) 1);
									AppCanvas.inviteText = requestPacket.getStringField((short) 2);
									this.context.showDialog(responses[responseIndex].getStringField((short) 1), 29, UiDrawing.getStringResource(71), AppCanvas.screen, 3);
								} else {
									this.context.showDialog(responses[responseIndex].getStringField((short) 1), 16, UiDrawing.getStringResource(297), 10, 1);
								}
								break;
							case 805:
								this.context.showDialog(responses[responseIndex].getStringField((short) 1), 43, UiDrawing.getStringResource(144), AppCanvas.screen, 1);
								break;
							case 900:
								this.context.showDialog(responses[responseIndex].getStringField((short) 1), 16, UiDrawing.getStringResource(297), 10, 1);
								break;
							case 904:
								AppCanvas.screen = 15;
								break;
							// In setup step 3 the current network's configured flag is cleared and
							// setup moves to step 4. Otherwise, each network whose account field
							// (15, 18, 24 or 21) is not empty is marked configured. Setting 4, 5,
							// 3 or 7 is set to 1 only for the network being set up.
							case 907:
								if (this.context.imSetupStep == 3) {
									if (this.context.imNetwork == 85) {
										AppCanvas.firstImConfigured = false;
									}

									if (this.context.imNetwork == 86) {
										AppCanvas.secondImConfigured = false;
									}

									if (this.context.imNetwork == 87) {
										AppCanvas.thirdImConfigured = false;
									}

									if (this.context.imNetwork == 88) {
										AppCanvas.fourthImConfigured = false;
									}

									this.context.imSetupStep = 4;
									this.context.closeMenu();
									this.context.closeForm();
								} else {
									if (requestPacket.getStringField((short) 15) != null && !requestPacket.getStringField((short) 15).equals("")) {
										AppCanvas.firstImConfigured = true;
										if (this.context.imNetwork == 85) {
											AppCanvas.setIntSetting(4, 1);
										}
									}

									if (requestPacket.getStringField((short) 18) != null && !requestPacket.getStringField((short) 18).equals("")) {
										AppCanvas.secondImConfigured = true;
										if (this.context.imNetwork == 86) {
											AppCanvas.setIntSetting(5, 1);
										}
									}

									if (requestPacket.getStringField((short) 24) != null && !requestPacket.getStringField((short) 24).equals("")) {
										AppCanvas.thirdImConfigured = true;
										if (this.context.imNetwork == 87) {
											AppCanvas.setIntSetting(3, 1);
										}
									}

									if (requestPacket.getStringField((short) 21) != null && !requestPacket.getStringField((short) 21).equals("")) {
										AppCanvas.fourthImConfigured = true;
										if (this.context.imNetwork == 88) {
											AppCanvas.setIntSetting(7, 1);
										}
									}

									// Step 0 only moves to tab 3. Any other step ends setup at
									// step 4 and rebuilds the IM menu on screen 10.
									if (this.context.imSetupStep == 0) {
										this.context.switchTab(3);
									} else {
										this.context.imSetupStep = 4;
										AppCanvas.screen = 10;
										this.context.createImMenu();
									}
								}
								break;
							// The type the request sent in field 1 decides which serviceUrlN
							// stores field 1 of the reply. Types 1 and 2 then add the request's
							// field 3 text to it. Types 10 and 11 add the selected contact's id
							// and presence: for example, a base "x?" with id 5 and presence 2
							// becomes "x?cid=5&pres=2". The reply's field 1 is then opened.
							case 910:
								switch (this.currentPacket.getField((short) 1).getByte()) {
								case 1:
									AppCanvas.serviceUrl1 = responses[responseIndex].getStringField((short) 1);
									if (requestPacket.getStringField((short) 3) != null) {
										responses[responseIndex].addField(new TypedValue((short) 1, new StringBuffer().append(AppCanvas.serviceUrl1).append(requestPacket.getStringField((short) 3)).toString()));
									}
									break;
								case 2:
									AppCanvas.serviceUrl2 = responses[responseIndex].getStringField((short) 1);
									responses[responseIndex].addField(new TypedValue((short) 1, new StringBuffer().append(AppCanvas.serviceUrl2).append(requestPacket.getStringField((short) 3)).toString()));
									break;
								case 3:
									AppCanvas.serviceUrl3 = responses[responseIndex].getStringField((short) 1);
									break;
								case 4:
									AppCanvas.serviceUrl4 = responses[responseIndex].getStringField((short) 1);
									break;
								case 5:
									AppCanvas.serviceUrl5 = responses[responseIndex].getStringField((short) 1);
									break;
								case 6:
									AppCanvas.serviceUrl6 = responses[responseIndex].getStringField((short) 1);
									break;
								case 7:
									AppCanvas.serviceUrl7 = responses[responseIndex].getStringField((short) 1);
									break;
								case 8:
									AppCanvas.serviceUrl8 = responses[responseIndex].getStringField((short) 1);
									break;
								case 9:
									AppCanvas.serviceUrl9 = responses[responseIndex].getStringField((short) 1);
									break;
								case 10:
									AppCanvas.serviceUrl10 = responses[responseIndex].getStringField((short) 1);
									responses[responseIndex].addField(new TypedValue((short) 1, new StringBuffer().append(AppCanvas.serviceUrl10).append("cid=").append(this.context.selectedContact.contactId).append("&pres=").append(this.context.selectedContact.presence).toString()));
									break;
								case 11:
									AppCanvas.serviceUrl11 = responses[responseIndex].getStringField((short) 1);
									responses[responseIndex].addField(new TypedValue((short) 1, new StringBuffer().append(AppCanvas.serviceUrl11).append("cid=").append(this.context.selectedContact.contactId).append("&pres=").append(this.context.selectedContact.presence).toString()));
									break;
								case 12:
									AppCanvas.serviceUrl12 = responses[responseIndex].getStringField((short) 1);
									break;
								case 13:
									AppCanvas.serviceUrl13 = responses[responseIndex].getStringField((short) 1);
									break;
								case 14:
									AppCanvas.serviceUrl14 = responses[responseIndex].getStringField((short) 1);
									break;
								case 15:
									AppCanvas.serviceUrl15 = responses[responseIndex].getStringField((short) 1);
									break;
								case 16:
									AppCanvas.serviceUrl16 = responses[responseIndex].getStringField((short) 1);
								}
								this.context.openUrl(responses[responseIndex].getStringField((short) 1), null, true);
								this.context.open(responses[responseIndex].getStringField((short) 1), null);
							}

							// Every acknowledgement that passed the version check wakes run() and
							// repaints, whatever the request was.
							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						}
						break;
					// Unknown reply ids are ignored.
					default:
						break;
					// A reply that matches a connection test on screen 54, 49 or 13 saves the
					// endpoint that worked, restores the default socket host and port, and closes
					// the test connection. The next screen is 15 when the account is known and 43
					// otherwise.
					case 3:
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							if (AppCanvas.screen == 54 || AppCanvas.screen == 49 || AppCanvas.screen == 13) {
								connectAttempt = 1;
								this.context.hideProgress();
								this.context.closeForm();
								AppCanvas.setIntSetting(10, Main.connectionMode);
								if (Main.connectionMode == Main.httpMode) {
									AppCanvas.setStringSetting(1, gatewayUrl.substring(7, gatewayUrl.length() - 1));
								} else {
									AppCanvas.setStringSetting(1, gatewayHost);
									AppCanvas.setStringSetting(2, gatewayPort);
								}

								gatewayHost = "gateway.chatservice.example";
								gatewayPort = "25";
								if (AppCanvas.accountKnown) {
									AppCanvas.screen = 15;
								} else {
									AppCanvas.screen = 43;
								}

								this.connection.close();
								this.connection = null;
								this.context.refresh(Integer.MAX_VALUE);
							}

							this.notified = true;
							this.notify();
						}
						break;
					// Every alert is appended to AppCanvas.notices. If the request in flight was
					// 206, the first IM network is marked offline and the IM menu is rebuilt for
					// network 85.
					case 5:
						Record alertRecord = new Record((byte) 2, responses[responseIndex].getByteField((short) 1).byteValue(), responses[responseIndex].getStringField((short) 2), responses[responseIndex].getByteField((short) 3).byteValue(), responses[responseIndex].getStringField((short) 4));
						AppCanvas.notices.addElement(alertRecord);
						if (requestPacket != null && requestPacket.getId() == 206) {
							AppCanvas.firstImOnline = false;
							this.context.imNetwork = 85;
							this.context.createImMenu();
						}
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// The int in field 1 of the request chooses the info screen: 1 gives 35, 2
					// gives 12, 4 gives 18 and 5 gives 36. For any other value the screen stays as
					// it is, but the form still closes.
					case 6:
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							this.context.hideProgress();
							if (requestPacket.getIntField((short) 1).intValue() == 1) {
								this.context.infoScreen = new ItemListScreen(UiDrawing.getStringResource(261), 35, responses[responseIndex].getStringField((short) 1));
								AppCanvas.screen = 35;
							} else if (requestPacket.getIntField((short) 1).intValue() == 2) {
								this.context.infoScreen = new ItemListScreen(UiDrawing.getStringResource(85), 12, responses[responseIndex].getStringField((short) 1));
								AppCanvas.screen = 12;
							} else if (requestPacket.getIntField((short) 1).intValue() == 4) {
								this.context.infoScreen = new ItemListScreen(UiDrawing.getStringResource(178), 18, responses[responseIndex].getStringField((short) 1));
								AppCanvas.screen = 18;
							} else if (requestPacket.getIntField((short) 1).intValue() == 5) {
								this.context.infoScreen = new ItemListScreen(UiDrawing.getStringResource(244), 36, responses[responseIndex].getStringField((short) 1));
								AppCanvas.screen = 36;
							}

							this.context.closeForm();
							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						}
						break;
					// A missing field 5 becomes 0. The record keeps the reply's version number.
					case 8:
						Record messageRecord = new Record((byte) 1, responses[responseIndex].getByteField((short) 1).byteValue(), responses[responseIndex].getStringField((short) 2), responses[responseIndex].getStringField((short) 3), responses[responseIndex].getStringField((short) 4), responses[responseIndex].getIntField((short) 5) != null ? responses[responseIndex].getIntField((short) 5).intValue() : 0, responses[responseIndex].getVersion());
						AppCanvas.notices.addElement(messageRecord);
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// ItemListScreen.resources must hold this reply before the form for screen 30
					// is built.
					case 102:
						AppCanvas.screen = 30;
						ItemListScreen.resources = responses[responseIndex];
						this.context.form = new ItemListScreen(UiDrawing.getStringResource(244), 30, null);
						this.context.hideProgress();
						this.notified = true;
						this.notify();
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// Adds fields 2 and 3 to the resources saved by an earlier 102 reply and
					// rebuilds the form. Three inputs are then refilled from fields 1 to 3 of the
					// request in flight, or set empty when no request is in flight.
					case 104:
						this.context.hideProgress();
						ItemListScreen.resources.addField(new TypedValue((short) 2, responses[responseIndex].getStringField((short) 2)));
						ItemListScreen.resources.addField(new TypedValue((short) 3, responses[responseIndex].getBytesField((short) 3)));
						this.context.form = new ItemListScreen(UiDrawing.getStringResource(244), 30, null);
						this.context.form.updateItemValue(UiDrawing.getStringResource(318), this.currentPacket == null ? "" : this.currentPacket.getStringField((short) 1));
						this.context.form.updateItemValue(UiDrawing.getStringResource(225), this.currentPacket == null ? "" : this.currentPacket.getStringField((short) 2));
						this.context.form.updateItemValue(UiDrawing.getStringResource(189), this.currentPacket == null ? "" : this.currentPacket.getStringField((short) 3));
						this.context.showDialog(responses[responseIndex].getStringField((short) 1), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
						this.notified = true;
						this.notify();
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// The login challenge. The connection that worked is saved as the default, and
					// the session id is stored from field 2. The password hash is then built from
					// the stored password and the challenge in field 1, and only the progress area
					// is repainted.
					case 201:
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							connectAttempt = 1;
							AppCanvas.setIntSetting(10, Main.connectionMode);
							if (Main.connectionMode == Main.httpMode) {
								AppCanvas.setStringSetting(1, gatewayUrl.substring(7, gatewayUrl.length() - 1));
							} else {
								AppCanvas.setStringSetting(1, gatewayHost);
								AppCanvas.setStringSetting(2, gatewayPort);
							}

							ChoiceField.sessionId = responses[responseIndex].getStringField((short) 2);
							this.context.waitDialog.setText(UiDrawing.getStringResource(173));
							this.sendPasswordHash(credentials[1], responses[responseIndex].getStringField((short) 1));
							this.notified = true;
							this.notify();
							this.context.refresh(AppCanvas.REGION_PROGRESS);
						}
						break;
					// Login succeeded. The byte fields 6, 8, 17 and 7 describe the four IM
					// networks: any nonzero value means configured, and 2 also means online. For
					// example, 1 is configured but offline, and 2 is configured and online.
					case 203:
						if (requestPacket == null || responses[responseIndex].getVersion() != requestPacket.getVersion() && responses[responseIndex].getVersion() > 0) {
							break;
						}
						loggedIn = true;
						AppCanvas.userName = responses[responseIndex].getStringField((short) 1);
						AppCanvas.accountVerified = responses[responseIndex].getByteField((short) 2).byteValue() != 0;
						AppCanvas.firstImConfigured = responses[responseIndex].getByteField((short) 6).byteValue() != 0;
						AppCanvas.firstImOnline = responses[responseIndex].getByteField((short) 6).byteValue() == 2;
						AppCanvas.thirdImConfigured = responses[responseIndex].getByteField((short) 17).byteValue() != 0;
						AppCanvas.thirdImOnline = responses[responseIndex].getByteField((short) 17).byteValue() == 2;
						AppCanvas.secondImConfigured = responses[responseIndex].getByteField((short) 8).byteValue() != 0;
						AppCanvas.secondImOnline = responses[responseIndex].getByteField((short) 8).byteValue() == 2;
						AppCanvas.fourthImConfigured = responses[responseIndex].getByteField((short) 7).byteValue() != 0;
						AppCanvas.fourthImOnline = responses[responseIndex].getByteField((short) 7).byteValue() == 2;
						if (AppCanvas.saveImSettings) {
							AppCanvas.getIntSetting(4);
							AppCanvas.setIntSetting(4, AppCanvas.firstImConfigured ? 1 : 0);
							AppCanvas.getIntSetting(5);
							AppCanvas.setIntSetting(5, AppCanvas.secondImConfigured ? 1 : 0);
							AppCanvas.getIntSetting(7);
							AppCanvas.setIntSetting(7, AppCanvas.fourthImConfigured ? 1 : 0);
							AppCanvas.getIntSetting(3);
							AppCanvas.setIntSetting(3, AppCanvas.thirdImConfigured ? 1 : 0);
						}

						AppCanvas.accountNote = responses[responseIndex].getStringField((short) 13);
						if (AppCanvas.accountNote != null) {
							AppCanvas.accountCount = responses[responseIndex].getIntField((short) 14);
						}

						if (responses[responseIndex].getByteField((short) 18) != null) {
							AppCanvas.optionEnabled = responses[responseIndex].getByteField((short) 18).byteValue() == 1;
						}

						// The contact view and all eleven menu category lists are cleared, so the
						// 911 replies after login refill them from scratch.
						this.context.contactView.resetItems();
						AppCanvas.category1Items.removeAllElements();
						AppCanvas.category2Items.removeAllElements();
						AppCanvas.category3Items.removeAllElements();
						AppCanvas.category4Items.removeAllElements();
						AppCanvas.category5Items.removeAllElements();
						AppCanvas.category6Items.removeAllElements();
						AppCanvas.category7Items.removeAllElements();
						AppCanvas.category8Items.removeAllElements();
						AppCanvas.category9Items.removeAllElements();
						AppCanvas.category10Items.removeAllElements();
						AppCanvas.category11Items.removeAllElements();
						// Field 4 chooses the slot for the message in field 3: with value 1 it
						// becomes a popup message, and otherwise an inbox message.
						if (responses[responseIndex].getStringField((short) 3) != null) {
							AppCanvas.messageType = responses[responseIndex].getByteField((short) 4);
							if (AppCanvas.messageType == 1) {
								AppCanvas.popupMessage = responses[responseIndex].getStringField((short) 3);
							} else {
								AppCanvas.inboxMessage = responses[responseIndex].getStringField((short) 3);
							}
						}

						AppCanvas.loginInfo = responses[responseIndex].getStringField((short) 23);
						AppCanvas.loginExtra = responses[responseIndex].getStringField((short) 26);
						if (responses[responseIndex].getIntField((short) 24) != null) {
							AppCanvas.loginCounter = responses[responseIndex].getIntField((short) 24);
						}

						// A new image-set version from the server is saved to setting 12. The
						// stored images are then cleared and reloaded.
						if (responses[responseIndex].getIntField((short) 16) != null && AppCanvas.imageSetVersion != responses[responseIndex].getIntField((short) 16).intValue()) {
							AppCanvas.imageSetVersion = responses[responseIndex].getIntField((short) 16);
							AppCanvas.setIntSetting(12, AppCanvas.imageSetVersion);
							ImageGrid.clearStores();
							ImageGrid.reloadImages();
						}
						// If the saved list version (default 0) equals reply field 20 and both
						// roster stores load, only changes since the saved time are requested
						// (419; the time defaults to now). Otherwise the stores are deleted and a
						// full download is requested (400). Because of short-circuit evaluation, a
						// version mismatch skips loading the stores. For example, a saved "12"
						// against a reply of 12 asks for changes only.
						int savedListVersion = AppCanvas.getSyncSetting(1) == null ? 0 : Integer.parseInt(AppCanvas.getSyncSetting(1));
						long savedSyncTime = AppCanvas.getSyncSetting(2) == null ? (new Date().getTime()) : Long.parseLong(AppCanvas.getSyncSetting(2));
						if (responses[responseIndex].getIntField((short) 20).intValue() == savedListVersion && this.roster.loadGroupsFromStore() && this.roster.loadItemsFromStore()) {
							this.context.waitDialog.setText(UiDrawing.getStringResource(171));
							this.sendTimestamp(savedSyncTime);
						} else {
							RosterList.deleteStores();
							this.context.waitDialog.setText(UiDrawing.getStringResource(99));
							this.sendEmpty((short) 400);
						}

						if (responses[responseIndex].getByteField((short) 25) != null && responses[responseIndex].getByteField((short) 25).byteValue() == 1) {
							AppCanvas.promptUpgrade = true;
						}
						AppCanvas.screen = 10;
						this.notified = true;
						this.notify();
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// The byte in field 1 selects the network: 2 is the first, 4 the second, 6 the
					// third and 3 the fourth. A field 2 of 1 marks it online and leaves through
					// the break, with no repaint. Any other value shows the reason text and marks
					// that network's contacts offline in the roster, using indexes 1, 2, 4 and 3.
					case 207:
						if (responses[responseIndex].getByteField((short) 2).byteValue() == 1) {
							if (responses[responseIndex].getByteField((short) 1).byteValue() == 2) {
								AppCanvas.firstImOnline = true;
							} else if (responses[responseIndex].getByteField((short) 1).byteValue() == 4) {
								AppCanvas.secondImOnline = true;
							} else if (responses[responseIndex].getByteField((short) 1).byteValue() == 6) {
								AppCanvas.thirdImOnline = true;
							} else if (responses[responseIndex].getByteField((short) 1).byteValue() == 3) {
								AppCanvas.fourthImOnline = true;
							}
							break;
						} else if (responses[responseIndex].getByteField((short) 1).byteValue() == 2) {
							this.context.showDialog(responses[responseIndex].getStringField((short) 3).toString(), 36, UiDrawing.getStringResource(197), AppCanvas.screen, 2);
							this.roster.markImOffline(1);
							AppCanvas.firstImOnline = false;
						} else if (responses[responseIndex].getByteField((short) 1).byteValue() == 4) {
							this.context.showDialog(responses[responseIndex].getStringField((short) 3).toString(), 36, UiDrawing.getStringResource(333), AppCanvas.screen, 2);
							this.roster.markImOffline(2);
							AppCanvas.secondImOnline = false;
						} else if (responses[responseIndex].getByteField((short) 1).byteValue() == 6) {
							this.context.showDialog(responses[responseIndex].getStringField((short) 3).toString(), 36, UiDrawing.getStringResource(136), AppCanvas.screen, 2);
							this.roster.markImOffline(4);
							AppCanvas.thirdImOnline = false;
						} else if (responses[responseIndex].getByteField((short) 1).byteValue() == 3) {
							this.context.showDialog(responses[responseIndex].getStringField((short) 3).toString(), 36, UiDrawing.getStringResource(17), AppCanvas.screen, 2);
							this.roster.markImOffline(3);
							AppCanvas.fourthImOnline = false;
						}
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// Reply 301 is a server disconnect. run() also builds one when a request gets
					// no reply. A live session is reset; otherwise the pending messages are
					// discarded. Fields 2 to 4 replace the reconnect delay, timeout and attempt
					// count that run() uses in its reconnect loop.
					case 301:
						this.context.hideProgress();
						if (this.connection != null) {
							this.connection.close();
							this.connection = null;
							Main.connectionMode = AppCanvas.getIntSetting(10);
						}
						if (loggedIn) {
							this.pollWhenIdle = false;
							loggedIn = false;
							this.resetSession();
							if (responses[responseIndex].getStringField((short) 1) != null) {
								this.context.showDialog(responses[responseIndex].getStringField((short) 1), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
							}
						} else {
							this.context.pendingMessages.removeAllElements();
							if (responses[responseIndex].getStringField((short) 1) != null) {
								this.context.showDialog(responses[responseIndex].getStringField((short) 1), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 21);
							}
						}

						if (responses[responseIndex].getIntField((short) 2) != null) {
							AppCanvas.reconnectDelay = responses[responseIndex].getIntField((short) 2);
						}

						if (responses[responseIndex].getIntField((short) 3) != null) {
							AppCanvas.reconnectTimeout = responses[responseIndex].getIntField((short) 3);
						}

						if (responses[responseIndex].getIntField((short) 4) != null) {
							AppCanvas.reconnectAttempts = responses[responseIndex].getIntField((short) 4);
						}

						this.notified = true;
						this.notify();
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// A group record. If it is unsolicited or stale, the group is simply inserted.
					// An answer to 408 also refreshes the group chooser of the open form on screen
					// 57 or 52. For other requests the group is added only if its id is not in the
					// roster yet. During a full download (400) it is not saved on its own, because
					// the 403 handler saves everything.
					case 401:
						ProtocolMessage newGroup = new ProtocolMessage(responses[responseIndex].getStringField((short) 2), responses[responseIndex].getIntField((short) 1).intValue(), false, 0);
						if (requestPacket == null || (responses[responseIndex].getVersion() != requestPacket.getVersion() && responses[responseIndex].getVersion() > 0)) {
							this.roster.insertItem(newGroup, true, false);
							if (this.tabs.selected == 0) {
								this.context.refresh(AppCanvas.REGION_BODY);
							}
							break;
						}
						if (requestPacket.getId() == 408) {
							if (AppCanvas.screen == 57 || AppCanvas.screen == 52) {
								this.roster.insertItem(newGroup, true, false);
								// Searches the form from its last item toward the first for a type
								// 12 entry. The break at the end ends only this search and does
								// not leave the switch.
								for (int fieldIndex = this.context.form.getItemCount(); fieldIndex > 0; --fieldIndex) {
									if (this.context.form.getItemType(fieldIndex - 1) == 12) {
										int groupIndex = 0;
										this.roster.collectGroups();
										// The chooser lists two fixed entries, then every group,
										// and preselects the new group by name. For example, with
										// groups A, B and the new one, the list has five entries
										// and option 4 is selected.
										Token[] groupList = new Token[RosterList.groupItems.size() + 2];
										groupList[0] = new Token(UiDrawing.getStringResource(213), UiDrawing.getStringResource(213));
										Token noneGroup = new Token(UiDrawing.getStringResource(83), UiDrawing.getStringResource(83));
										noneGroup.underlined = true;
										groupList[1] = noneGroup;
										if (RosterList.groupItems.size() > 0) {
											for (int groupIndexLoop = 0; groupIndexLoop < RosterList.groupItems.size(); ++groupIndexLoop) {
												ProtocolMessage currentGroup = (ProtocolMessage) RosterList.groupItems.elementAt(groupIndexLoop);
												groupList[groupIndexLoop + 2] = new Token(currentGroup.groupName, String.valueOf(currentGroup.groupId));
												if (currentGroup.groupName.equals(newGroup.groupName)) {
													groupIndex = groupIndexLoop + 2;
												}
											}
										}
										FormEntry groupEntry = (FormEntry) this.context.form.items.elementAt(fieldIndex - 1);
										groupEntry.option = groupIndex;
										groupEntry.items = groupList;
										this.wakeUp();
										this.context.hideProgress();
										if (this.context.tabs.selected > 2) {
											AppCanvas.returnScreen = 66;
										}
										this.context.refresh(Integer.MAX_VALUE);
										break;
									}
								}
							} else {
								AppCanvas.screen = 10;
								this.context.hideProgress();
								this.roster.insertItem(newGroup, true, false);
							}
							this.notified = true;
							this.notify();
						} else {
							int itemIndex = this.roster.indexOfGroup(newGroup.groupId);
							if (itemIndex == -1) {
								this.roster.insertItem(newGroup, false, false);
							}
							if (requestPacket.id == 400) {
								this.context.refresh(Integer.MAX_VALUE);
								break;
							}
						}
						this.context.refresh(Integer.MAX_VALUE);
						RosterList.updateGroup(newGroup);
						break;
					// A contact record. A presence byte that is missing for any of fields 14, 18,
					// 22 or 16 becomes 99. Field 69 takes the first presence that is not 99,
					// checking the own handle and then IM handles 1 to 4. If every presence is 99,
					// it takes the first handle that is present. For example, own presence 99 with
					// IM 1 presence 3 gives "3".
					case 402:
						buddyRecord = new ProtocolMessage(null, 99, -1, 0);
						buddyRecord.setField(53, new StringBuffer().append(responses[responseIndex].getIntField((short) 1)).toString());
						if (responses[responseIndex].getIntField((short) 2) != null) {
							buddyRecord.setField(54, new StringBuffer().append(responses[responseIndex].getIntField((short) 2)).toString());
						}
						if (responses[responseIndex].getStringField((short) 3) != null) {
							buddyRecord.setField(4, responses[responseIndex].getStringField((short) 3));
						}
						if (responses[responseIndex].getStringField((short) 8) != null) {
							buddyRecord.setField(1, responses[responseIndex].getStringField((short) 8));
						}
						if (responses[responseIndex].getStringField((short) 12) != null) {
							buddyRecord.setField(57, responses[responseIndex].getStringField((short) 12));
							buddyRecord.setField(58, new StringBuffer().append(responses[responseIndex].getByteField(
									(short) 13).byteValue()).toString());
						}
						if (responses[responseIndex].getStringField((short) 14) != null) {
							buddyRecord.setField(59, responses[responseIndex].getStringField((short) 14));
							buddyRecord.setField(60, new StringBuffer().append(responses[responseIndex].getByteField((short) 15) != null ? responses[responseIndex].getByteField((short) 15).byteValue() : 99).toString());
						}
						if (responses[responseIndex].getStringField((short) 18) != null) {
							buddyRecord.setField(75, responses[responseIndex].getStringField((short) 18));
							buddyRecord.setField(76, new StringBuffer().append(responses[responseIndex].getByteField((short) 19) != null ? responses[responseIndex].getByteField((short) 19).byteValue() : 99).toString());
						}
						if (responses[responseIndex].getStringField((short) 22) != null) {
							buddyRecord.setField(79, responses[responseIndex].getStringField((short) 22));
							buddyRecord.setField(80, new StringBuffer().append(responses[responseIndex].getByteField((short) 23) != null ? responses[responseIndex].getByteField((short) 23).byteValue() : 99).toString());
						}
						if (responses[responseIndex].getStringField((short) 16) != null) {
							buddyRecord.setField(77, responses[responseIndex].getStringField((short) 16));
							buddyRecord.setField(78, new StringBuffer().append(responses[responseIndex].getByteField((short) 17) != null ? responses[responseIndex].getByteField((short) 17).byteValue() : 99).toString());
						}
						if (buddyRecord.ownHandle != null && buddyRecord.ownPresence != 99) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.ownPresence).toString());
						} else if (buddyRecord.im1Handle != null && buddyRecord.im1Presence != 99) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im1Presence).toString());
						} else if (buddyRecord.im2Handle != null && buddyRecord.im2Presence != 99) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im2Presence).toString());
						} else if (buddyRecord.im3Handle != null && buddyRecord.im3Presence != 99) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im3Presence).toString());
						} else if (buddyRecord.im4Handle != null && buddyRecord.im4Presence != 99) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im4Presence).toString());
						} else if (buddyRecord.ownHandle != null) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.ownPresence).toString());
						} else if (buddyRecord.im1Handle != null) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im1Presence).toString());
						} else if (buddyRecord.im2Handle != null) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im2Presence).toString());
						} else if (buddyRecord.im3Handle != null) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im3Presence).toString());
						} else if (buddyRecord.im4Handle != null) {
							buddyRecord.setField(69, new StringBuffer().append(buddyRecord.im4Presence).toString());
						}
						if (responses[responseIndex].getStringField((short) 27) != null) {
							buddyRecord.setField(2, responses[responseIndex].getStringField((short) 27));
						}
						if (responses[responseIndex].getStringField((short) 28) != null) {
							buddyRecord.setField(90, responses[responseIndex].getStringField((short) 28));
						}
						// A contact that is unsolicited, stale, or answers a request other than
						// 405, 407 or 413 replaces any roster item with the same id. It is saved
						// to storage only when it has a handle or a phone number and the request
						// in flight is not the full download.
						if (requestPacket == null || responses[responseIndex].getVersion() != requestPacket.getVersion() && responses[responseIndex].getVersion() > 0 || requestPacket.getId() != 405 && requestPacket.getId() != 407 && requestPacket.getId() != 413) {
							int removeIndex = this.roster.indexOfContact(responses[responseIndex].getIntField((short) 1).intValue());
							if (removeIndex != -1) {
								this.roster.removeItem(this.roster.getItem(removeIndex));
							}
							this.roster.insertItem(buddyRecord, false, false);
							if (requestPacket != null && requestPacket.id != 400 && (buddyRecord.ownHandle != null && !buddyRecord.ownHandle.equals("") || buddyRecord.phoneNumber != null && !buddyRecord.phoneNumber.equals(""))) {
								RosterList.updateRecord(buddyRecord);
							}
							if (this.currentPacket != null && this.currentPacket.getId() != 400) {
								this.context.refresh(AppCanvas.REGION_BODY);
							}
							break;
						}
						
						// An answer to an add (405), edit (407) or accepted request (413). An edit
						// removes the old selected contact first, and an accepted request drops
						// the first invitation. In a chat tab whose title equals the contact's
						// handle, the tab's entry is replaced so it shows the new record.
						this.context.hideProgress();
						if (requestPacket.getId() == 407) {
							this.roster.removeItem(this.context.selectedContact);
						}
						if (requestPacket.getId() == 413) {
							synchronized (this.context.invitations) {
								if (this.context.invitations != null && this.context.invitations.size() > 0) {
									this.context.invitations.removeElementAt(0);
								}
							}
							this.context.closeForm();
						}
						this.roster.insertItem(buddyRecord, true, false);
						if (this.tabs.getItemKind(this.tabs.selected) == 3) {
							AppCanvas.screen = 6;
							if (this.tabs.getChat(this.tabs.selected).title != null && this.tabs.getChat(this.tabs.selected).title.equals(buddyRecord.ownHandle)) {
								this.tabs.getChat(this.tabs.selected).entry = buddyRecord;
							}
						} else {
							this.tabs.selectItem(this.tabs.selected);
						}
						if (buddyRecord.ownHandle != null && !buddyRecord.ownHandle.equals("") || buddyRecord.phoneNumber != null && !buddyRecord.phoneNumber.equals("")) {
							RosterList.updateRecord(buddyRecord);
						}
						requestPacket = null;
						this.notified = true;
						this.notify();
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// The end of a full download. The whole roster is saved, and only if that
					// works is the 420 state held in pendingSyncState saved as the new list
					// version and time. This relies on a 420 reply having arrived earlier during
					// the same 400 request. Idle polling then starts, as in the 419
					// acknowledgement.
					case 403:
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							this.context.waitDialog.setText(UiDrawing.getStringResource(234));
							this.context.refresh(Integer.MAX_VALUE);
							if (RosterList.saveAllItems()) {
								AppCanvas.saveSyncState(pendingSyncState.getIntField((short) 1).intValue(), pendingSyncState.getLongField((short) 2).longValue());
							}
							this.context.hideProgress();
							this.context.switchTab(0);
							if (AppCanvas.getIntSetting(10) == -1) {
								AppCanvas.setIntSetting(10, Main.connectionMode);
							}
							this.pollWhenIdle = true;
							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						}
						break;
					// Any byte field the server left out is passed as -1.
					case 404:
						this.roster.updateItemFields(responses[responseIndex].getIntField((short) 1).intValue(), responses[responseIndex].getByteField((short) 2) != null ? responses[responseIndex].getByteField((short) 2).byteValue() : -1, responses[responseIndex].getByteField((short) 3) != null ? responses[responseIndex].getByteField((short) 3).byteValue() : -1, responses[responseIndex].getByteField((short) 5) != null ? responses[responseIndex].getByteField((short) 5).byteValue() : -1, responses[responseIndex].getByteField((short) 4) != null ? responses[responseIndex].getByteField((short) 4).byteValue() : -1, responses[responseIndex].getByteField((short) 7) != null ? responses[responseIndex].getByteField((short) 7).byteValue() : -1);
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// Removes the contact with this id from the roster and from storage, and also
					// closes any tab that matches its own handle. Nothing happens when the id is
					// not in the roster.
					case 406:
						synchronized (this) {
							int indexOfContact = this.roster.indexOfContact(responses[responseIndex].getIntField((short) 1).intValue());
							if (indexOfContact != -1) {
								ProtocolMessage contact = this.roster.getItem(indexOfContact);
								if (contact.ownHandle != null) {
									int indexOfItem = this.tabs.indexOfContact(contact.ownHandle);
									if (indexOfItem != -1) {
										this.tabs.removeItem(indexOfItem);
									}
								}
								this.roster.removeItem(contact);
								RosterList.deleteRecord(contact);
							}
						}
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// Each invitation is stored as a two-element array of reply fields 1 and 2.
					// The 413 and 414 acknowledgements remove them from the front of the queue.
					case 412:
						synchronized (this.context.invitations) {
							String[] inviteData = new String[]{responses[responseIndex].getStringField((short) 1), responses[responseIndex].getStringField((short) 2)};
							this.context.invitations.addElement(inviteData);
						}
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// During a full download the state is held until the 403 handler has saved the
					// roster. Otherwise it is saved only if a list version was stored before.
					case 420:
						if (requestPacket != null && requestPacket.id == 400) {
							pendingSyncState = responses[responseIndex];
						} else {
							if (AppCanvas.getSyncSetting(1) != null) {
								AppCanvas.saveSyncState(responses[responseIndex].getIntField((short) 1).intValue(), responses[responseIndex].getLongField((short) 2).longValue());
							}
						}
						break;
					// A missing contact id becomes -1 and missing text becomes "". When the reply
					// carries field 3, the sync time advances while the saved list version stays
					// the same.
					case 421:
						this.roster.setContactStatusText(responses[responseIndex].getIntField((short) 1) != null ? responses[responseIndex].getIntField((short) 1).intValue() : -1, responses[responseIndex].getStringField((short) 2) != null ? responses[responseIndex].getStringField((short) 2) : "");
						if (this.tabs.selected == 0) {
							this.context.refresh(AppCanvas.REGION_BODY);
						}
						if (responses[responseIndex].getStringField((short) 3) != null) {
							AppCanvas.saveSyncState(Integer.parseInt(AppCanvas.getSyncSetting(1)), responses[responseIndex].getLongField((short) 3).longValue());
						}
						break;
					// Messages with empty text are dropped. If tab 1 is not showing, it is flagged
					// once and the tab bar is redrawn.
					case 422:
						if (responses[responseIndex].getStringField((short) 4) != null && !responses[responseIndex].getStringField((short) 4).equals("")) {
							this.context.messages.addMessage(responses[responseIndex].getIntField((short) 1).intValue(), responses[responseIndex].getByteField((short) 2).byteValue(), responses[responseIndex].getStringField((short) 3), responses[responseIndex].getStringField((short) 4));
							if (this.tabs.selected == 1) {
								this.context.refresh(AppCanvas.REGION_BODY);
							} else if (!((Tab) this.tabs.items.elementAt(1)).isFlagged()) {
								((Tab) this.tabs.items.elementAt(1)).setFlagged(true);
								this.context.updateTabs();
							}
						}
						break;
					case 423:
						this.roster.setContactAvatar(responses[responseIndex].getIntField((short) 1) != null ? responses[responseIndex].getIntField((short) 1).intValue() : -1, responses[responseIndex].getStringField((short) 2) != null ? responses[responseIndex].getStringField((short) 2) : "");
						if (responses[responseIndex].getStringField((short) 3) != null) {
							AppCanvas.saveSyncState(Integer.parseInt(AppCanvas.getSyncSetting(1)), responses[responseIndex].getLongField((short) 3).longValue());
						}
						if (this.tabs.selected == 0) {
							this.context.refresh(AppCanvas.REGION_BODY);
						}
						break;
					// A value of 3 or 2 in field 3 creates an entry of kind 4 when field 9 is
					// present and kind 1 otherwise, and it is keyed by the text in field 4 rather
					// than by a contact id. Every other value creates a kind 1 entry with the
					// contact id from field 5, or -1.
					case 500:
						if (responses[responseIndex].getByteField((short) 3).byteValue() == 3 || responses[responseIndex].getByteField((short) 3).byteValue() == 2) {
							this.tabs.addOrUpdateEntry(responses[responseIndex].getByteField((short) 9) != null ? 4 : 1, -1, responses[responseIndex].getStringField((short) 8), responses[responseIndex].getByteField((short) 1).byteValue(), null, responses[responseIndex].getStringField((short) 2), responses[responseIndex].getByteField((short) 3).byteValue(), responses[responseIndex].getStringField((short) 4), responses[responseIndex].getStringField((short) 11), responses[responseIndex].getShortField((short) 6).shortValue());
						} else {
							this.tabs.addOrUpdateEntry(1, responses[responseIndex].getIntField((short) 5) != null ? responses[responseIndex].getIntField((short) 5).intValue() : -1, responses[responseIndex].getStringField((short) 8), responses[responseIndex].getByteField((short) 1).byteValue(), responses[responseIndex].getStringField((short) 2), responses[responseIndex].getStringField((short) 2), responses[responseIndex].getByteField((short) 3).byteValue(), null, responses[responseIndex].getStringField((short) 11), responses[responseIndex].getShortField((short) 6).shortValue());
						}
						this.context.refresh(Integer.MAX_VALUE);
						break;
					case 502:
						this.context.showIncoming(responses[responseIndex]);
						this.context.refresh(Integer.MAX_VALUE);
						break;
					case 503:
						AppCanvas.accountCount = responses[responseIndex].getIntField((short) 1);
						if (AppCanvas.screen == 10) {
							this.context.refresh(AppCanvas.REGION_BODY);
						}
						break;
					case 603:
						if (responses[responseIndex].getStringField((short) 1) != null) {
							AppCanvas.newsTitle = responses[responseIndex].getStringField((short) 1).toString();
						}
						if (responses[responseIndex].getStringField((short) 2) != null) {
							AppCanvas.newsText = responses[responseIndex].getStringField((short) 2).toString();
						}
						AppCanvas.layoutSizes();
						if (this.tabs.selected == 0) {
							this.context.refresh(AppCanvas.REGION_BODY);
						}
						break;
					// Adds a row with field 1 as its text and "(field 4/field 3)" beside it; for
					// example, 3 and 20 show as "(3/20)". This also marks the list as still
					// loading.
					case 701:
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							AppCanvas.roomListEnded = false;
							this.context.roomList.addRow(1, responses[responseIndex].getStringField((short) 1), new StringBuffer().append("(").append(responses[responseIndex].getIntField((short) 4)).append("/").append(responses[responseIndex].getIntField((short) 3)).append(")").toString());
						}
						break;
					// The end of the room list. In search mode three action rows are added. A list
					// with only one row (the header) is replaced by a single row and the method
					// leaves through the break. Otherwise the header row gets a "page
					// current/total" suffix, and rows to move forward or back are added where such
					// pages exist. For example, page 2 of 5 gets both rows.
					case 702:
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							this.context.hideProgress();
							if (this.context.roomList.searchMode) {
								this.context.roomList.addRow(3, UiDrawing.getStringResource(195), null);
								this.context.roomList.addRow(3, UiDrawing.getStringResource(261), null);
								this.context.roomList.addRow(3, UiDrawing.getStringResource(85), null);
							} else if (this.context.roomList.rows != null && this.context.roomList.rows.size() == 1) {
								this.context.roomList.rows.removeAllElements();
								this.context.roomList.addRow(2, UiDrawing.getStringResource(209), null);
								this.context.roomList.selected = 0;
								this.context.roomList.layout();
								this.context.roomList.show();
								AppCanvas.screen = 55;
								AppCanvas.roomListEnded = true;
								this.notified = true;
								this.notify();
								this.context.refresh(Integer.MAX_VALUE);
								break;
							} else {
								if (this.context.roomList.rows != null && this.context.roomList.rows.size() > 0) {
									Line firstLine = (Line) this.context.roomList.rows.elementAt(0);
									if (firstLine.type == 2) {
										firstLine.text = new StringBuffer().append(firstLine.text).append(" ").append(UiDrawing.getStringResource(224)).append(AppCanvas.roomPage).append("/").append(responses[responseIndex].getByteField((short) 1).byteValue()).toString();
									}
								}
								if (AppCanvas.roomPage < responses[responseIndex].getByteField((short) 1).byteValue()) {
									this.context.roomList.addRow(3, UiDrawing.getStringResource(207), null);
								}
								if (AppCanvas.roomPage > 1) {
									this.context.roomList.addRow(3, UiDrawing.getStringResource(231), null);
								}
							}
							this.context.roomList.selected = 0;
							this.context.roomList.layout();
							this.context.roomList.show();
							if (this.tabs.selected == 2) {
								AppCanvas.screen = 55;
								AppCanvas.roomListEnded = true;
							}
							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						}
						break;
					// Fields 2, 3 and 4 list members, owners and moderators, with every name ended
					// by ';'. For example, "ann;bob;" gives ann and bob, because each pass jumps
					// to the semicolon and the loop increment steps past it. A name without a
					// closing ';' makes indexOf return -1, and substring then throws. The owner
					// check runs last, so an owner who is also a moderator ends up with the owner
					// entry.
					case 708:
					case 755:
						boolean enabled = true;
						MenuList menuList = new MenuList(44, UiDrawing.getStringResource(319));
						Vector ownerArray = new Vector();
						for (int ownerStart = 0; responses[responseIndex].getStringField((short) 3) != null && ownerStart < responses[responseIndex].getStringField((short) 3).length(); ++ownerStart) {
							int semicolonIndex = responses[responseIndex].getStringField((short) 3).indexOf(";", ownerStart);
							String ownerName = responses[responseIndex].getStringField((short) 3).substring(ownerStart, semicolonIndex);
							ownerArray.addElement(ownerName);
							ownerStart = semicolonIndex;
						}
						Vector moderatorArray = new Vector();
						for (int modStart = 0; responses[responseIndex].getStringField((short) 4) != null && modStart < responses[responseIndex].getStringField((short) 4).length(); ++modStart) {
							int modSemicolon = responses[responseIndex].getStringField((short) 4).indexOf(";", modStart);
							String modName = responses[responseIndex].getStringField((short) 4).substring(modStart, modSemicolon);
							moderatorArray.addElement(modName);
							modStart = modSemicolon;
						}
						int memberIndex = 0;
						// When the return screen is 44, the member entries are added disabled.
						if (AppCanvas.returnScreen == 44) {
							enabled = false;
						}
						for (; responses[responseIndex].getStringField((short) 2) != null && memberIndex < responses[responseIndex].getStringField((short) 2).length(); ++memberIndex) {
							int nameEnd = responses[responseIndex].getStringField((short) 2).indexOf(";", memberIndex);
							String memberName = responses[responseIndex].getStringField((short) 2).substring(memberIndex, nameEnd);
							menuList.addItem(74, memberName, (byte) 1, null, 3, enabled, null);
							for (int modIdx = 0; modIdx < moderatorArray.size(); ++modIdx) {
								if (memberName.equals(moderatorArray.elementAt(modIdx).toString())) {
									menuList.setItem(menuList.getItemCount() - 1, 73, memberName, (byte) 1, null, 2, null, enabled);
									break;
								}
							}
							for (int ownerIdx = 0; ownerIdx < ownerArray.size(); ++ownerIdx) {
								if (memberName.equals(ownerArray.elementAt(ownerIdx).toString())) {
									menuList.setItem(menuList.getItemCount() - 1, 72, memberName, (byte) 1, null, 1, null, enabled);
									break;
								}
							}
							memberIndex = nameEnd;
						}
						menuList.reset();
						if (menuList.getItemCount() > 0) {
							this.context.popups.addElement(menuList);
						} else {
							this.context.showDialog(UiDrawing.getStringResource(212), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
						}
						this.notified = true;
						this.notify();
						this.context.hideProgress();
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// Only an answer to request 751 clears the second title argument and wakes
					// run(). Any other 750 reply passes field 2 through.
					case 750:
						if (requestPacket != null && requestPacket.getId() == 751 && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							this.context.hideProgress();
							this.tabs.setGroupChatTitle(responses[responseIndex].getStringField((short) 1), null);
							this.notified = true;
							this.notify();
						} else {
							this.tabs.setGroupChatTitle(responses[responseIndex].getStringField((short) 1), responses[responseIndex].getStringField((short) 2));
						}
						this.context.closeForm();
						break;
					// With text in field 2, a three-button dialog asks first. Without it, the
					// named chat is joined at once.
					case 804:
						AppCanvas.inviteName = responses[responseIndex].getStringField((short) 1);
						if (responses[responseIndex].getStringField((short) 2) != null) {
							this.context.showDialog(responses[responseIndex].getStringField((short) 2), 28, UiDrawing.getStringResource(71), AppCanvas.screen, 3);
						} else {
							this.context.joinChat(AppCanvas.inviteName);
						}
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							this.context.hideProgress();
							this.notified = true;
							this.notify();
						}
						this.context.refresh(Integer.MAX_VALUE);
						break;
					case 806:
						this.context.popups.removeAllElements();
						this.context.form = new ItemListScreen(UiDrawing.getStringResource(23), 53, responses[responseIndex].getStringField((short) 1));
						AppCanvas.pageData = responses[responseIndex].getStringField((short) 2);
						AppCanvas.screen = 53;
						this.context.refresh(Integer.MAX_VALUE);
						break;
					case 902:
						AppCanvas.tickerText = responses[responseIndex].getStringField((short) 1);
						AppCanvas.layoutSizes();
						this.context.refresh(AppCanvas.REGION_BODY);
						break;
					// The reply is stored in accountForm for sendImAccounts. imNetwork chooses the
					// network, from 85 for the first to 88 for the fourth. An unconfigured network
					// opens the account form on screen 22, and a configured one pushes the IM menu
					// as a popup.
					case 906:
						if (requestPacket != null && (responses[responseIndex].getVersion() == requestPacket.getVersion() || responses[responseIndex].getVersion() <= 0)) {
							this.context.hideProgress();
							this.context.accountForm = responses[responseIndex];
							if (this.context.imNetwork == 85) {
								if (!AppCanvas.firstImConfigured) {
									this.context.form = new ItemListScreen(UiDrawing.getStringResource(198), 22, UiDrawing.getStringResource(197));
									AppCanvas.screen = 22;
									this.context.closeForm();
								} else {
									this.context.popups.addElement(this.context.createImMenu());
								}
							} else if (this.context.imNetwork == 86) {
								if (!AppCanvas.secondImConfigured) {
									this.context.form = new ItemListScreen(UiDrawing.getStringResource(334), 22, UiDrawing.getStringResource(333));
									AppCanvas.screen = 22;
									this.context.closeForm();
								} else {
									this.context.popups.addElement(this.context.createImMenu());
								}
							} else if (this.context.imNetwork == 88) {
								if (!AppCanvas.fourthImConfigured) {
									this.context.form = new ItemListScreen(UiDrawing.getStringResource(18), 22, UiDrawing.getStringResource(17));
									AppCanvas.screen = 22;
									this.context.closeForm();
								} else {
									this.context.popups.addElement(this.context.createImMenu());
								}
							} else if (this.context.imNetwork == 87) {
								if (!AppCanvas.thirdImConfigured) {
									this.context.form = new ItemListScreen(UiDrawing.getStringResource(137), 22, UiDrawing.getStringResource(136));
									AppCanvas.screen = 22;
									this.context.closeForm();
								} else {
									this.context.popups.addElement(this.context.createImMenu());
								}
							}
							this.notified = true;
							this.notify();
							this.context.refresh(Integer.MAX_VALUE);
						}
						break;
					// The int in field 1 chooses one of eleven menu lists, and any other value
					// drops the item. These lists are emptied on each 203 login.
					case 911:
						int category = responses[responseIndex].getIntField((short) 1);
						MenuItem menuItem = new MenuItem(-1, responses[responseIndex].getStringField((short) 3).toString(), (byte) 1, null, responses[responseIndex].getIntField((short) 2).intValue(), responses[responseIndex].getStringField((short) 4).toString(), false);
						switch (category) {
						case 1:
							AppCanvas.category1Items.addElement(menuItem);
							break;
						case 2:
							AppCanvas.category2Items.addElement(menuItem);
							break;
						case 3:
							AppCanvas.category3Items.addElement(menuItem);
							break;
						case 4:
							AppCanvas.category4Items.addElement(menuItem);
							break;
						case 5:
							AppCanvas.category5Items.addElement(menuItem);
							break;
						case 6:
							AppCanvas.category6Items.addElement(menuItem);
							break;
						case 7:
							AppCanvas.category7Items.addElement(menuItem);
							break;
						case 8:
							AppCanvas.category8Items.addElement(menuItem);
							break;
						case 9:
							AppCanvas.category9Items.addElement(menuItem);
							break;
						case 10:
							AppCanvas.category10Items.addElement(menuItem);
							break;
						case 11:
							AppCanvas.category11Items.addElement(menuItem);
						}
						break;
					case 914:
						synchronized (ImageGrid.cache) {
							ImageGrid.addImage(responses[responseIndex].getStringField((short) 1), responses[responseIndex].getStringField((short) 2), responses[responseIndex].getStringField((short) 3), responses[responseIndex].getBytesField((short) 4));
							this.context.refreshImages();
						}
						this.notified = true;
						this.notify();
						this.context.refresh(Integer.MAX_VALUE);
						break;
					case 915:
						ImageGrid.reloadImages();
						break;
					case 916:
						this.context.showLink(responses[responseIndex].getStringField((short) 1), responses[responseIndex].getStringField((short) 2));
						break;
					case 918:
						this.context.openUrl(responses[responseIndex].getStringField((short) 1).toString(), null, responses[responseIndex].getByteField((short) 2).byteValue() == 1);
						this.context.open(responses[responseIndex].getStringField((short) 1).toString(), null);
						break;
					// A server command. 1 selects tab 0, 2 reloads the theme and caches, and 3
					// reloads the images. 4 switches to a fixed language and logs out with request
					// 300, and 5 closes the form and menu and restarts the UI.
					case 920:
						switch (responses[responseIndex].getIntField((short) 1).intValue()) {
						case 1:
							this.context.tabs.selectItem(0);
							break;
						case 2:
							AppCanvas.theme = AppCanvas.loadTheme(true);
							UiDrawing.clearImageCache();
							this.roster.loadColors();
							this.tabs.loadColors();
							AppCanvas.colorCache.clear();
							break;
						case 3:
							ImageGrid.reloadImages();
							break;
						case 4:
							AppCanvas.language = "en-US";
							AppCanvas.languageIndex = AppCanvas.findLanguage(AppCanvas.language);
							AppCanvas.applyLanguage(AppCanvas.language);
							this.context.closeForm();
							this.context.closeMenu();
							this.context.showNotice(UiDrawing.getStringResource(174));
							this.sendEmpty((short) 300);
							break;
						case 5:
							this.context.closeForm();
							this.context.closeMenu();
							this.context.restartUi();
						}
						this.context.refresh(Integer.MAX_VALUE);
						break;
					// The theme is saved first and then swapped together with its caches under
					// themeLock, so drawing code holding that lock sees the old set or the new
					// one, never a mix.
					case 1000:
						AppCanvas.saveTheme(responses[responseIndex]);
						synchronized (AppCanvas.themeLock) {
							AppCanvas.theme = responses[responseIndex];
							UiDrawing.clearImageCache();
							this.roster.loadColors();
							this.tabs.loadColors();
							AppCanvas.colorCache.clear();
						}
						this.context.refresh(Integer.MAX_VALUE);
					}
				}
			} else if (requestPacket != null) {
				this.context.hideProgress();
				this.context.showDialog(new StringBuffer().append(UiDrawing.getStringResource(263)).append(UiDrawing.getStringResource(312)).toString(), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
			}
			return;
		}
	}

	/**
	 * The last resort when handling a reply throws. It shows the message (or a fixed text on
	 * screen 49 or 15), restores the saved connection mode, and resets the session if logged in.
	 * It also sends the port stage back to 1.
	 */
	public void handleError(String message) {
		this.context.hideProgress();

		if (AppCanvas.screen != 49 && AppCanvas.screen != 15) {
			this.context.showDialog(new StringBuffer().append(UiDrawing.getStringResource(311)).append(UiDrawing.getStringResource(264)).append(message).toString(), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
		} else {
			this.context.showDialog(UiDrawing.getStringResource(263), AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen, 2);
		}

		if (this.connection != null) {
			this.connection.close();
			this.connection = null;
			Main.connectionMode = AppCanvas.getIntSetting(10);
		}

		if (loggedIn) {
			this.pollWhenIdle = false;
			loggedIn = false;
			this.resetSession();
		}

		this.context.onConnectionLost();
		connectAttempt = 1;
		this.context.refresh(Integer.MAX_VALUE);
	}

	/**
	 * Replaces the tab manager, message list, image grid and room list with new instances,
	 * starting each thread. this.tabs is pointed at the new manager so later handlers use it. The
	 * login form on screen 15 is then rebuilt, and the saved credentials are filled in only when
	 * setting 1 equals 1.
	 */
	public void resetSession() {
		synchronized (this) {
			this.context.contactView.resetItems();
			this.context.tabs = new TabManager(this.context, this.context.contactView);
			this.context.tabs.start();
			this.tabs = this.context.tabs;
			this.context.messages = new MessageList(this.context);
			this.context.messages.start();
			this.context.imageLoader = new ImageGrid(this.context);
			this.context.imageLoader.start();
			this.context.roomList = new RoomList();
			pendingSyncState = null;
			this.context.closeForm();
			PageView.history = new Vector();
			AppCanvas.screen = 15;
			this.context.form = new ItemListScreen(UiDrawing.getStringResource(175), AppCanvas.screen, null);
			loadCredentials();
			this.context.form.setInputValues(AppCanvas.getIntSetting(1) == 1 ? credentials[0] : null, AppCanvas.getIntSetting(1) == 1 ? credentials[1] : null);
		}
	}

	/**
	 * Only the head of the queue is checked. For example, a matching packet behind another request
	 * gives false.
	 */
	public boolean hasPendingPacket(short id) {
		synchronized (this.requestQueue) {
			Enumeration pending = this.requestQueue.elements();
			return pending.hasMoreElements()
					&& ((Packet) pending.nextElement()).id == id;
		}
	}

	/**
	 * The worker loop. On each pass it checks the popup and notice timers, takes a request or
	 * decides on an idle poll, connects, and exchanges. It then dispatches the replies, or turns a
	 * failure into a 301 or 0 packet. The version stamp is requestVersion % 32767 + 1; for
	 * example, requestVersion 4 stamps version 5.
	 */
	public void run() {
		long lastRequestTime = 0;
		short requestVersion = 0;
		while (true) {
			// A pending popup is closed about 5 s after this loop first sees it, and the UI then
			// moves to tab 3. The start time is kept in AppCanvas.timerStart, which the notice
			// timer also uses.
			if (AppCanvas.popupPending) {
				if (AppCanvas.timerStart == 0L) {
					AppCanvas.timerStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - AppCanvas.timerStart > 5000L) {
					AppCanvas.screen = 10;
					AppCanvas.popupMessage = null;
					AppCanvas.returnScreen = 0;
					this.context.switchTab(3);
					AppCanvas.popupPending = false;
					this.context.closeMenu();
					this.context.hidePopup();
					this.context.refresh(Integer.MAX_VALUE);
				}
			}

			// The oldest notice is dropped once noticeSeconds have passed since the timer started.
			if (AppCanvas.noticeTimerActive) {
				if (AppCanvas.timerStart == 0L) {
					AppCanvas.timerStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - AppCanvas.timerStart > AppCanvas.noticeSeconds * 1000) {
					AppCanvas.noticeTimerActive = false;
					if (AppCanvas.notices.size() > 0) {
						AppCanvas.notices.removeElementAt(0);
					}
					this.context.refresh(Integer.MAX_VALUE);
				}
			}

			synchronized (this.requestQueue) {
				if (this.requestQueue.isEmpty()) {
					// when idle after login, poll the gateway periodically
					if (this.pollWhenIdle && System.currentTimeMillis() - lastRequestTime > (Main.connectionMode == Main.httpMode ? 5000 : 60000)) {
						if (Main.connectionMode == Main.httpMode) {
							this.currentPacket = null;
						} else if (Main.connectionMode == Main.socketMode) {
							this.currentPacket = new Packet((short) 2);
							this.currentPacket.setVersion((short) (requestVersion % 32767 + 1));
						}
					} else {
						try {
							// Waiting at most one second keeps the timers above checked at least
							// once a second. The continue then skips the version increment, so
							// idle waits use up no version numbers.
							this.requestQueue.wait(1000L);
						} catch (Exception ignored) {
						}
						continue;
					}
				} else {
					// The head is stamped before it is removed, so any reply version check
					// compares against the number sent with it.
					this.currentPacket = (Packet) this.requestQueue.firstElement();
					this.currentPacket.setVersion((short) (requestVersion % 32767 + 1));
					this.requestQueue.removeElementAt(0);
				}
			}

			// Cleared here so that only handlers working on this request can stop the socket wait
			// below.
			this.notified = false;
			try {
				if (!this.ensureConnected()) {
					if (AppCanvas.screen != 13) {
						// Reconnect loop. It waits reconnectDelay seconds between tries and
						// retries reconnectAttempts times. Success puts the count back to 3. If
						// every try fails, the count ends at 0 and the exception with string
						// resource 267 becomes an error reply through the catch below. A count
						// that is already 0 throws at once.
						while (AppCanvas.reconnectAttempts > 0) {
							try {
								// wait(0) would wait for the next request, not for no time
								synchronized (this.requestQueue) {
									if (AppCanvas.reconnectDelay > 0) {
										this.requestQueue.wait(AppCanvas.reconnectDelay * 1000);
									}
								}
							} catch (Exception ignored) {
							}
							if (this.ensureConnected()) {
								AppCanvas.reconnectAttempts = 3;
								break;
							}
							--AppCanvas.reconnectAttempts;
						}
						if (AppCanvas.reconnectAttempts == 0) {
							throw new Exception(UiDrawing.getStringResource(267));
						}
					} else {
						throw new Exception(UiDrawing.getStringResource(266));
					}
				}

				// The exchange and the wait both hold this monitor, and wait() releases it so that
				// a reply delivered from another thread can run processResponses.
				synchronized (this) {
					Packet[] responses = null;
					if (this.currentPacket != null && this.currentPacket.getId() == 999) {
						responses = this.connection.exchangeBinary(this.currentPacket);
					} else {
						responses = this.connection.exchange(this.currentPacket);
					}

					// Lookups (999) and keep-alives (998) do not reset the idle timer. Every other
					// exchange, including the HTTP null poll, does.
					if (this.currentPacket == null || this.currentPacket.getId() != 999 && this.currentPacket.getId() != 998) {
						lastRequestTime = System.currentTimeMillis();
					}

					// A null result in socket mode means the reply will come later. A full
					// download waits up to 90 s and anything else up to 60 s. If no handler set
					// notified by then, the request is treated as timed out.
					if (Main.connectionMode == Main.socketMode && responses == null) {
						try {
							if (this.currentPacket.getId() == 400) {
								this.wait(90000L);
							} else {
								this.wait(60000L);
							}
						} catch (Exception ignored) {
						}

						if (!this.notified) {
							// Outside screens 49 and 54 a timeout becomes a 301 disconnect that
							// names the request id. On those two screens the connection is dropped
							// instead, the stage is raised from 1 to 2 or from 2 to 3, and the
							// same packet is queued again. ensureConnected then tries the other
							// port, and after that HTTP.
							if (AppCanvas.screen != 49 && AppCanvas.screen != 54) {
								Packet errorPacket = new Packet((short) 301);
								errorPacket.addField(new TypedValue((short) 1, new StringBuffer().append(UiDrawing.getStringResource(265)).append(this.currentPacket.getId()).toString()));
								try {
									this.processResponses(new Packet[] { errorPacket });
								} catch (Exception ex) {
									this.handleError(ex.getMessage());
								}
							} else {
								if (connectAttempt == 1) {
									this.connection.close();
									this.connection = null;
									connectAttempt = 2;
									this.enqueue(this.currentPacket);
								} else if (connectAttempt == 2) {
									this.connection.close();
									this.connection = null;
									connectAttempt = 3;
									this.enqueue(this.currentPacket);
								}
								this.notified = true;
								this.notify();
							}
						}
					} else if (Main.connectionMode != Main.httpMode && this.currentPacket.getId() != 999 && this.currentPacket.getId() != 998) {
						if (loggedIn) {
							Packet errorPacket = new Packet((short) 301);
							errorPacket.addField(new TypedValue((short) 1, new StringBuffer().append(UiDrawing.getStringResource(265)).append(this.currentPacket.getId()).toString()));
							try {
								this.processResponses(new Packet[] { errorPacket });
							} catch (Exception ex) {
								this.handleError(ex.getMessage());
							}
						} else if (AppCanvas.screen != 13) {
							if (connectAttempt == 1) {
								this.connection.close();
								this.connection = null;
								connectAttempt = 2;
								this.enqueue(this.currentPacket);
							} else if ((AppCanvas.screen == 49 || AppCanvas.screen == 54) && connectAttempt == 2) {
								this.connection.close();
								this.connection = null;
								connectAttempt = 3;
								this.enqueue(this.currentPacket);
							}
							this.notified = true;
							this.notify();
						} else {
							Packet errorPacket = new Packet((short) 301);
							errorPacket.addField(new TypedValue((short) 1, new StringBuffer().append(UiDrawing.getStringResource(266)).append(this.currentPacket.getId()).toString()));
							try {
								this.processResponses(new Packet[] { errorPacket });
							} catch (Exception ex) {
								this.handleError(ex.getMessage());
							}
						}
					} else {
						// HTTP results, and lookup or keep-alive results in socket mode, are
						// dispatched as they arrived.
						try {
							this.processResponses(responses);
						} catch (Exception ex) {
							this.handleError(ex.getMessage());
						}
					}
				}
			} catch (Exception ex) {
				Packet errorPacket = new Packet((short) 0);
				errorPacket.addField(new TypedValue((short) 2, ex.getMessage()));
				try {
					this.processResponses(new Packet[] { errorPacket });
				} catch (Exception nested) {
					this.handleError(ex.getMessage());
				}
			}

			// The counter advances after every request that reached the exchange stage, whether it
			// succeeded, failed or was queued again. A retried packet therefore gets a new version
			// when it is taken again.
			++requestVersion;
		}
	}

	/**
	 * Holds the user name in slot 0 and the password in slot 1. loadCredentials replaces the whole
	 * array, and sendLogin, the reply handlers and resetSession read it from several threads.
	 */
	public static String[] credentials;
}
