package unnamed;

import com.quavovia.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling form of ListEntry2 entries built for one screen type. Entry types as drawn: 0, 1, 3
 * and 9 boxed fields; 2 captions; 4 spacers; 5 gradient boxes; 6 rows with a state sprite; 10
 * underlined links; 12 dropdowns; 15 images; 16 text with an image. topIndex and bottomIndex bound
 * the visible window.
 */
public class ItemListScreen
{
	public Vector items;
	public String title;
	public int type;
	private int selectedIndex;
	private int topIndex;
	private int bottomIndex;
	private int scrollMode;
	public int headerCount;

	private static int headerHeight;
	private static int itemHeight;
	private static int spacerHeight = 3;
	private static int lineHeight;
	private static int rowHeight;
	private static int bodyRowHeight;

	/**
	 * Computed once at class load from the screen width then. A 176 px screen gives wrapWidth 170
	 * and labelWidth 150.
	 */
	private static int wrapWidth = com.quavovia.Roshan.AppCanvas.screenWidth - 6;
	private static int labelWidth = ItemListScreen.wrapWidth - 20;

	private static int[] headerGradient;
	private static int[] gradientColors;
	private static int imageHeight;
	/**
	 * Read by type-30 screens and type-16 rows: string field 1 and image bytes in field 3.
	 */
	public static Packet resources = null;

	public ItemListScreen(final String title, final int type, final String value) {
		this.items = new Vector();
		this.selectedIndex = 0;
		this.topIndex = 0;
		this.bottomIndex = 0;
		this.scrollMode = 0;
		this.headerCount = 0;
		this.title = title;
		this.type = type;
		ItemListScreen.headerHeight = com.quavovia.Roshan.AppCanvas.titleBarHeight + 6;
		// lineHeight, rowHeight and bodyRowHeight all become font height + 2, and itemHeight
		// becomes font height + 4. A 14 px font gives 16 and 18. These are static, so the most
		// recently built screen sets them for all instances.
		this.bodyRowHeight = (this.rowHeight = (ItemListScreen.lineHeight = com.quavovia.Roshan.AppCanvas.screenGraphics.getFont().getHeight() + 2));
		this.itemHeight = com.quavovia.Roshan.AppCanvas.screenGraphics.getFont().getHeight() + 4;
		// One colour per header pixel row, which paintHeader indexes from 0 to headerHeight - 1.
		this.headerGradient = com.quavovia.Roshan.UiDrawing.interpolateColors(com.quavovia.Roshan.UiDrawing.getIntResource(62), com.quavovia.Roshan.UiDrawing.getIntResource(63), ItemListScreen.headerHeight);
		switch (this.type) {
			case 1: {
				this.addWrappedText(new StringBuffer("Ver: ").append(Main.version).toString());
				this.addWrappedText(new StringBuffer("Build: ").append(Main.version).append(".").append(188).toString());
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(328));
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(325));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(81));
				break;
			}
			case 52: {
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(226)));
				this.items.addElement(new ListEntry2(false, null, 9, com.quavovia.Roshan.UiDrawing.getStringResource(189)));
				// Set because this layout holds one type-12 entry, and the paint passes size their
				// deferred arrays by headerCount.
				this.headerCount = 1;
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(204), null);
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(130)));
				// Slots 0 and 1 are fixed options and slot 1 is flagged underlined, so it gets the
				// dashed underline. Roster children fill slots from 2 on, which is why the array
				// is size() + 2.
				Token[] array = null;
				array = new Token[RosterList.childItems.size() + 2];
				array[0] = new Token(com.quavovia.Roshan.UiDrawing.getStringResource(213), com.quavovia.Roshan.UiDrawing.getStringResource(213));
				final Token token = new Token(com.quavovia.Roshan.UiDrawing.getStringResource(83), com.quavovia.Roshan.UiDrawing.getStringResource(83));
				token.underlined = true;
				array[1] = token;
				if (RosterList.childItems.size() > 0) {
					for (int i = 0; i < RosterList.childItems.size(); ++i) {
						final ProtocolMessage protocolMessage = (ProtocolMessage)RosterList.childItems.elementAt(i);
						array[i + 2] = new Token(protocolMessage.content, String.valueOf(protocolMessage.groupId));
					}
				}
				this.addChoiceItem(0, array, false, 0);
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(6)));
				break;
			}
			case 57: {
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(187)));
				this.items.addElement(new ListEntry2(false, value, 0, com.quavovia.Roshan.UiDrawing.getStringResource(318)));
				this.headerCount = 1;
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(16)));
				Token[] array2 = null;
				array2 = new Token[RosterList.childItems.size() + 2];
				array2[0] = new Token(com.quavovia.Roshan.UiDrawing.getStringResource(213), com.quavovia.Roshan.UiDrawing.getStringResource(213));
				final Token token2 = new Token(com.quavovia.Roshan.UiDrawing.getStringResource(83), com.quavovia.Roshan.UiDrawing.getStringResource(83));
				token2.underlined = true;
				array2[1] = token2;
				if (RosterList.childItems.size() > 0) {
					for (int j = 0; j < RosterList.childItems.size(); ++j) {
						final ProtocolMessage protocolMessage2 = (ProtocolMessage)RosterList.childItems.elementAt(j);
						array2[j + 2] = new Token(protocolMessage2.content, String.valueOf(protocolMessage2.groupId));
					}
				}
				this.addChoiceItem(0, array2, false, 0);
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(283), false, com.quavovia.Roshan.UiDrawing.getStringResource(282));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(6)));
				break;
			}
			case 11: {
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(206), null);
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(82)));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(140)));
				break;
			}
			case 9: {
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(98), null);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(187), null);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(189), null);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(199), null);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(335), null);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(138), null);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(19), null);
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(314)));
				break;
			}
			case 43: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.replacePlaceholder(com.quavovia.Roshan.UiDrawing.getStringResource(76), (Main.connectionMode == Main.socketMode) ? com.quavovia.Roshan.UiDrawing.getStringResource(299) : com.quavovia.Roshan.UiDrawing.getStringResource(141)));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(175)));
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(221));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(244)));
				break;
			}
			case 15: {
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(318), null);
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(225)));
				this.items.addElement(new ListEntry2(false, null, 1, com.quavovia.Roshan.UiDrawing.getStringResource(225)));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(246), com.quavovia.Roshan.AppCanvas.getIntSetting(1) == 1, com.quavovia.Roshan.UiDrawing.getStringResource(258));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(29), com.quavovia.Roshan.AppCanvas.getIntSetting(16) == 1, com.quavovia.Roshan.UiDrawing.getStringResource(28));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(176), com.quavovia.Roshan.AppCanvas.getIntSetting(13) == 1, com.quavovia.Roshan.UiDrawing.getStringResource(176));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(175)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(123)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(243)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(77)));
				break;
			}
			case 8: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.replacePlaceholder(com.quavovia.Roshan.UiDrawing.getStringResource(139), value));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(21)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(245)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, value, 10, com.quavovia.Roshan.UiDrawing.getStringResource(322)));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(288)));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(289)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.replacePlaceholder(com.quavovia.Roshan.UiDrawing.getStringResource(8), value), true, com.quavovia.Roshan.UiDrawing.getStringResource(15));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.replacePlaceholder(com.quavovia.Roshan.UiDrawing.getStringResource(284), value), false, com.quavovia.Roshan.UiDrawing.getStringResource(282));
				break;
			}
			case 54: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(228));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(305)));
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(221));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(181)));
				break;
			}
			case 14: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(342));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(189), com.quavovia.Roshan.AppCanvas.phoneNumber);
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(80)));
				break;
			}
			case 40: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(303));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(189), com.quavovia.Roshan.AppCanvas.phoneNumber);
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(80)));
				break;
			}
			case 23: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(152));
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(189));
				this.items.addElement(new ListEntry2(false, null, 9, com.quavovia.Roshan.UiDrawing.getStringResource(189)));
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(344), com.quavovia.Roshan.GatewayClient.credentials[0]);
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(148)));
				break;
			}
			case 17: {
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(191)));
				this.items.addElement(new ListEntry2(false, null, 3, com.quavovia.Roshan.UiDrawing.getStringResource(191)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(192)));
				this.items.addElement(new ListEntry2(false, null, 3, com.quavovia.Roshan.UiDrawing.getStringResource(192)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				// extendedOptions adds an extra type-6 row and link, each followed by a spacer.
				if (com.quavovia.Roshan.AppCanvas.extendedOptions) {
					this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(44), com.quavovia.Roshan.AppCanvas.getIntSetting(15) == 2, com.quavovia.Roshan.UiDrawing.getStringResource(44));
					this.items.addElement(new ListEntry2(false, null, 4, null));
				}
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(45)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				if (com.quavovia.Roshan.AppCanvas.extendedOptions) {
					this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(69)));
					this.items.addElement(new ListEntry2(false, null, 4, null));
				}
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(140)));
				break;
			}
			case 22: {
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(318)));
				// value must be non-null for this layout.
				if (value.equals(com.quavovia.Roshan.UiDrawing.getStringResource(197))) {
					this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(103));
				}
				this.items.addElement(new ListEntry2(false, null, 0, com.quavovia.Roshan.UiDrawing.getStringResource(318)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(225)));
				this.items.addElement(new ListEntry2(false, null, 1, com.quavovia.Roshan.UiDrawing.getStringResource(225)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(257)));
				break;
			}
			case 56: {
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(260), value);
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(260)));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(140)));
				break;
			}
			case 41: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(106));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(110)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(254)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(290)));
				break;
			}
			case 13: {
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(279), com.quavovia.Roshan.GatewayClient.gatewayHost);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(229), com.quavovia.Roshan.GatewayClient.gatewayPort);
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(299), Main.connectionMode == Main.socketMode, com.quavovia.Roshan.UiDrawing.getStringResource(299));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(141), Main.connectionMode == Main.httpMode, com.quavovia.Roshan.UiDrawing.getStringResource(141));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(72)));
				break;
			}
			case 18:
			case 12:
			case 35:
			case 36: {
				// Splits value on "\n". An empty segment becomes a spacer, and any other segment
				// is wrapped. For example, "a\n\nb" gives the wrapped "a", a spacer, then the
				// wrapped "b". A trailing newline adds nothing after it. value must not be null
				// here.
				int n = 0;
				for (int n2 = 0; n2 < value.length(); n2 = n + 1) {
					n = value.indexOf("\n", n2);
					if (n == -1) {
						this.addWrappedText(value.substring(n2, value.length()));
						break;
					}
					if (value.substring(n2, n) == null || value.substring(n2, n).length() == 0) {
						this.items.addElement(new ListEntry2(false, null, 4, null));
					}
					else {
						this.addWrappedText(value.substring(n2, n));
					}
				}
				break;
			}
			case 30: {
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(318), null);
				this.addHeaderItems(com.quavovia.Roshan.UiDrawing.getStringResource(225), null);
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(189)));
				this.items.addElement(new ListEntry2(true, ItemListScreen.resources.getStringField((short)1), 9, com.quavovia.Roshan.UiDrawing.getStringResource(189)));
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 2, com.quavovia.Roshan.UiDrawing.getStringResource(109)));
				this.items.addElement(new ListEntry2(false, null, 16, com.quavovia.Roshan.UiDrawing.getStringResource(259)));
				Image image = null;
				// The image is decoded only to record imageHeight, which type-16 rows use for
				// their height. resources must be set before a type-30 screen is built.
				image = Image.createImage(ItemListScreen.resources.getBytesField((short)3), 0, ItemListScreen.resources.getBytesField((short)3).length);
				ItemListScreen.imageHeight = image.getHeight();
				image = null;
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(143), true, "TC");
				this.items.addElement(new ListEntry2(false, null, 4, null));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(296)));
				this.items.addElement(new ListEntry2(false, null, 10, com.quavovia.Roshan.UiDrawing.getStringResource(140)));
				break;
			}
			case 53: {
				this.addWrappedText(value);
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(1)));
				this.items.addElement(new ListEntry2(false, null, 5, com.quavovia.Roshan.UiDrawing.getStringResource(245)));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(33), false, com.quavovia.Roshan.UiDrawing.getStringResource(33));
				this.addTextItems(com.quavovia.Roshan.UiDrawing.getStringResource(24), false, com.quavovia.Roshan.UiDrawing.getStringResource(24));
				break;
			}
			case 49: {
				this.addWrappedText(com.quavovia.Roshan.UiDrawing.getStringResource(330));
				break;
			}
		}
		this.topIndex = 0;
		int itemHeight2 = com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight;
		int n3;
		// Fits rows from the top into the space under the header. If the space runs out, n3 is the
		// entry that overflowed and becomes bottomIndex, shown partly. If everything fits,
		// bottomIndex is the last entry.
		for (n3 = 0; n3 < this.items.size() && (itemHeight2 = this.subtractItemHeight(n3, itemHeight2)) >= 0; ++n3) {}
		this.bottomIndex = ((itemHeight2 < 0) ? n3 : (n3 - 1));
		int n4 = 0;
		switch (this.type) {
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49: {
				n4 = this.topIndex;
				break;
			}
			case 15: {
				// Returns before selectItem, so this layout keeps selectedIndex at 0 and leaves
				// the window as computed.
				return;
			}
			case 40: {
				// Case 40 always adds a type-5 entry above, so this stops on it.
				while (this.getItemType(n4) != 5) {
					++n4;
				}
				break;
			}
			default: {
				// Starts selection on the first entry of a focusable type: 5, 0, 1, 12, 9, 16 or
				// 3.
				while (this.getItemType(n4) != 5 && this.getItemType(n4) != 0 && this.getItemType(n4) != 1 && this.getItemType(n4) != 12 && this.getItemType(n4) != 9 && this.getItemType(n4) != 16 && this.getItemType(n4) != 3 && n4 < this.items.size()) {
					++n4;
				}
				break;
			}
		}
		this.selectItem(n4);
	}

	/**
	 * Replaces each type-0, 9 or 16 entry whose key equals s with a new entry holding fieldValue.
	 * Nothing happens if either argument is null.
	 */
	public void updateItemValue(final String s, final String fieldValue) {
		if (s != null && fieldValue != null) {
			for (int i = 0; i < this.getItemCount(); ++i) {
				if ((this.getItemType(i) == 0 || this.getItemType(i) == 9 || this.getItemType(i) == 16) && this.getItemKey(i).equals(s)) {
					this.items.setElementAt(new ListEntry2(false, fieldValue, this.getItemType(i), s), i);
				}
			}
			return;
		}
	}

	/**
	 * Adds a caption, an empty-or-prefilled type-0 field with the same key, and a spacer: three
	 * entries.
	 */
	private void addHeaderItems(final String s, final String s2) {
		this.items.addElement(new ListEntry2(false, null, 2, s));
		this.items.addElement(new ListEntry2(false, (s2 != null) ? s2 : null, 0, s));
		this.items.addElement(new ListEntry2(false, null, 4, null));
	}

	public void scrollDown() {
		synchronized (this) {
			// The total height estimate uses lineHeight + 1 per entry. When everything fits,
			// scrolling does nothing.
			if (this.bottomIndex <= this.getItemCount() - 1 && com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight - this.getItemCount() * (ItemListScreen.lineHeight + 1) < 0) {
				if (this.bottomIndex != this.getItemCount() - 1) {
					++this.bottomIndex;
					++this.topIndex;
				}
				// Bottom-anchored drawing keeps the last entry against the lower edge after
				// scrolling.
				this.scrollMode = 1;
			}
		}
	}

	public void selectNext() {
		synchronized (this) {
			if (this.getSelectedIndex() < this.getItemCount() - 1) {
				ListEntry2 listEntry = null;
				// In an opened choice list, Down moves the highlighted option and stays on the
				// same entry. count stays within 0 to items.length - 1.
				if (this.getItemType(this.getSelectedIndex()) == 12) {
					listEntry = (ListEntry2)this.items.elementAt(this.getSelectedIndex());
					if (listEntry.type == 12 && listEntry.expanded) {
						final ListEntry2 listEntry2 = listEntry;
						++listEntry2.count;
						if (listEntry.count > listEntry.items.length - 1) {
							final ListEntry2 listEntry3 = listEntry;
							--listEntry3.count;
						}
						return;
					}
					listEntry = null;
				}
				int n = this.getSelectedIndex() + 1;
				// Skips entries that cannot take focus. A type-6 entry counts as focusable only
				// when its selected flag is set.
				while (n <= this.getItemCount() - 1 && this.getItemType(n) != 0 && this.getItemType(n) != 9 && this.getItemType(n) != 12 && this.getItemType(n) != 16 && this.getItemType(n) != 1 && this.getItemType(n) != 3 && this.getItemType(n) != 5 && this.getItemType(n) != 10 && (this.getItemType(n) != 6 || (this.getItemType(n) == 6 && !this.isItemChecked(n)))) {
					++n;
				}
				if (n > this.getItemCount() - 1) {
					n = this.getItemCount() - 1;
				}
				if (n > this.getItemCount() - 1) {
					return;
				}
				// Moving at or past the window bottom makes the target the new bottom. It then
				// walks back by row heights to find topIndex, and draws bottom-anchored
				// (scrollMode 1) when the rows overflow.
				if (n >= this.bottomIndex) {
					this.selectItem(n);
					// Following unflagged type-6 rows are pulled into view together with the
					// selected one.
					if (this.getItemType(n) == 6) {
						while (n + 1 <= this.getItemCount() - 1) {
							if (this.getItemType(n + 1) != 6 || this.isItemChecked(n + 1)) {
								break;
							}
							++n;
						}
					}
					this.bottomIndex = n;
					int itemHeight = com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight;
					int n2;
					for (n2 = this.bottomIndex; n2 >= 0 && (itemHeight = this.subtractItemHeight(n2, itemHeight)) >= 0; --n2) {}
					if (itemHeight > 0) {
						this.topIndex = n2 + 1;
						this.scrollMode = 0;
					}
					else {
						this.topIndex = n2 + 1;
						this.scrollMode = 1;
					}
				}
				else {
					listEntry = (ListEntry2)this.items.elementAt(this.getSelectedIndex());
					if (listEntry.type == 12 && listEntry.expanded) {
						final ListEntry2 listEntry4 = listEntry;
						++listEntry4.count;
						if (listEntry.count > listEntry.items.length - 1) {
							final ListEntry2 listEntry5 = listEntry;
							--listEntry5.count;
						}
					}
					else {
						this.selectItem(n);
					}
					listEntry = null;
				}
			}
			else if (this.getSelectedIndex() < this.items.size()) {
				final ListEntry2 listEntry6 = (ListEntry2)this.items.elementAt(this.getSelectedIndex());
				if (listEntry6.type == 12 && listEntry6.expanded) {
					final ListEntry2 listEntry7 = listEntry6;
					++listEntry7.count;
					if (listEntry6.count > listEntry6.items.length - 1) {
						final ListEntry2 listEntry8 = listEntry6;
						--listEntry8.count;
					}
				}
			}
		}
	}

	public void scrollUp() {
		synchronized (this) {
			if (this.topIndex >= 0) {
				int itemHeight = com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight;
				for (int i = 0; i < this.getItemCount(); ++i) {
					if ((itemHeight = this.subtractItemHeight(i, itemHeight)) < 0) {
						break;
					}
				}
				// Scrolls only when the whole list is taller than the area. topIndex never goes
				// below 0.
				if (itemHeight < 0) {
					if (this.topIndex > 0) {
						--this.bottomIndex;
						--this.topIndex;
					}
					this.scrollMode = 0;
				}
			}
		}
	}

	public void selectPrevious() {
		synchronized (this) {
			if (this.getSelectedIndex() > 0) {
				int n = this.getSelectedIndex() - 1;
				// Skips back over captions, spacers, images and unflagged type-6 rows. The walk
				// stops at index 0 whatever its type.
				while (n > 0 && (this.getItemType(n) == 4 || this.getItemType(n) == 2 || this.getItemType(n) == 15 || (this.getItemType(n) == 6 && !this.isItemChecked(n)))) {
					--n;
				}
				final ListEntry2 listEntry = (ListEntry2)this.items.elementAt(this.getSelectedIndex());
				// In an opened choice list, Up moves the highlighted option instead, and does not
				// go below 0.
				if (listEntry.type == 12 && listEntry.expanded) {
					final ListEntry2 listEntry2 = listEntry;
					--listEntry2.count;
					if (listEntry.count < 0) {
						listEntry.count = 0;
					}
				}
				else if (n > 0) {
					this.selectItem(n);
					// Backs over the caption or spacer above the new selection so they scroll into
					// view with it. bottomIndex is then recounted forward from the new top.
					while (n - 1 >= 0 && (this.getItemType(n - 1) == 4 || this.getItemType(n - 1) == 2)) {
						--n;
					}
					if (n <= this.topIndex) {
						this.topIndex = n;
						int itemHeight = com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight;
						int i;
						for (i = this.topIndex; i < this.getItemCount(); ++i) {
							if ((itemHeight = this.subtractItemHeight(i, itemHeight)) < 0) {
								break;
							}
						}
						this.bottomIndex = i;
						this.scrollMode = 0;
					}
				}
			}
		}
	}

	/**
	 * Returns the space left after entry n, using a fixed height per type. With a 14 px font,
	 * rowHeight is 16: a field takes 18, a caption 17, a spacer 3 and a type-5 box 20. Any type
	 * not listed returns 0, leaving no space for the entries after it.
	 */
	private int subtractItemHeight(final int n, final int n2) {
		switch (this.getItemType(n)) {
			case 0:
			case 1:
			case 3:
			case 9: {
				return n2 - (ItemListScreen.rowHeight + 2);
			}
			case 2: {
				return n2 - (ItemListScreen.lineHeight + 1);
			}
			case 4: {
				return n2 - this.spacerHeight;
			}
			case 5: {
				return n2 - (this.itemHeight + 2);
			}
			case 6: {
				return n2 - (ItemListScreen.bodyRowHeight + 2);
			}
			case 15: {
				return n2 - this.getItemImage(n).getHeight();
			}
			case 10: {
				return n2 - (ItemListScreen.lineHeight + 2);
			}
			case 16: {
				return n2 - (ItemListScreen.rowHeight + 3 + ItemListScreen.imageHeight);
			}
			default: {
				return 0;
			}
			case 12: {
				return n2 - (ItemListScreen.rowHeight + 2);
			}
		}
	}

	/**
	 * Fills the type-0 entry keyed by resource 318 with s and the type-1 entry keyed by 225 with
	 * s2. On reaching a type-5 entry it focuses the first empty field, or the type-5 entry itself
	 * if none is empty.
	 */
	public synchronized void setInputValues(final String s, final String s2) {
		int n = -1;
		for (int i = 0; i < this.getItemCount(); ++i) {
			if (this.getItemType(i) != 0 && this.getItemType(i) != 1) {
				if (this.getItemType(i) == 5) {
					// Field at index 1: selection is set directly, and a window starting at 1 is
					// moved back to 0 so the entry above stays visible.
					if (n == 1) {
						if (this.topIndex == 1) {
							this.topIndex = 0;
						}
						this.selectedIndex = 1;
					}
					else if (n != -1) {
						this.selectItem(n);
					}
					else {
						if (i > this.bottomIndex) {
							this.scrollMode = 1;
							this.bottomIndex = i;
						}
						this.selectedIndex = i;
					}
				}
			}
			else if (this.getItemKey(i).equals(com.quavovia.Roshan.UiDrawing.getStringResource(318))) {
				this.items.setElementAt(new ListEntry2(false, s, 0, com.quavovia.Roshan.UiDrawing.getStringResource(318)), i);
				// An empty or blank s always takes precedence. s2 counts only when nothing was
				// recorded first, and s2 is not trimmed, so spaces count as filled.
				if (s == null || s.trim().length() == 0) {
					n = i;
				}
			}
			else if (this.getItemKey(i).equals(com.quavovia.Roshan.UiDrawing.getStringResource(225))) {
				this.items.setElementAt(new ListEntry2(false, s2, 1, com.quavovia.Roshan.UiDrawing.getStringResource(225)), i);
				if ((s2 == null || s2.length() == 0) && n == -1) {
					n = i;
				}
			}
		}
	}

	public synchronized int getItemCount() {
		return this.items.size();
	}

	public synchronized int getSelectedIndex() {
		return this.selectedIndex;
	}

	public synchronized int getItemType(final int n) {
		return ((ListEntry2)this.items.elementAt(n)).type;
	}

	public synchronized Image getItemImage(final int n) {
		return ((ListEntry2)this.items.elementAt(n)).icon;
	}

	public synchronized boolean isItemChecked(final int n) {
		return ((ListEntry2)this.items.elementAt(n)).selected;
	}

	public synchronized boolean isItemSelected(final int n) {
		return ((ListEntry2)this.items.elementAt(n)).expanded;
	}

	public synchronized void setItemSelected(final int n, final boolean expanded) {
		((ListEntry2)this.items.elementAt(n)).expanded = expanded;
	}

	public synchronized void setItemText(final int n, final String label) {
		((ListEntry2)this.items.elementAt(n)).label = label;
	}

	public synchronized void setItemHint(final int n, final String text) {
		((ListEntry2)this.items.elementAt(n)).text = text;
	}

	public synchronized String getItemText(final int n) {
		return ((ListEntry2)this.items.elementAt(n)).label;
	}

	public synchronized String getItemHint(final int n) {
		return ((ListEntry2)this.items.elementAt(n)).text;
	}

	public synchronized String getItemKey(final int n) {
		return ((ListEntry2)this.items.elementAt(n)).hint;
	}

	/**
	 * count is the option drawn and moved by Up and Down. storeItemIndex copies it into order, and
	 * this copies order back.
	 */
	public synchronized void resetItemIndex(final int n) {
		((ListEntry2)this.items.elementAt(n)).count = ((ListEntry2)this.items.elementAt(n)).order;
	}

	public synchronized void storeItemIndex(final int n) {
		((ListEntry2)this.items.elementAt(n)).order = ((ListEntry2)this.items.elementAt(n)).count;
	}

	/**
	 * The list is clipped below the header. The header is painted afterwards under its own clip,
	 * so rows that overflow upward do not show over it.
	 */
	public synchronized void paint(final Graphics graphics) {
		// MIDP proportional face, plain style, small size. The same font is set before text in
		// each draw routine.
		graphics.setFont(Font.getFont(64, 0, 8));
		com.quavovia.Roshan.UiDrawing.drawButtonFrame(graphics, 0, ItemListScreen.headerHeight, 2, com.quavovia.Roshan.AppCanvas.screenWidth, com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight);
		graphics.setClip(2, ItemListScreen.headerHeight + 2, com.quavovia.Roshan.AppCanvas.screenWidth - 4, com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight - 4);
		// scrollMode 0 draws down from topIndex. Anything else draws up from bottomIndex.
		if (this.scrollMode == 0) {
			this.paintItemsDown(graphics);
		}
		else {
			this.paintItemsUp(graphics);
		}
		graphics.setClip(0, 0, com.quavovia.Roshan.AppCanvas.screenWidth, ItemListScreen.headerHeight);
		this.paintHeader(graphics);
		com.quavovia.Roshan.UiDrawing.drawCornerDots(graphics, 0, ItemListScreen.headerHeight, 2, com.quavovia.Roshan.AppCanvas.screenWidth, com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.headerHeight);
	}

	private void paintItemsDown(final Graphics graphics) {
		int n = ItemListScreen.headerHeight;
		int topIndex = this.topIndex;
		int n2 = 0;
		// Entries of type 12 are only recorded on this pass and drawn after every other row, so an
		// opened option list overlays the rows beneath it. These two arrays hold one slot per
		// type-12 entry on screen, so headerCount must be at least the number of such entries or
		// the store below throws ArrayIndexOutOfBoundsException.
		final int[] array = new int[this.headerCount];
		final int[] array2 = new int[this.headerCount];
		while (n <= com.quavovia.Roshan.AppCanvas.screenHeight && topIndex <= this.getItemCount() - 1) {
			graphics.setStrokeStyle(0);
			final ListEntry2 listEntry = (ListEntry2)this.items.elementAt(topIndex);
			switch (listEntry.type) {
				case 0:
				case 1:
				case 3:
				case 9: {
					n += this.drawEditField(graphics, listEntry.type, listEntry.label, listEntry.text, listEntry.hint, n, topIndex == this.getSelectedIndex());
					break;
				}
				case 4: {
					n += this.spacerHeight;
					break;
				}
				case 5: {
					n += this.drawGradientHeader(graphics, listEntry.hint, 6, n, topIndex == this.getSelectedIndex());
					break;
				}
				case 12: {
					array2[n2] = n;
					n += ItemListScreen.rowHeight + 2;
					array[n2] = topIndex;
					++n2;
					break;
				}
				case 2: {
					n += this.drawCaptionRow(graphics, listEntry.hint, n);
					break;
				}
				case 6: {
					n += this.drawCheckboxRow(graphics, listEntry.hint, 6, n, topIndex == this.getSelectedIndex(), listEntry.selected, listEntry.expanded);
					break;
				}
				case 10: {
					n += this.drawLinkRow(graphics, listEntry.hint, 6, n, topIndex == this.getSelectedIndex());
					break;
				}
				case 15: {
					n += this.drawImageRow(graphics, listEntry.icon, 6, n);
					break;
				}
				case 16: {
					n += this.drawImageTextRow(graphics, listEntry.label, n, topIndex == this.getSelectedIndex());
					break;
				}
			}
			++topIndex;
		}
		for (int j = 0; j < n2; ++j) {
			final ListEntry2 listEntry2 = (ListEntry2)this.items.elementAt(array[j]);
			this.drawChoiceList(graphics, 4, array2[j], array[j] == this.getSelectedIndex(), listEntry2.items, listEntry2.count, listEntry2.order, listEntry2.expanded, listEntry2.index);
		}
		// Arrows: up when rows are hidden above, down when the last drawn row passed the screen
		// bottom.
		if (this.topIndex > 0) {
			com.quavovia.Roshan.UiDrawing.drawStatusIcon(graphics, com.quavovia.Roshan.AppCanvas.screenWidth - 2 - 12, ItemListScreen.headerHeight + 2);
		}
		if (n > com.quavovia.Roshan.AppCanvas.screenHeight) {
			com.quavovia.Roshan.UiDrawing.drawSecondaryIcon(graphics, com.quavovia.Roshan.AppCanvas.screenWidth - 2 - 12, com.quavovia.Roshan.AppCanvas.screenHeight - 2 - 12);
		}
	}

	// Draws from the bottom item upwards, used after scrolling down to the end.
	private void paintItemsUp(final Graphics graphics) {
		// The first row drawn starts one type-5 box height (itemHeight + 4) above the screen
		// bottom. Each row is drawn at n, then n drops by that row's height.
		int n = com.quavovia.Roshan.AppCanvas.screenHeight - ItemListScreen.itemHeight - 4;
		int bottomIndex = this.bottomIndex;
		final int[] array = new int[this.headerCount];
		final int[] array2 = new int[this.headerCount];
		int n2 = 0;
		while (n >= 0 && bottomIndex >= 0) {
			final ListEntry2 listEntry = (ListEntry2)this.items.elementAt(bottomIndex);
			switch (listEntry.type) {
				case 0:
				case 1:
				case 3:
				case 9: {
					n -= this.drawEditField(graphics, listEntry.type, listEntry.label, listEntry.text, listEntry.hint, n, bottomIndex == this.getSelectedIndex());
					break;
				}
				case 2: {
					n -= this.drawCaptionRow(graphics, listEntry.hint, n);
					break;
				}
				case 4: {
					n -= ItemListScreen.spacerHeight;
					break;
				}
				case 5: {
					n -= this.drawGradientHeader(graphics, listEntry.hint, 6, n, bottomIndex == this.getSelectedIndex());
					break;
				}
				case 6: {
					n -= this.drawCheckboxRow(graphics, listEntry.hint, 6, n, bottomIndex == this.getSelectedIndex(), listEntry.selected, listEntry.expanded);
					break;
				}
				case 10: {
					n -= this.drawLinkRow(graphics, listEntry.hint, 6, n, bottomIndex == this.getSelectedIndex());
					break;
				}
				case 12: {
					array2[n2] = n;
					n -= ItemListScreen.rowHeight + 2;
					array[n2] = bottomIndex;
					++n2;
					break;
				}
				case 15: {
					n -= this.drawImageRow(graphics, listEntry.icon, 6, n);
					break;
				}
				case 16: {
					// A type-16 entry is drawn with its image block placed above its text row.
					final int n3 = n - ItemListScreen.imageHeight;
					this.drawImageTextRow(graphics, listEntry.label, n3, bottomIndex == this.getSelectedIndex());
					n = n3 - ItemListScreen.rowHeight;
					break;
				}
				default: {
					break;
				}
			}
			--bottomIndex;
		}
		for (int i = 0; i < array.length; ++i) {
			final ListEntry2 listEntry2 = (ListEntry2)this.items.elementAt(array[i]);
			// A choice entry at index 0 is not drawn in this bottom-up pass.
			if (array[i] != 0) {
				this.drawChoiceList(graphics, 4, array2[i], array[i] == this.getSelectedIndex(), listEntry2.items, listEntry2.count, listEntry2.order, listEntry2.expanded, listEntry2.index);
			}
		}
		if (n < 0) {
			if (this.topIndex >= 0) {
				com.quavovia.Roshan.UiDrawing.drawSpriteCell(graphics, 68, com.quavovia.Roshan.AppCanvas.screenWidth - 2 - 12, ItemListScreen.headerHeight + 2, 20);
			}
			if (this.bottomIndex != this.getItemCount() - 1) {
				com.quavovia.Roshan.UiDrawing.drawSpriteCell(graphics, 69, com.quavovia.Roshan.AppCanvas.screenWidth - 2 - 12, com.quavovia.Roshan.AppCanvas.screenHeight - 2 - 12, 20);
			}
		}
	}

	private void paintHeader(final Graphics graphics) {
		// One line per pixel row in the header gradient. The title uses MIDP anchor 17, HCENTER |
		// TOP.
		for (int i = 0; i < ItemListScreen.headerHeight; ++i) {
			graphics.setColor(ItemListScreen.headerGradient[i]);
			graphics.drawLine(0, i, com.quavovia.Roshan.AppCanvas.screenWidth + 1, i);
		}
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(64));
		graphics.drawString(this.title, com.quavovia.Roshan.AppCanvas.screenWidth / 2, 0, 17);
	}

	private int drawImageRow(final Graphics graphics, final Image image, final int n, final int n2) {
		graphics.drawImage(image, n, n2, 20);
		return image.getHeight() + 2;
	}

	private int drawCheckboxRow(final Graphics graphics, final String s, final int n, final int n2, final boolean b, final boolean b2, final boolean b3) {
		graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(48));
		if (b2) {
			if (b) {
				// A sprite is drawn only when the selected flag is set. Cells 0 and 1 follow the
				// expanded flag, with 2 added when focused. The text starts 16 px right to clear
				// the 12 px cell.
				com.quavovia.Roshan.UiDrawing.drawSpriteCell(graphics, (b3 ? 1 : 0) + 2, n, n2 + 2, 20);
			}
			else {
				com.quavovia.Roshan.UiDrawing.drawSpriteCell(graphics, b3 ? 1 : 0, n, n2 + 2, 20);
			}
		}
		graphics.drawString(s, n + 4 + 12, n2 + ItemListScreen.bodyRowHeight / 2 - com.quavovia.Roshan.AppCanvas.getFontHeight(graphics) / 2, 20);
		return ItemListScreen.bodyRowHeight + 2;
	}

	private int drawCaptionRow(final Graphics graphics, final String s, final int n) {
		graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(48));
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.drawString(s, 4, n + ItemListScreen.lineHeight / 2 - com.quavovia.Roshan.AppCanvas.getFontHeight(graphics) / 2, 20);
		return ItemListScreen.lineHeight + 1;
	}

	/**
	 * Draws a type-12 dropdown at y n2. n5 of 0 means the default labelWidth. n3 is the option
	 * shown in the closed box, and a negative n3 shows no text. The option list below is drawn
	 * only when the entry is both expanded (b2) and focused (b).
	 */
	private int drawChoiceList(final Graphics graphics, final int n, final int n2, final boolean b, final Token[] array, final int n3, final int n4, final boolean b2, final int n5) {
		final int n6 = n + ((n5 == 0) ? this.labelWidth : n5);
		com.quavovia.Roshan.UiDrawing.fillBorderedRect(graphics, n, n6, n2, n2 + ItemListScreen.rowHeight, com.quavovia.Roshan.UiDrawing.getIntResource(49), com.quavovia.Roshan.UiDrawing.getIntResource(52), com.quavovia.Roshan.UiDrawing.getIntResource(53));
		if (b && !b2) {
			com.quavovia.Roshan.UiDrawing.drawInsetFrame(graphics, n, n + this.labelWidth, n2, n2 + ItemListScreen.rowHeight);
		}
		com.quavovia.Roshan.UiDrawing.drawSpriteCell(graphics, 69, n6 - 12, n2, 20);
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(47));
		if (n3 >= 0) {
			graphics.drawString(com.quavovia.Roshan.AppCanvas.truncateToWidth(array[n3].key, this.labelWidth, graphics), n + 4, n2 + 2, 20);
		}
		if (b2 && b) {
			final int n7 = ItemListScreen.rowHeight * array.length;
			final int n8 = n;
			final int n9 = n2 + ItemListScreen.rowHeight + 1 - 1;
			int n12 = n9;
			int n10 = 0;
			// When the rows below the box cannot reach option n3, the list starts later so n3 is
			// the last visible row. Example: screenHeight 208, n9 100 and rowHeight 16 fit 6 rows.
			// With n3 = 8, 9 > 6, so drawing starts at option 3.
			if (n3 + 1 > (com.quavovia.Roshan.AppCanvas.screenHeight - n9) / ItemListScreen.rowHeight) {
				n10 = n3 + 1 - (com.quavovia.Roshan.AppCanvas.screenHeight - n9) / ItemListScreen.rowHeight;
			}
			for (int i = n10; i < array.length; ++i) {
				if (i == n3) {
					graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(55));
				}
				else {
					graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(54));
				}
				graphics.fillRect(n8, n12, (n5 == 0) ? this.labelWidth : n5, ItemListScreen.rowHeight);
				if (i == n3) {
					graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(56));
				}
				else {
					graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(57));
				}
				graphics.drawString(com.quavovia.Roshan.AppCanvas.truncateToWidth(array[i].key, this.labelWidth - 4 - 12, graphics), n8 + 4 + 12, n12 + 2, 20);
				// Underlined options get a dashed underline of 3 px dashes every 5 px across
				// labelWidth, capped at 100 dashes.
				if (array[i].underlined) {
					for (int n11 = n, j = 0; j < 100 && n11 + 3 <= this.labelWidth + n; n11 += 5, ++j) {
						graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(58));
						graphics.drawLine(n11, n12 + ItemListScreen.rowHeight - 1, n11 + 3, n12 + ItemListScreen.rowHeight - 1);
					}
				}
				n12 += ItemListScreen.rowHeight;
			}
			graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(58));
			// The outline covers every option unless the last option is highlighted and the list
			// was shifted. In that case it covers only the rows that fit.
			graphics.drawRect(n8, n9, (n5 == 0) ? this.labelWidth : n5, (n3 == array.length - 1 && n3 + 1 > (com.quavovia.Roshan.AppCanvas.screenHeight - n9) / ItemListScreen.rowHeight) ? (com.quavovia.Roshan.AppCanvas.screenHeight - n9) / ItemListScreen.rowHeight * ItemListScreen.rowHeight : n7);
		}
		return ItemListScreen.rowHeight + 2;
	}

	private int drawEditField(final Graphics graphics, final int n, String s, final String s2, final String s3, final int n2, final boolean b) {
		// Type 9 draws its box from x 16 and a "+" at x 6. Type 1 draws one asterisk per
		// character. Type 3 shows s2 when it is not blank, otherwise s, and draws a sprite at the
		// right end. A null or empty s draws no text.
		if (n == 9) {
			com.quavovia.Roshan.UiDrawing.fillBorderedRect(graphics, 16, 4 + ItemListScreen.labelWidth, n2, n2 + ItemListScreen.rowHeight, com.quavovia.Roshan.UiDrawing.getIntResource(49), com.quavovia.Roshan.UiDrawing.getIntResource(52), com.quavovia.Roshan.UiDrawing.getIntResource(53));
			graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(48));
			graphics.drawString("+", 6, n2 + 2, 20);
		}
		else {
			com.quavovia.Roshan.UiDrawing.fillBorderedRect(graphics, 4, 4 + ItemListScreen.labelWidth, n2, n2 + ItemListScreen.rowHeight, com.quavovia.Roshan.UiDrawing.getIntResource(49), com.quavovia.Roshan.UiDrawing.getIntResource(52), com.quavovia.Roshan.UiDrawing.getIntResource(53));
		}
		if (b) {
			if (n == 9) {
				com.quavovia.Roshan.UiDrawing.drawInsetFrame(graphics, 16, 4 + ItemListScreen.labelWidth, n2, n2 + ItemListScreen.rowHeight);
			}
			else {
				com.quavovia.Roshan.UiDrawing.drawInsetFrame(graphics, 4, 4 + ItemListScreen.labelWidth, n2, n2 + ItemListScreen.rowHeight);
			}
		}
		if (s != null && s.length() > 0) {
			graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(47));
			if (n == 1) {
				// hidden input is shown as asterisks
				final StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < s.length(); ++i) {
					buffer.append('*');
				}
				s = buffer.toString();
			}
			if (n == 3) {
				graphics.drawString(com.quavovia.Roshan.AppCanvas.truncateToWidth(!com.quavovia.Roshan.UiDrawing.isEmpty(s2) ? s2 : s, ItemListScreen.labelWidth - 12 - 6, graphics), 6, n2 + ItemListScreen.rowHeight / 2 - com.quavovia.Roshan.AppCanvas.getFontHeight(graphics) / 2, 20);
			}
			else if (n == 9) {
				graphics.drawString(com.quavovia.Roshan.AppCanvas.truncateToWidth(s, ItemListScreen.labelWidth - 12 - 4, graphics), 18, n2 + ItemListScreen.rowHeight / 2 - com.quavovia.Roshan.AppCanvas.getFontHeight(graphics) / 2, 20);
			}
			else {
				graphics.drawString(com.quavovia.Roshan.AppCanvas.truncateToWidth(s, ItemListScreen.labelWidth - 4, graphics), 6, n2 + ItemListScreen.rowHeight / 2 - com.quavovia.Roshan.AppCanvas.getFontHeight(graphics) / 2, 20);
			}
		}
		if (n == 3) {
			com.quavovia.Roshan.UiDrawing.drawSpriteCell(graphics, 6, 4 + ItemListScreen.labelWidth - 12 - 2, n2 + ItemListScreen.rowHeight / 2 - 6 + 1, 20);
		}
		return ItemListScreen.rowHeight + 2;
	}

	private int drawImageTextRow(final Graphics graphics, final String s, final int n, final boolean b) {
		// Decodes the image from resources field 3 on every draw and refreshes imageHeight from
		// it. The text box spans half the label width, and the image sits rowHeight + 3 below n.
		final Image image = Image.createImage(ItemListScreen.resources.getBytesField((short)3), 0, ItemListScreen.resources.getBytesField((short)3).length);
		ItemListScreen.imageHeight = image.getHeight();
		com.quavovia.Roshan.UiDrawing.fillBorderedRect(graphics, 4, (4 + this.labelWidth) / 2, n + 1, n + 1 + ItemListScreen.rowHeight, com.quavovia.Roshan.UiDrawing.getIntResource(49), com.quavovia.Roshan.UiDrawing.getIntResource(52), com.quavovia.Roshan.UiDrawing.getIntResource(53));
		if (b) {
			com.quavovia.Roshan.UiDrawing.drawInsetFrame(graphics, 4, (4 + this.labelWidth) / 2, n + 1, n + ItemListScreen.rowHeight);
		}
		if (s != null && s.length() > 0) {
			graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(47));
			graphics.drawString(com.quavovia.Roshan.AppCanvas.truncateToWidth(s, this.labelWidth - 4, graphics), 6, n + 1, 20);
		}
		graphics.drawImage(image, 4, n + ItemListScreen.rowHeight + 3, 20);
		return ItemListScreen.rowHeight + ItemListScreen.imageHeight + 3;
	}

	private int drawGradientHeader(final Graphics graphics, final String s, final int n, final int n2, final boolean b) {
		final int n3 = n + graphics.getFont().stringWidth(s) + 10;
		final int n4 = n2 + this.itemHeight;
		com.quavovia.Roshan.UiDrawing.drawBevelBorder(graphics, n, n3, n2, n4, com.quavovia.Roshan.UiDrawing.getIntResource(52), com.quavovia.Roshan.UiDrawing.getIntResource(53));
		// itemHeight - 1 colours, one per inner line between the border rows. itemHeight 18 gives
		// 17.
		ItemListScreen.gradientColors = com.quavovia.Roshan.UiDrawing.interpolateColors(com.quavovia.Roshan.UiDrawing.getIntResource(18), com.quavovia.Roshan.UiDrawing.getIntResource(19), n4 - n2 - 1);
		int n5 = 0;
		for (int i = n2 + 1; i <= n4 - 1; ++i) {
			graphics.setColor(ItemListScreen.gradientColors[n5++]);
			graphics.drawLine(n + 1, i, n3 - 1, i);
		}
		if (b) {
			com.quavovia.Roshan.UiDrawing.drawInsetFrame(graphics, n, n3, n2, n4);
		}
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(20));
		graphics.drawString(s, n + 6, n2 + (n4 - n2 - com.quavovia.Roshan.AppCanvas.getFontHeight(graphics)) / 2, 20);
		return this.itemHeight + 2;
	}

	/**
	 * Style 4 is MIDP underlined. The focused row gets a filled background, and the plain font is
	 * restored before returning.
	 */
	private int drawLinkRow(final Graphics graphics, final String s, final int n, final int n2, final boolean b) {
		if (b) {
			graphics.setFont(Font.getFont(64, 4, 8));
			graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(59));
			graphics.fillRect(n, n2 + 2, graphics.getFont().stringWidth(s) + 3, ItemListScreen.lineHeight - 2);
			graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(60));
			graphics.drawString(s, n + 1, n2 + 3, 20);
		}
		else {
			graphics.setFont(Font.getFont(64, 4, 8));
			graphics.setColor(com.quavovia.Roshan.UiDrawing.getIntResource(61));
			graphics.drawString(s, n + 1, n2 + 3, 20);
		}
		graphics.setFont(Font.getFont(64, 0, 8));
		return ItemListScreen.lineHeight + 2;
	}

	/**
	 * Moves the window by one entry when n lies outside it. A trailing caption or spacer never
	 * takes the selection.
	 */
	public synchronized void selectItem(final int n) {
		if (n > this.bottomIndex) {
			++this.topIndex;
			this.bottomIndex = n;
		}
		else if (n < this.topIndex) {
			this.topIndex = n;
			--this.bottomIndex;
		}
		if ((this.getItemType(n) != 2 && this.getItemType(n) != 4) || n != this.getItemCount() - 1) {
			this.selectedIndex = n;
		}
	}

	public synchronized void addWrappedText(final String s) {
		int n = 0;
		int n2 = 0;
		String s2 = "";
		String string = "";
		// Counts words as spaces + 1, so "a b c" gives 3 and two spaces in a row yield an empty
		// word. An empty string adds nothing on the non-zh-CN path.
		if (s.length() > 0) {
			do {
				++n2;
				n = s.indexOf(" ", n);
				++n;
			} while (n > 0);
		}
		int n3 = 0;
		// zh-CN text is wrapped by character width, since it may have no spaces to break at.
		if (com.quavovia.Roshan.AppCanvas.language.equals("zh-CN")) {
			final Vector vector = this.wrapText(s, com.quavovia.Roshan.AppCanvas.screenGraphics.getFont(), this.wrapWidth);
			for (int i = 0; i < vector.size(); ++i) {
				this.items.addElement(new ListEntry2(false, null, 2, vector.elementAt(i).toString()));
			}
		}
		else {
			for (int j = 0; j < n2; ++j) {
				if (j < n2 - 1) {
					s2 = s.substring(n3, s.indexOf(" ", n3));
					n3 = s.indexOf(" ", n3) + 1;
				}
				else {
					s2 = s.substring(n3, s.length());
				}
				// Greedy fill: words join a line while it fits wrapWidth. A single word wider than
				// that gets its own line uncut.
				if (string.length() > 0 && com.quavovia.Roshan.AppCanvas.screenGraphics.getFont().stringWidth(string + " " + s2) <= this.wrapWidth) {
					string = string.concat(" " + s2);
				}
				else if (string.length() == 0 && com.quavovia.Roshan.AppCanvas.screenGraphics.getFont().stringWidth(s2) <= this.wrapWidth) {
					string = string.concat(s2);
				}
				else {
					if (string != null && string.length() > 0) {
						this.items.addElement(new ListEntry2(false, null, 2, string));
					}
					string = s2;
				}
				if (j + 1 == n2) {
					this.items.addElement(new ListEntry2(false, null, 2, string));
				}
			}
		}
	}

	/**
	 * Splits s into lines no wider than n pixels. The loop runs to i == length so the remainder is
	 * emitted as the last line.
	 */
	public Vector wrapText(final String s, final Font font, final int n) {
		final Vector vector = new Vector();
		final int length = s.length();
		int n2 = 0;
		for (int i = 0; i <= length; ++i) {
			if (i >= s.length()) {
				vector.addElement(s.substring(n2, i));
				break;
			}
			if (font.stringWidth(s.substring(n2, i)) <= n && font.stringWidth(s.substring(n2, i + 1)) > n) {
				// A line without a space is cut at the width, like a line of ideographs.
				if (s.charAt(i - 1) >= '\u4e00' && s.charAt(i - 1) <= 171941 || s.lastIndexOf(' ', i) < n2) {
					vector.addElement(s.substring(n2, i));
					n2 = i;
				}
				else {
					while (s.charAt(i) != ' ' && s.charAt(i - 1) != ' ') {
						--i;
					}
					if (s.charAt(i) == ' ') {
						vector.addElement(s.substring(n2, i));
						++i;
						n2 = i;
					}
					else if (s.charAt(i - 1) == ' ') {
						vector.addElement(s.substring(n2, i));
						n2 = i;
					}
				}
			}
		}
		return vector;
	}

	/**
	 * Adds a type-6 entry with flag b and key s2. Width is wrapWidth - 23 to leave room for the
	 * sprite.
	 */
	public synchronized void addTextItems(final String s, final boolean b, final String s2) {
		if (com.quavovia.Roshan.AppCanvas.language.equals("zh-CN")) {
			final Vector vector = this.wrapText(s, com.quavovia.Roshan.AppCanvas.screenGraphics.getFont(), ItemListScreen.wrapWidth - 19 - 4);
			for (int i = 0; i < vector.size(); ++i) {
				if (i == 0) {
					this.items.addElement(new ListEntry2(true, b, s2, 6, vector.elementAt(i).toString()));
				}
				else {
					this.items.addElement(new ListEntry2(false, null, 2, vector.elementAt(i).toString()));
				}
			}
			return;
		}
		int n = 0;
		int n2 = 0;
		String s3 = "";
		String string = "";
		boolean first = true;
		if (s.length() > 0) {
			do {
				++n2;
				n = s.indexOf(" ", n);
				++n;
			} while (n > 0);
		}
		int n3 = 0;
		for (int j = 0; j < n2; ++j) {
			if (j < n2 - 1) {
				s3 = s.substring(n3, s.indexOf(" ", n3));
				n3 = s.indexOf(" ", n3) + 1;
			}
			else {
				s3 = s.substring(n3, s.length());
			}
			if (string.length() > 0 && com.quavovia.Roshan.AppCanvas.screenGraphics.getFont().stringWidth(string + " " + s3) <= ItemListScreen.wrapWidth - 19 - 4) {
				string = string.concat(" " + s3);
			}
			else if (string.length() == 0 && com.quavovia.Roshan.AppCanvas.screenGraphics.getFont().stringWidth(s3) <= ItemListScreen.wrapWidth - 19 - 4) {
				string = string.concat(s3);
			}
			else {
				// Only the first line fits into the type-6 entry. All remaining text goes into one
				// caption and is not wrapped further. If the first word alone is too wide, the
				// type-6 entry gets an empty label.
				if (first) {
					this.items.addElement(new ListEntry2(first, b, s2, 6, string));
					if (!string.trim().equals(s.trim())) {
						this.items.addElement(new ListEntry2(false, null, 2, s.substring(string.length())));
					}
					return;
				}
				this.items.addElement(new ListEntry2(false, null, 2, string));
				first = false;
				string = s3;
			}
			if (j + 1 == n2) {
				if (first) {
					this.items.addElement(new ListEntry2(first, b, s2, 6, string));
					if (!string.trim().equals(s.trim())) {
						this.items.addElement(new ListEntry2(false, null, 2, s.substring(string.length())));
					}
					return;
				}
				this.items.addElement(new ListEntry2(false, null, 2, string));
				first = false;
			}
		}
	}

	public synchronized void addChoiceItem(final int n, final Token[] array, final boolean b, final int n2) {
		this.items.addElement(new ListEntry2(true, 12, n, n, array, false, n2));
	}
}
