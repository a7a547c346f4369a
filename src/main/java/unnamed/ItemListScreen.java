/*
 * Builds and draws a scrollable on-screen form. The constructor fills a Vector of FormEntry rows
 * for one numbered layout, fits as many rows as the screen holds under the header, and focuses the
 * first usable row. The key handlers selectNext, selectPrevious, scrollDown and scrollUp move the
 * focus, the open dropdown's option and the topIndex/bottomIndex window, and set scrollMode to
 * tell paint whether to lay rows out down from topIndex or up from bottomIndex. Fitting measures
 * rows with subtractItemHeight, while painting advances by each draw routine's return value, so
 * changing a row's drawn height means changing both. Navigation, accessors and paint all lock the
 * same instance monitor.
 */
package unnamed;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.GatewayClient;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.UiDrawing;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling form of FormEntry entries built for one screen type. Entry types as drawn: 0, 1, 3
 * and 9 boxed fields; 2 captions; 4 spacers; 5 gradient boxes; 6 rows with a state sprite; 10
 * underlined links; 12 dropdowns; 15 images; 16 text with an image. topIndex and bottomIndex bound
 * the visible window.
 */
public class ItemListScreen
{
	/**
	 * FormEntry rows in display order. selectedIndex, topIndex, bottomIndex and every index passed
	 * to the accessors below point into this Vector.
	 */
	public Vector items;
	public String title;
	/**
	 * The layout number chosen at construction. It decides which rows are built and how the first
	 * focus is found.
	 */
	public int type;
	private int selectedIndex;
	private int topIndex;
	private int bottomIndex;
	/**
	 * A value of 0 makes paint lay rows out downward from topIndex. Any other value makes it lay
	 * them out upward from bottomIndex, anchored near the screen bottom.
	 */
	private int scrollMode;
	/**
	 * Number of slots in the per-paint dropdown arrays. Layouts 52 and 57, the only ones that add
	 * a type-12 row, set it to 1; every other layout leaves it 0.
	 */
	public int choiceEntryCount;

	/**
	 * These heights are static and derived from the screen font in the constructor, so every
	 * instance uses the values from the latest construction. With a 14 px font, lineHeight,
	 * rowHeight and bodyRowHeight are 16 and itemHeight is 18.
	 */
	private static int headerHeight;
	private static int itemHeight;
	private static int spacerHeight = 3;
	private static int lineHeight;
	private static int rowHeight;
	private static int bodyRowHeight;

	/**
	 * Fixed from screenWidth when the class loads. With a 176 px screen, wrapWidth is 170 and
	 * labelWidth is 150, which is the span of edit boxes and dropdowns.
	 */
	private static int wrapWidth = AppCanvas.screenWidth - 6;
	private static int labelWidth = ItemListScreen.wrapWidth - 20;

	/**
	 * One color per header pixel row, headerHeight entries long, read by paintHeader.
	 */
	private static int[] headerGradient;
	/**
	 * Scratch gradient, rebuilt on every drawGradientHeader call.
	 */
	private static int[] gradientColors;
	/**
	 * Height of the image held in resources field 3. Both fitting and painting of type-16 rows use
	 * it.
	 */
	private static int imageHeight;
	/**
	 * Packet read by layout 30 and by type-16 rows. Field 1 supplies a text value and field 3
	 * supplies image bytes. It starts null, so it has to be set before either is used.
	 */
	public static Packet resources = null;

	/**
	 * Builds the rows of the given layout, sizes the window and sets the first focus. Layouts 12,
	 * 18, 22, 35, 36 and 53 call methods on value, so they need it non-null. Layout 30 reads
	 * resources, so that packet must be set first.
	 */
	public ItemListScreen(final String title, final int type, final String value) {
		this.items = new Vector();
		this.selectedIndex = 0;
		this.topIndex = 0;
		this.bottomIndex = 0;
		this.scrollMode = 0;
		this.choiceEntryCount = 0;
		this.title = title;
		this.type = type;
		// Header and row heights are recomputed from the current font on every construction, and
		// the fit loop after the switch depends on them.
		ItemListScreen.headerHeight = AppCanvas.titleBarHeight + 6;
		ItemListScreen.bodyRowHeight = (ItemListScreen.rowHeight = (ItemListScreen.lineHeight = AppCanvas.screenGraphics.getFont().getHeight() + 2));
		ItemListScreen.itemHeight = AppCanvas.screenGraphics.getFont().getHeight() + 4;
		// Built with headerHeight colors so that paintHeader has one color for each pixel row.
		ItemListScreen.headerGradient = UiDrawing.interpolateColors(UiDrawing.getIntResource(62), UiDrawing.getIntResource(63), ItemListScreen.headerHeight);
		switch (this.type) {
			case 1: {
				this.addWrappedText(new StringBuffer("Ver: ").append(Main.version).toString());
				this.addWrappedText(new StringBuffer("Build: ").append(Main.version).append(".").append(188).toString());
				this.addWrappedText(UiDrawing.getStringResource(328));
				this.addWrappedText(UiDrawing.getStringResource(325));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.addWrappedText(UiDrawing.getStringResource(81));
				break;
			}
			case 52: {
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(226)));
				this.items.addElement(new FormEntry(false, null, 9, UiDrawing.getStringResource(189)));
				// Set because this layout holds one type-12 entry, and the paint passes size their
				// deferred arrays by choiceEntryCount.
				this.choiceEntryCount = 1;
				this.addLabeledField(UiDrawing.getStringResource(204), null);
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(130)));
				// Slots 0 and 1 are fixed options and slot 1 is flagged underlined, so it gets the
				// dashed underline. Roster children fill slots from 2 on, which is why the array
				// is size() + 2.
				Token[] options = new Token[RosterList.groupItems.size() + 2];
				options[0] = new Token(UiDrawing.getStringResource(213), UiDrawing.getStringResource(213));
				final Token token = new Token(UiDrawing.getStringResource(83), UiDrawing.getStringResource(83));
				token.underlined = true;
				options[1] = token;
				if (RosterList.groupItems.size() > 0) {
					for (int i = 0; i < RosterList.groupItems.size(); ++i) {
						final ProtocolMessage child = (ProtocolMessage)RosterList.groupItems.elementAt(i);
						options[i + 2] = new Token(child.groupName, String.valueOf(child.groupId));
					}
				}
				this.addChoiceItem(0, options, false, 0);
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(6)));
				break;
			}
			case 57: {
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(187)));
				this.items.addElement(new FormEntry(false, value, 0, UiDrawing.getStringResource(318)));
				this.choiceEntryCount = 1;
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(16)));
				Token[] options = new Token[RosterList.groupItems.size() + 2];
				options[0] = new Token(UiDrawing.getStringResource(213), UiDrawing.getStringResource(213));
				final Token token = new Token(UiDrawing.getStringResource(83), UiDrawing.getStringResource(83));
				token.underlined = true;
				options[1] = token;
				if (RosterList.groupItems.size() > 0) {
					for (int j = 0; j < RosterList.groupItems.size(); ++j) {
						final ProtocolMessage child = (ProtocolMessage)RosterList.groupItems.elementAt(j);
						options[j + 2] = new Token(child.groupName, String.valueOf(child.groupId));
					}
				}
				this.addChoiceItem(0, options, false, 0);
				this.addCheckboxItem(UiDrawing.getStringResource(283), false, UiDrawing.getStringResource(282));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(6)));
				break;
			}
			case 11: {
				this.addLabeledField(UiDrawing.getStringResource(206), null);
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(82)));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(140)));
				break;
			}
			case 9: {
				this.addLabeledField(UiDrawing.getStringResource(98), null);
				this.addLabeledField(UiDrawing.getStringResource(187), null);
				this.addLabeledField(UiDrawing.getStringResource(189), null);
				this.addLabeledField(UiDrawing.getStringResource(199), null);
				this.addLabeledField(UiDrawing.getStringResource(335), null);
				this.addLabeledField(UiDrawing.getStringResource(138), null);
				this.addLabeledField(UiDrawing.getStringResource(19), null);
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(314)));
				break;
			}
			case 43: {
				// The placeholder is filled with resource 299 when the connection mode is the
				// socket mode and with 141 otherwise; layout 13 uses the same pair for its two
				// mode checkboxes.
				this.addWrappedText(UiDrawing.replacePlaceholder(UiDrawing.getStringResource(76), (Main.connectionMode == Main.socketMode) ? UiDrawing.getStringResource(299) : UiDrawing.getStringResource(141)));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(175)));
				this.addWrappedText(UiDrawing.getStringResource(221));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(244)));
				break;
			}
			case 15: {
				this.addLabeledField(UiDrawing.getStringResource(318), null);
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(225)));
				this.items.addElement(new FormEntry(false, null, 1, UiDrawing.getStringResource(225)));
				// Each checkbox starts checked when its stored int setting equals 1.
				this.addCheckboxItem(UiDrawing.getStringResource(246), AppCanvas.getIntSetting(1) == 1, UiDrawing.getStringResource(258));
				this.addCheckboxItem(UiDrawing.getStringResource(29), AppCanvas.getIntSetting(16) == 1, UiDrawing.getStringResource(28));
				this.addCheckboxItem(UiDrawing.getStringResource(176), AppCanvas.getIntSetting(13) == 1, UiDrawing.getStringResource(176));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(175)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(123)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(243)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(77)));
				break;
			}
			case 8: {
				this.addWrappedText(UiDrawing.replacePlaceholder(UiDrawing.getStringResource(139), value));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(21)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(245)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, value, 10, UiDrawing.getStringResource(322)));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(288)));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(289)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.addCheckboxItem(UiDrawing.replacePlaceholder(UiDrawing.getStringResource(8), value), true, UiDrawing.getStringResource(15));
				this.addCheckboxItem(UiDrawing.replacePlaceholder(UiDrawing.getStringResource(284), value), false, UiDrawing.getStringResource(282));
				break;
			}
			case 54: {
				this.addWrappedText(UiDrawing.getStringResource(228));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(305)));
				this.addWrappedText(UiDrawing.getStringResource(221));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(181)));
				break;
			}
			case 14: {
				this.addWrappedText(UiDrawing.getStringResource(342));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.addLabeledField(UiDrawing.getStringResource(189), AppCanvas.phoneNumber);
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(80)));
				break;
			}
			case 40: {
				this.addWrappedText(UiDrawing.getStringResource(303));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.addLabeledField(UiDrawing.getStringResource(189), AppCanvas.phoneNumber);
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(80)));
				break;
			}
			case 23: {
				this.addWrappedText(UiDrawing.getStringResource(152));
				this.addWrappedText(UiDrawing.getStringResource(189));
				this.items.addElement(new FormEntry(false, null, 9, UiDrawing.getStringResource(189)));
				this.addLabeledField(UiDrawing.getStringResource(344), GatewayClient.credentials[0]);
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(148)));
				break;
			}
			case 17: {
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(191)));
				this.items.addElement(new FormEntry(false, null, 3, UiDrawing.getStringResource(191)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(192)));
				this.items.addElement(new FormEntry(false, null, 3, UiDrawing.getStringResource(192)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				// With extendedOptions, a checkbox is added that is checked when setting 15 equals
				// 2, along with one more link further down; each is followed by a spacer.
				if (AppCanvas.extendedOptions) {
					this.addCheckboxItem(UiDrawing.getStringResource(44), AppCanvas.getIntSetting(15) == 2, UiDrawing.getStringResource(44));
					this.items.addElement(new FormEntry(false, null, 4, null));
				}
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(45)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				if (AppCanvas.extendedOptions) {
					this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(69)));
					this.items.addElement(new FormEntry(false, null, 4, null));
				}
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(140)));
				break;
			}
			case 22: {
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(318)));
				// The extra wrapped text is added only when value equals resource 197.
				if (value.equals(UiDrawing.getStringResource(197))) {
					this.addWrappedText(UiDrawing.getStringResource(103));
				}
				this.items.addElement(new FormEntry(false, null, 0, UiDrawing.getStringResource(318)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(225)));
				this.items.addElement(new FormEntry(false, null, 1, UiDrawing.getStringResource(225)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(257)));
				break;
			}
			case 56: {
				this.addLabeledField(UiDrawing.getStringResource(260), value);
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(260)));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(140)));
				break;
			}
			case 41: {
				this.addWrappedText(UiDrawing.getStringResource(106));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(110)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(254)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(290)));
				break;
			}
			case 13: {
				this.addLabeledField(UiDrawing.getStringResource(279), GatewayClient.gatewayHost);
				this.addLabeledField(UiDrawing.getStringResource(229), GatewayClient.gatewayPort);
				this.addCheckboxItem(UiDrawing.getStringResource(299), Main.connectionMode == Main.socketMode, UiDrawing.getStringResource(299));
				this.addCheckboxItem(UiDrawing.getStringResource(141), Main.connectionMode == Main.httpMode, UiDrawing.getStringResource(141));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(72)));
				break;
			}
			case 18:
			case 12:
			case 35:
			case 36: {
				// Splits value at each newline. Each non-empty segment is wrapped into captions
				// and each empty segment becomes a spacer. Example: "A\n\nB" yields captions for
				// A, then a spacer, then captions for B from the last segment. A trailing newline
				// ends the loop without adding anything for the empty tail.
				int lineEnd = 0;
				for (int lineStart = 0; lineStart < value.length(); lineStart = lineEnd + 1) {
					lineEnd = value.indexOf("\n", lineStart);
					if (lineEnd == -1) {
						this.addWrappedText(value.substring(lineStart, value.length()));
						break;
					}
					if (value.substring(lineStart, lineEnd) == null || value.substring(lineStart, lineEnd).length() == 0) {
						this.items.addElement(new FormEntry(false, null, 4, null));
					}
					else {
						this.addWrappedText(value.substring(lineStart, lineEnd));
					}
				}
				break;
			}
			case 30: {
				this.addLabeledField(UiDrawing.getStringResource(318), null);
				this.addLabeledField(UiDrawing.getStringResource(225), null);
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(189)));
				// This field row takes its value from resources field 1.
				this.items.addElement(new FormEntry(true, ItemListScreen.resources.getStringField((short)1), 9, UiDrawing.getStringResource(189)));
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 2, UiDrawing.getStringResource(109)));
				this.items.addElement(new FormEntry(false, null, 16, UiDrawing.getStringResource(259)));
				// The image is decoded here only to record imageHeight, because the fit loop below
				// measures the type-16 row added above with it. The Image itself is dropped right
				// away.
				Image image = Image.createImage(ItemListScreen.resources.getBytesField((short)3), 0, ItemListScreen.resources.getBytesField((short)3).length);
				ItemListScreen.imageHeight = image.getHeight();
				image = null;
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.addCheckboxItem(UiDrawing.getStringResource(143), true, "TC");
				this.items.addElement(new FormEntry(false, null, 4, null));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(296)));
				this.items.addElement(new FormEntry(false, null, 10, UiDrawing.getStringResource(140)));
				break;
			}
			case 53: {
				this.addWrappedText(value);
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(1)));
				this.items.addElement(new FormEntry(false, null, 5, UiDrawing.getStringResource(245)));
				this.addCheckboxItem(UiDrawing.getStringResource(33), false, UiDrawing.getStringResource(33));
				this.addCheckboxItem(UiDrawing.getStringResource(24), false, UiDrawing.getStringResource(24));
				break;
			}
			case 49: {
				this.addWrappedText(UiDrawing.getStringResource(330));
				break;
			}
		}
		// Window fitting always starts from the first entry.
		this.topIndex = 0;
		int spaceLeft = AppCanvas.screenHeight - ItemListScreen.headerHeight;
		int index;
		// Fits rows from the top into the space under the header. If the space runs out, index is
		// the entry that overflowed and becomes bottomIndex, shown partly. If everything fits,
		// bottomIndex is the last entry.
		for (index = 0; index < this.items.size() && (spaceLeft = this.subtractItemHeight(index, spaceLeft)) >= 0; ++index) {}
		// Example: in layout 9 with 188 px under the header and a 14 px font, four caption, field
		// and spacer groups use 4 × 38 = 152 px. The fifth caption and field leave 1 px, and the
		// spacer at index 14 drives the space to -2, so bottomIndex is 14.
		this.bottomIndex = ((spaceLeft < 0) ? index : (index - 1));
		// Picks the entry that gets first focus. The text layouts start at topIndex, which is 0.
		// Layout 15 returns early and keeps selectedIndex 0 without moving the window. Layout 40
		// skips past its labeled field to its first type-5 box. Every other layout takes the first
		// entry of type 0, 1, 3, 5, 9, 12 or 16, so checkbox rows and links are not candidates
		// here even though selectNext stops on them. Example: layout 13 starts with a caption, so
		// focus goes to the field at index 1.
		int first = 0;
		switch (this.type) {
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49: {
				first = this.topIndex;
				break;
			}
			case 15: {
				return;
			}
			case 40: {
				while (this.getItemType(first) != 5) {
					++first;
				}
				break;
			}
			default: {
				while (this.getItemType(first) != 5 && this.getItemType(first) != 0 && this.getItemType(first) != 1 && this.getItemType(first) != 12 && this.getItemType(first) != 9 && this.getItemType(first) != 16 && this.getItemType(first) != 3 && first < this.items.size()) {
					++first;
				}
				break;
			}
		}
		// selectItem also advances the window when first lies past bottomIndex.
		this.selectItem(first);
	}

	/**
	 * Replaces each type-0, 9 or 16 entry whose key equals the given key with a new entry holding
	 * fieldValue. Nothing happens if either argument is null.
	 */
	public void updateItemValue(final String key, final String fieldValue) {
		if (key != null && fieldValue != null) {
			for (int i = 0; i < this.getItemCount(); ++i) {
				if ((this.getItemType(i) == 0 || this.getItemType(i) == 9 || this.getItemType(i) == 16) && this.getItemKey(i).equals(key)) {
					this.items.setElementAt(new FormEntry(false, fieldValue, this.getItemType(i), key), i);
				}
			}
			return;
		}
	}

	/**
	 * Adds a caption, an editable type-0 field and a spacer. The field's key is the caption text,
	 * which is how updateItemValue and setInputValues find it later; value may be null, giving an
	 * empty box.
	 */
	private void addLabeledField(final String caption, final String value) {
		this.items.addElement(new FormEntry(false, null, 2, caption));
		this.items.addElement(new FormEntry(false, value, 0, caption));
		this.items.addElement(new FormEntry(false, null, 4, null));
	}

	/**
	 * Shifts the window down one entry when the list is judged taller than the space under the
	 * header. The estimate uses a flat lineHeight + 1 per entry instead of real row heights.
	 * Example: with 188 px and lineHeight 16, 11 entries need 187 px and do not scroll, while 12
	 * need 204 px and do. scrollMode becomes 1 even when bottomIndex is already the last entry, so
	 * paint anchors the list at the bottom.
	 */
	public void scrollDown() {
		synchronized (this) {
			if (this.bottomIndex <= this.getItemCount() - 1 && AppCanvas.screenHeight - ItemListScreen.headerHeight - this.getItemCount() * (ItemListScreen.lineHeight + 1) < 0) {
				if (this.bottomIndex != this.getItemCount() - 1) {
					++this.bottomIndex;
					++this.topIndex;
				}
				this.scrollMode = 1;
			}
		}
	}

	/**
	 * Moves focus to the next focusable entry and scrolls so that it is visible. When the selected
	 * dropdown is open, only its highlighted option moves.
	 */
	public void selectNext() {
		synchronized (this) {
			if (this.getSelectedIndex() < this.getItemCount() - 1) {
				FormEntry listEntry = null;
				// In an opened choice list, Down moves the highlighted option and stays on the
				// same entry. option stays within 0 to items.length - 1.
				if (this.getItemType(this.getSelectedIndex()) == 12) {
					listEntry = (FormEntry)this.items.elementAt(this.getSelectedIndex());
					if (listEntry.type == 12 && listEntry.expanded) {
						++listEntry.option;
						if (listEntry.option > listEntry.items.length - 1) {
							--listEntry.option;
						}
						return;
					}
					listEntry = null;
				}
				int next = this.getSelectedIndex() + 1;
				// Skips entries that cannot take focus. A type-6 entry counts as focusable only
				// when its hasCheckbox flag is set.
				while (next <= this.getItemCount() - 1 && this.getItemType(next) != 0 && this.getItemType(next) != 9 && this.getItemType(next) != 12 && this.getItemType(next) != 16 && this.getItemType(next) != 1 && this.getItemType(next) != 3 && this.getItemType(next) != 5 && this.getItemType(next) != 10 && (this.getItemType(next) != 6 || (this.getItemType(next) == 6 && !this.hasItemCheckbox(next)))) {
					++next;
				}
				// With no focusable entry below, next is clamped to the last entry; selectItem
				// then refuses it if that entry is a trailing caption or spacer.
				if (next > this.getItemCount() - 1) {
					next = this.getItemCount() - 1;
				}
				if (next > this.getItemCount() - 1) {
					return;
				}
				// Reaching or passing bottomIndex rebuilds the window from the bottom. The new
				// entry becomes bottomIndex, and row heights are subtracted walking upward to find
				// topIndex.
				if (next >= this.bottomIndex) {
					this.selectItem(next);
					// When next is a checkbox row, the consecutive type-6 rows after it that have
					// no checkbox are included, so bottomIndex lands on the last of them.
					if (this.getItemType(next) == 6) {
						while (next + 1 <= this.getItemCount() - 1) {
							if (this.getItemType(next + 1) != 6 || this.hasItemCheckbox(next + 1)) {
								break;
							}
							++next;
						}
					}
					this.bottomIndex = next;
					int spaceLeft = AppCanvas.screenHeight - ItemListScreen.headerHeight;
					int above;
					for (above = this.bottomIndex; above >= 0 && (spaceLeft = this.subtractItemHeight(above, spaceLeft)) >= 0; --above) {}
					// If the walk passed index 0 with room left, the list fits from the top and is
					// painted downward. Otherwise topIndex is the entry after the one that
					// overflowed, and paint anchors at the bottom. Example: with bottomIndex 20
					// and an overflow at 8, topIndex is 9 and scrollMode is 1.
					if (spaceLeft > 0) {
						this.topIndex = above + 1;
						this.scrollMode = 0;
					}
					else {
						this.topIndex = above + 1;
						this.scrollMode = 1;
					}
				}
				else {
					// next lies inside the window, so only the focus moves.
					listEntry = (FormEntry)this.items.elementAt(this.getSelectedIndex());
					if (listEntry.type == 12 && listEntry.expanded) {
						++listEntry.option;
						if (listEntry.option > listEntry.items.length - 1) {
							--listEntry.option;
						}
					}
					else {
						this.selectItem(next);
					}
					listEntry = null;
				}
			}
			else if (this.getSelectedIndex() < this.items.size()) {
				final FormEntry entry = (FormEntry)this.items.elementAt(this.getSelectedIndex());
				if (entry.type == 12 && entry.expanded) {
					++entry.option;
					if (entry.option > entry.items.length - 1) {
						--entry.option;
					}
				}
			}
		}
	}

	/**
	 * Shifts the window up one entry, but only when the whole list, measured from index 0 with
	 * real row heights, overflows and topIndex is above 0. scrollMode returns to 0 whenever the
	 * list overflows, so paint again lays rows out from topIndex.
	 */
	public void scrollUp() {
		synchronized (this) {
			if (this.topIndex >= 0) {
				int spaceLeft = AppCanvas.screenHeight - ItemListScreen.headerHeight;
				for (int i = 0; i < this.getItemCount(); ++i) {
					if ((spaceLeft = this.subtractItemHeight(i, spaceLeft)) < 0) {
						break;
					}
				}
				if (spaceLeft < 0) {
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
				// Walks back over captions, spacers, images and type-6 rows without a checkbox.
				// The walk stops at 0 without testing entry 0.
				int previous = this.getSelectedIndex() - 1;
				while (previous > 0 && (this.getItemType(previous) == 4 || this.getItemType(previous) == 2 || this.getItemType(previous) == 15 || (this.getItemType(previous) == 6 && !this.hasItemCheckbox(previous)))) {
					--previous;
				}
				final FormEntry listEntry = (FormEntry)this.items.elementAt(this.getSelectedIndex());
				// An open dropdown keeps focus, and Up moves its option, clamped at 0.
				if (listEntry.type == 12 && listEntry.expanded) {
					--listEntry.option;
					if (listEntry.option < 0) {
						listEntry.option = 0;
					}
				}
				else if (previous > 0) {
					this.selectItem(previous);
					// Captions and spacers directly above the new focus are counted into previous
					// so that they scroll into view with it. Example in layout 9: from the field
					// at 4, Up skips the spacer and caption to the field at 1. previous then drops
					// to its caption at 0, topIndex becomes 0, and bottomIndex is refitted from
					// there.
					while (previous - 1 >= 0 && (this.getItemType(previous - 1) == 4 || this.getItemType(previous - 1) == 2)) {
						--previous;
					}
					if (previous <= this.topIndex) {
						this.topIndex = previous;
						int spaceLeft = AppCanvas.screenHeight - ItemListScreen.headerHeight;
						int i;
						for (i = this.topIndex; i < this.getItemCount(); ++i) {
							if ((spaceLeft = this.subtractItemHeight(i, spaceLeft)) < 0) {
								break;
							}
						}
						// bottomIndex becomes the first entry that overflowed, or getItemCount()
						// when everything from topIndex on fits.
						this.bottomIndex = i;
						this.scrollMode = 0;
					}
				}
			}
		}
	}

	/**
	 * Returns the space left after entry index, using a fixed height per type. With a 14 px font,
	 * rowHeight is 16: a field takes 18, a caption 17, a spacer 3 and a type-5 box 20. Any type
	 * not listed returns 0, leaving no space for the entries after it.
	 */
	private int subtractItemHeight(final int index, final int space) {
		switch (this.getItemType(index)) {
			case 0:
			case 1:
			case 3:
			case 9: {
				return space - (ItemListScreen.rowHeight + 2);
			}
			case 2: {
				return space - (ItemListScreen.lineHeight + 1);
			}
			case 4: {
				return space - ItemListScreen.spacerHeight;
			}
			case 5: {
				return space - (ItemListScreen.itemHeight + 2);
			}
			case 6: {
				return space - (ItemListScreen.bodyRowHeight + 2);
			}
			case 15: {
				// Image rows are charged the icon's own height, so a type-15 entry needs a
				// non-null icon.
				return space - this.getItemImage(index).getHeight();
			}
			case 10: {
				return space - (ItemListScreen.lineHeight + 2);
			}
			case 16: {
				// imageHeight holds whatever was last decoded from resources field 3, either by
				// layout 30 or by drawImageTextRow.
				return space - (ItemListScreen.rowHeight + 3 + ItemListScreen.imageHeight);
			}
			default: {
				return 0;
			}
			// A dropdown reserves only its closed box, and an open option list overlays later rows
			// instead of pushing them down.
			case 12: {
				return space - (ItemListScreen.rowHeight + 2);
			}
		}
	}

	/**
	 * Fills the type-0 entry keyed by resource 318 with user and the type-1 entry keyed by 225
	 * with password. On reaching a type-5 entry it focuses the first empty field, or the type-5
	 * entry itself if none is empty.
	 */
	public synchronized void setInputValues(final String user, final String password) {
		int emptyIndex = -1;
		for (int i = 0; i < this.getItemCount(); ++i) {
			if (this.getItemType(i) != 0 && this.getItemType(i) != 1) {
				// The focus choice is remade at every type-5 entry from the fields seen so far, so
				// the last type-5 entry decides.
				if (this.getItemType(i) == 5) {
					// An empty field at index 1 is focused by setting selectedIndex directly. A
					// topIndex of 1 is put back to 0 so that entry 0 above the field becomes
					// visible again.
					if (emptyIndex == 1) {
						if (this.topIndex == 1) {
							this.topIndex = 0;
						}
						this.selectedIndex = 1;
					}
					else if (emptyIndex != -1) {
						this.selectItem(emptyIndex);
					}
					else {
						// With no empty field, the type-5 entry itself is focused. If it lies
						// below the window, it becomes bottomIndex and paint switches to
						// bottom-anchored layout.
						if (i > this.bottomIndex) {
							this.scrollMode = 1;
							this.bottomIndex = i;
						}
						this.selectedIndex = i;
					}
				}
			}
			else if (this.getItemKey(i).equals(UiDrawing.getStringResource(318))) {
				this.items.setElementAt(new FormEntry(false, user, 0, UiDrawing.getStringResource(318)), i);
				// An empty or blank user always takes precedence. password counts only when nothing
				// was recorded first, and password is not trimmed, so spaces count as filled.
				if (user == null || user.trim().length() == 0) {
					emptyIndex = i;
				}
			}
			else if (this.getItemKey(i).equals(UiDrawing.getStringResource(225))) {
				this.items.setElementAt(new FormEntry(false, password, 1, UiDrawing.getStringResource(225)), i);
				if ((password == null || password.length() == 0) && emptyIndex == -1) {
					emptyIndex = i;
				}
			}
		}
	}

	/**
	 * Each accessor locks this instance, the same monitor held by paint and the navigation
	 * methods, so calls from another thread wait while a paint or navigation step runs. An index
	 * outside 0 to size - 1 throws from Vector.elementAt.
	 */
	public synchronized int getItemCount() {
		return this.items.size();
	}

	public synchronized int getSelectedIndex() {
		return this.selectedIndex;
	}

	public synchronized int getItemType(final int index) {
		return ((FormEntry)this.items.elementAt(index)).type;
	}

	public synchronized Image getItemImage(final int index) {
		return ((FormEntry)this.items.elementAt(index)).icon;
	}

	public synchronized boolean hasItemCheckbox(final int index) {
		return ((FormEntry)this.items.elementAt(index)).hasCheckbox;
	}

	/**
	 * Reports the expanded flag. For a dropdown it means the option list is open, and paint passes
	 * it as the checked state of a type-6 row.
	 */
	public synchronized boolean isItemSelected(final int index) {
		return ((FormEntry)this.items.elementAt(index)).expanded;
	}

	public synchronized void setItemSelected(final int index, final boolean expanded) {
		((FormEntry)this.items.elementAt(index)).expanded = expanded;
	}

	public synchronized void setItemValue(final int index, final String value) {
		((FormEntry)this.items.elementAt(index)).value = value;
	}

	/**
	 * For type-3 fields, drawEditField shows displayText in place of value whenever displayText is
	 * not blank.
	 */
	public synchronized void setItemDisplayText(final int index, final String displayText) {
		((FormEntry)this.items.elementAt(index)).displayText = displayText;
	}

	public synchronized String getItemValue(final int index) {
		return ((FormEntry)this.items.elementAt(index)).value;
	}

	public synchronized String getItemDisplayText(final int index) {
		return ((FormEntry)this.items.elementAt(index)).displayText;
	}

	public synchronized String getItemKey(final int index) {
		return ((FormEntry)this.items.elementAt(index)).key;
	}

	/**
	 * option is the one drawn and moved by Up and Down. storeItemIndex copies it into savedOption,
	 * and this copies savedOption back.
	 */
	public synchronized void resetItemIndex(final int index) {
		((FormEntry)this.items.elementAt(index)).option = ((FormEntry)this.items.elementAt(index)).savedOption;
	}

	public synchronized void storeItemIndex(final int index) {
		((FormEntry)this.items.elementAt(index)).savedOption = ((FormEntry)this.items.elementAt(index)).option;
	}

	/**
	 * Rows are clipped to the area inside the frame below the header, so tall or partly shown rows
	 * cannot paint over it; the header is drawn afterwards under its own clip. The clip is left on
	 * the header area when this returns.
	 */
	public synchronized void paint(final Graphics graphics) {
		// The same font is set before text in each draw routine.
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		UiDrawing.drawFrame(graphics, 0, ItemListScreen.headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - ItemListScreen.headerHeight);
		graphics.setClip(2, ItemListScreen.headerHeight + 2, AppCanvas.screenWidth - 4, AppCanvas.screenHeight - ItemListScreen.headerHeight - 4);
		if (this.scrollMode == 0) {
			this.paintItemsDown(graphics);
		}
		else {
			this.paintItemsUp(graphics);
		}
		graphics.setClip(0, 0, AppCanvas.screenWidth, ItemListScreen.headerHeight);
		this.paintHeader(graphics);
		UiDrawing.drawCornerDots(graphics, 0, ItemListScreen.headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - ItemListScreen.headerHeight);
	}

	private void paintItemsDown(final Graphics graphics) {
		// Rows are laid out until y passes the screen bottom or the entries run out.
		int y = ItemListScreen.headerHeight;
		int index = this.topIndex;
		int choiceCount = 0;
		// Entries of type 12 are only recorded on this pass and drawn after every other row, so an
		// opened option list overlays the rows beneath it. These two arrays hold one slot per
		// type-12 entry on screen, so choiceEntryCount must be at least the number of such entries
		// or the store below throws ArrayIndexOutOfBoundsException.
		final int[] choiceIndexes = new int[this.choiceEntryCount];
		final int[] choiceYs = new int[this.choiceEntryCount];
		while (y <= AppCanvas.screenHeight && index <= this.getItemCount() - 1) {
			graphics.setStrokeStyle(Graphics.SOLID);
			final FormEntry listEntry = (FormEntry)this.items.elementAt(index);
			switch (listEntry.type) {
				case 0:
				case 1:
				case 3:
				case 9: {
					y += this.drawEditField(graphics, listEntry.type, listEntry.value, listEntry.displayText, listEntry.key, y, index == this.getSelectedIndex());
					break;
				}
				case 4: {
					y += ItemListScreen.spacerHeight;
					break;
				}
				case 5: {
					y += this.drawGradientHeader(graphics, listEntry.key, 6, y, index == this.getSelectedIndex());
					break;
				}
				case 12: {
					// Only the slot and y are recorded here; y advances by the same rowHeight + 2
					// that drawChoiceList returns.
					choiceYs[choiceCount] = y;
					y += ItemListScreen.rowHeight + 2;
					choiceIndexes[choiceCount] = index;
					++choiceCount;
					break;
				}
				case 2: {
					y += this.drawCaptionRow(graphics, listEntry.key, y);
					break;
				}
				case 6: {
					y += this.drawCheckboxRow(graphics, listEntry.key, 6, y, index == this.getSelectedIndex(), listEntry.hasCheckbox, listEntry.expanded);
					break;
				}
				case 10: {
					y += this.drawLinkRow(graphics, listEntry.key, 6, y, index == this.getSelectedIndex());
					break;
				}
				case 15: {
					y += this.drawImageRow(graphics, listEntry.icon, 6, y);
					break;
				}
				case 16: {
					y += this.drawImageTextRow(graphics, listEntry.value, y, index == this.getSelectedIndex());
					break;
				}
			}
			++index;
		}
		// Dropdowns are drawn at x 4 after all other rows, in the order they were met.
		for (int j = 0; j < choiceCount; ++j) {
			final FormEntry choiceEntry = (FormEntry)this.items.elementAt(choiceIndexes[j]);
			this.drawChoiceList(graphics, 4, choiceYs[j], choiceIndexes[j] == this.getSelectedIndex(), choiceEntry.items, choiceEntry.option, choiceEntry.savedOption, choiceEntry.expanded, choiceEntry.width);
		}
		// The up marker appears whenever entries lie above topIndex. The down marker appears when
		// the last row laid out ended below the screen.
		if (this.topIndex > 0) {
			UiDrawing.drawScrollUpIcon(graphics, AppCanvas.screenWidth - 2 - 12, ItemListScreen.headerHeight + 2);
		}
		if (y > AppCanvas.screenHeight) {
			UiDrawing.drawScrollDownIcon(graphics, AppCanvas.screenWidth - 2 - 12, AppCanvas.screenHeight - 2 - 12);
		}
	}

	// Draws from the bottom item upwards, used after scrolling down to the end.
	private void paintItemsUp(final Graphics graphics) {
		// The first row drawn starts one type-5 box height (itemHeight + 4) above the screen
		// bottom. Each row is drawn at y, then y drops by that row's height.
		int y = AppCanvas.screenHeight - ItemListScreen.itemHeight - 4;
		// index starts at bottomIndex and runs toward 0 while y stays non-negative.
		int index = this.bottomIndex;
		final int[] choiceIndexes = new int[this.choiceEntryCount];
		final int[] choiceYs = new int[this.choiceEntryCount];
		int choiceCount = 0;
		while (y >= 0 && index >= 0) {
			final FormEntry listEntry = (FormEntry)this.items.elementAt(index);
			switch (listEntry.type) {
				case 0:
				case 1:
				case 3:
				case 9: {
					y -= this.drawEditField(graphics, listEntry.type, listEntry.value, listEntry.displayText, listEntry.key, y, index == this.getSelectedIndex());
					break;
				}
				case 2: {
					y -= this.drawCaptionRow(graphics, listEntry.key, y);
					break;
				}
				case 4: {
					y -= ItemListScreen.spacerHeight;
					break;
				}
				case 5: {
					y -= this.drawGradientHeader(graphics, listEntry.key, 6, y, index == this.getSelectedIndex());
					break;
				}
				case 6: {
					y -= this.drawCheckboxRow(graphics, listEntry.key, 6, y, index == this.getSelectedIndex(), listEntry.hasCheckbox, listEntry.expanded);
					break;
				}
				case 10: {
					y -= this.drawLinkRow(graphics, listEntry.key, 6, y, index == this.getSelectedIndex());
					break;
				}
				case 12: {
					choiceYs[choiceCount] = y;
					y -= ItemListScreen.rowHeight + 2;
					choiceIndexes[choiceCount] = index;
					++choiceCount;
					break;
				}
				case 15: {
					y -= this.drawImageRow(graphics, listEntry.icon, 6, y);
					break;
				}
				case 16: {
					// Type-16 rows are placed with their top imageHeight above y, and y then moves
					// up by another rowHeight.
					final int top = y - ItemListScreen.imageHeight;
					this.drawImageTextRow(graphics, listEntry.value, top, index == this.getSelectedIndex());
					y = top - ItemListScreen.rowHeight;
					break;
				}
				default: {
					break;
				}
			}
			--index;
		}
		// Runs over all choiceEntryCount slots. A slot left at its default of 0, because fewer
		// dropdowns were passed, is skipped by the index test.
		for (int i = 0; i < choiceIndexes.length; ++i) {
			final FormEntry choiceEntry = (FormEntry)this.items.elementAt(choiceIndexes[i]);
			if (choiceIndexes[i] != 0) {
				this.drawChoiceList(graphics, 4, choiceYs[i], choiceIndexes[i] == this.getSelectedIndex(), choiceEntry.items, choiceEntry.option, choiceEntry.savedOption, choiceEntry.expanded, choiceEntry.width);
			}
		}
		// Scroll markers are drawn only when the walk went past the top of the screen. The upper
		// one appears when topIndex is non-negative, and the lower one when bottomIndex is not the
		// last entry.
		if (y < 0) {
			if (this.topIndex >= 0) {
				UiDrawing.drawSpriteCell(graphics, 68, AppCanvas.screenWidth - 2 - 12, ItemListScreen.headerHeight + 2, 20);
			}
			if (this.bottomIndex != this.getItemCount() - 1) {
				UiDrawing.drawSpriteCell(graphics, 69, AppCanvas.screenWidth - 2 - 12, AppCanvas.screenHeight - 2 - 12, 20);
			}
		}
	}

	private void paintHeader(final Graphics graphics) {
		// Each pixel row gets one horizontal line in the matching headerGradient color. The title
		// is then centered with anchor 17, which is Graphics.HCENTER | Graphics.TOP.
		for (int i = 0; i < ItemListScreen.headerHeight; ++i) {
			graphics.setColor(ItemListScreen.headerGradient[i]);
			graphics.drawLine(0, i, AppCanvas.screenWidth + 1, i);
		}
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(UiDrawing.getIntResource(64));
		graphics.drawString(this.title, AppCanvas.screenWidth / 2, 0, 17);
	}

	/**
	 * Anchor 20, Graphics.TOP | Graphics.LEFT, is used by the row draws, so y is always the row's
	 * top edge. The image height plus 2 is returned as the y advance.
	 */
	private int drawImageRow(final Graphics graphics, final Image image, final int x, final int y) {
		graphics.drawImage(image, x, y, 20);
		return image.getHeight() + 2;
	}

	private int drawCheckboxRow(final Graphics graphics, final String text, final int x, final int y, final boolean focused, final boolean hasBox, final boolean checked) {
		graphics.setColor(UiDrawing.getIntResource(48));
		if (hasBox) {
			if (focused) {
				// A sprite is drawn only when the hasCheckbox flag is set. Cells 0 and 1 follow the
				// expanded flag, with 2 added when focused. The text starts 16 px right to clear
				// the 12 px cell.
				UiDrawing.drawSpriteCell(graphics, (checked ? 1 : 0) + 2, x, y + 2, 20);
			}
			else {
				UiDrawing.drawSpriteCell(graphics, checked ? 1 : 0, x, y + 2, 20);
			}
		}
		// Text is centered in the row: with bodyRowHeight 16 and a 14 px font, it starts at y + 1.
		graphics.drawString(text, x + 4 + 12, y + ItemListScreen.bodyRowHeight / 2 - AppCanvas.getFontHeight(graphics) / 2, 20);
		return ItemListScreen.bodyRowHeight + 2;
	}

	private int drawCaptionRow(final Graphics graphics, final String text, final int y) {
		graphics.setColor(UiDrawing.getIntResource(48));
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.drawString(text, 4, y + ItemListScreen.lineHeight / 2 - AppCanvas.getFontHeight(graphics) / 2, 20);
		// lineHeight + 1 is the same advance that subtractItemHeight charges for captions.
		return ItemListScreen.lineHeight + 1;
	}

	/**
	 * Draws a type-12 dropdown at y. A width of 0 means the default labelWidth. highlighted is the
	 * option shown in the closed box, and a negative highlighted shows no text. The option list
	 * below is drawn only when the entry is both open and focused.
	 */
	private int drawChoiceList(final Graphics graphics, final int x, final int y, final boolean focused, final Token[] options, final int highlighted, final int chosen, final boolean open, final int width) {
		// right is the box's right edge, and the arrow sprite sits 12 px inside it.
		final int right = x + ((width == 0) ? ItemListScreen.labelWidth : width);
		UiDrawing.fillBorderedRect(graphics, x, right, y, y + ItemListScreen.rowHeight, UiDrawing.getIntResource(49), UiDrawing.getIntResource(52), UiDrawing.getIntResource(53));
		// The focus frame always spans labelWidth, even when a custom width is set.
		if (focused && !open) {
			UiDrawing.drawInsetFrame(graphics, x, x + ItemListScreen.labelWidth, y, y + ItemListScreen.rowHeight);
		}
		UiDrawing.drawSpriteCell(graphics, 69, right - 12, y, 20);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(UiDrawing.getIntResource(47));
		if (highlighted >= 0) {
			graphics.drawString(AppCanvas.truncateToWidth(options[highlighted].key, ItemListScreen.labelWidth, graphics), x + 4, y + 2, 20);
		}
		if (open && focused) {
			final int listHeight = ItemListScreen.rowHeight * options.length;
			// The option list starts directly under the box, at y + rowHeight.
			final int listY = y + ItemListScreen.rowHeight + 1 - 1;
			int rowY = listY;
			int firstShown = 0;
			// When the rows below the box cannot reach option highlighted, the list starts later so
			// highlighted is the last visible row. Example: screenHeight 208, listY 100 and rowHeight
			// 16 fit 6 rows. With highlighted = 8, 9 > 6, so drawing starts at option 3.
			if (highlighted + 1 > (AppCanvas.screenHeight - listY) / ItemListScreen.rowHeight) {
				firstShown = highlighted + 1 - (AppCanvas.screenHeight - listY) / ItemListScreen.rowHeight;
			}
			for (int i = firstShown; i < options.length; ++i) {
				if (i == highlighted) {
					graphics.setColor(UiDrawing.getIntResource(55));
				}
				else {
					graphics.setColor(UiDrawing.getIntResource(54));
				}
				graphics.fillRect(x, rowY, (width == 0) ? ItemListScreen.labelWidth : width, ItemListScreen.rowHeight);
				if (i == highlighted) {
					graphics.setColor(UiDrawing.getIntResource(56));
				}
				else {
					graphics.setColor(UiDrawing.getIntResource(57));
				}
				graphics.drawString(AppCanvas.truncateToWidth(options[i].key, ItemListScreen.labelWidth - 4 - 12, graphics), x + 4 + 12, rowY + 2, 20);
				// Underlined options get a dashed underline of 3 px dashes every 5 px across
				// labelWidth, capped at 100 dashes.
				if (options[i].underlined) {
					for (int dashX = x, j = 0; j < 100 && dashX + 3 <= ItemListScreen.labelWidth + x; dashX += 5, ++j) {
						graphics.setColor(UiDrawing.getIntResource(58));
						graphics.drawLine(dashX, rowY + ItemListScreen.rowHeight - 1, dashX + 3, rowY + ItemListScreen.rowHeight - 1);
					}
				}
				rowY += ItemListScreen.rowHeight;
			}
			graphics.setColor(UiDrawing.getIntResource(58));
			// The border normally wraps all options. When the last option is highlighted and the
			// screen cuts the list, it wraps only the whole rows that fit: with screenHeight 208
			// and listY 100, that is 108 / 16 = 6 rows, or 96 px.
			graphics.drawRect(x, listY, (width == 0) ? ItemListScreen.labelWidth : width, (highlighted == options.length - 1 && highlighted + 1 > (AppCanvas.screenHeight - listY) / ItemListScreen.rowHeight) ? (AppCanvas.screenHeight - listY) / ItemListScreen.rowHeight * ItemListScreen.rowHeight : listHeight);
		}
		// The returned advance ignores the open list, so the list overlays the rows below it.
		return ItemListScreen.rowHeight + 2;
	}

	private int drawEditField(final Graphics graphics, final int type, String value, final String displayText, final String key, final int y, final boolean focused) {
		// Type 9 draws its box from x 16 and a "+" at x 6. Type 1 draws one asterisk per
		// character. Type 3 shows displayText when it is not blank, otherwise value, and draws a
		// sprite at the right end. A null or empty value draws no text.
		if (type == 9) {
			UiDrawing.fillBorderedRect(graphics, 16, 4 + ItemListScreen.labelWidth, y, y + ItemListScreen.rowHeight, UiDrawing.getIntResource(49), UiDrawing.getIntResource(52), UiDrawing.getIntResource(53));
			graphics.setColor(UiDrawing.getIntResource(48));
			graphics.drawString("+", 6, y + 2, 20);
		}
		else {
			UiDrawing.fillBorderedRect(graphics, 4, 4 + ItemListScreen.labelWidth, y, y + ItemListScreen.rowHeight, UiDrawing.getIntResource(49), UiDrawing.getIntResource(52), UiDrawing.getIntResource(53));
		}
		if (focused) {
			if (type == 9) {
				UiDrawing.drawInsetFrame(graphics, 16, 4 + ItemListScreen.labelWidth, y, y + ItemListScreen.rowHeight);
			}
			else {
				UiDrawing.drawInsetFrame(graphics, 4, 4 + ItemListScreen.labelWidth, y, y + ItemListScreen.rowHeight);
			}
		}
		if (value != null && value.length() > 0) {
			graphics.setColor(UiDrawing.getIntResource(47));
			if (type == 1) {
				// hidden input is shown as asterisks
				final StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < value.length(); ++i) {
					buffer.append('*');
				}
				value = buffer.toString();
			}
			if (type == 3) {
				// Type-3 text is truncated 18 px short of labelWidth to leave room for the sprite
				// at the right end.
				graphics.drawString(AppCanvas.truncateToWidth(!UiDrawing.isEmpty(displayText) ? displayText : value, ItemListScreen.labelWidth - 12 - 6, graphics), 6, y + ItemListScreen.rowHeight / 2 - AppCanvas.getFontHeight(graphics) / 2, 20);
			}
			else if (type == 9) {
				// Type-9 text starts at x 18, just inside the box that begins at 16.
				graphics.drawString(AppCanvas.truncateToWidth(value, ItemListScreen.labelWidth - 12 - 4, graphics), 18, y + ItemListScreen.rowHeight / 2 - AppCanvas.getFontHeight(graphics) / 2, 20);
			}
			else {
				graphics.drawString(AppCanvas.truncateToWidth(value, ItemListScreen.labelWidth - 4, graphics), 6, y + ItemListScreen.rowHeight / 2 - AppCanvas.getFontHeight(graphics) / 2, 20);
			}
		}
		if (type == 3) {
			// The 12 px sprite sits 2 px inside the box's right edge and is centered vertically:
			// with rowHeight 16, its top is y + 3.
			UiDrawing.drawSpriteCell(graphics, 6, 4 + ItemListScreen.labelWidth - 12 - 2, y + ItemListScreen.rowHeight / 2 - 6 + 1, 20);
		}
		// Every field type advances rowHeight + 2, matching what subtractItemHeight charges for
		// types 0, 1, 3 and 9.
		return ItemListScreen.rowHeight + 2;
	}

	private int drawImageTextRow(final Graphics graphics, final String text, final int y, final boolean focused) {
		// Decodes the image from resources field 3 on every draw and refreshes imageHeight from
		// it. The text box spans half the label width, and the image sits rowHeight + 3 below y.
		final Image image = Image.createImage(ItemListScreen.resources.getBytesField((short)3), 0, ItemListScreen.resources.getBytesField((short)3).length);
		ItemListScreen.imageHeight = image.getHeight();
		// The text box runs from x 4 to (4 + labelWidth) / 2, which is 77 when labelWidth is 150.
		UiDrawing.fillBorderedRect(graphics, 4, (4 + ItemListScreen.labelWidth) / 2, y + 1, y + 1 + ItemListScreen.rowHeight, UiDrawing.getIntResource(49), UiDrawing.getIntResource(52), UiDrawing.getIntResource(53));
		if (focused) {
			UiDrawing.drawInsetFrame(graphics, 4, (4 + ItemListScreen.labelWidth) / 2, y + 1, y + ItemListScreen.rowHeight);
		}
		if (text != null && text.length() > 0) {
			graphics.setColor(UiDrawing.getIntResource(47));
			graphics.drawString(AppCanvas.truncateToWidth(text, ItemListScreen.labelWidth - 4, graphics), 6, y + 1, 20);
		}
		graphics.drawImage(image, 4, y + ItemListScreen.rowHeight + 3, 20);
		// This matches the rowHeight + 3 + imageHeight that subtractItemHeight charges for type
		// 16, since imageHeight was just refreshed.
		return ItemListScreen.rowHeight + ItemListScreen.imageHeight + 3;
	}

	private int drawGradientHeader(final Graphics graphics, final String text, final int x, final int y, final boolean focused) {
		// The box is as wide as the text plus 10 px.
		final int right = x + graphics.getFont().stringWidth(text) + 10;
		final int bottom = y + ItemListScreen.itemHeight;
		UiDrawing.drawBevelBorder(graphics, x, right, y, bottom, UiDrawing.getIntResource(52), UiDrawing.getIntResource(53));
		// bottom - y - 1 colors fill rows y + 1 through bottom - 1, one color per row; with
		// itemHeight 18 that is 17 lines.
		ItemListScreen.gradientColors = UiDrawing.interpolateColors(UiDrawing.getIntResource(18), UiDrawing.getIntResource(19), bottom - y - 1);
		int colorIndex = 0;
		for (int i = y + 1; i <= bottom - 1; ++i) {
			graphics.setColor(ItemListScreen.gradientColors[colorIndex++]);
			graphics.drawLine(x + 1, i, right - 1, i);
		}
		if (focused) {
			UiDrawing.drawInsetFrame(graphics, x, right, y, bottom);
		}
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(UiDrawing.getIntResource(20));
		// Text is centered vertically: with itemHeight 18 and a 14 px font, (18 - 14) / 2 puts it
		// at y + 2.
		graphics.drawString(text, x + 6, y + (bottom - y - AppCanvas.getFontHeight(graphics)) / 2, 20);
		return ItemListScreen.itemHeight + 2;
	}

	/**
	 * The link is drawn underlined. The focused row gets a filled background, and the plain font
	 * is restored before returning.
	 */
	private int drawLinkRow(final Graphics graphics, final String text, final int x, final int y, final boolean focused) {
		if (focused) {
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
			graphics.setColor(UiDrawing.getIntResource(59));
			// The highlight starts 2 px below y, is lineHeight - 2 tall, and is 3 px wider than
			// the text.
			graphics.fillRect(x, y + 2, graphics.getFont().stringWidth(text) + 3, ItemListScreen.lineHeight - 2);
			graphics.setColor(UiDrawing.getIntResource(60));
			graphics.drawString(text, x + 1, y + 3, 20);
		}
		else {
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
			graphics.setColor(UiDrawing.getIntResource(61));
			graphics.drawString(text, x + 1, y + 3, 20);
		}
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		return ItemListScreen.lineHeight + 2;
	}

	/**
	 * Moves the window by one entry when index lies outside it. A trailing caption or spacer never
	 * takes the selection.
	 */
	public synchronized void selectItem(final int index) {
		// The window shifts by a single topIndex step whatever the distance. selectNext and
		// selectPrevious set the window themselves afterwards when they need an exact fit.
		// Example: with a window of 0 to 14, selectItem(16) gives topIndex 1 and bottomIndex 16.
		if (index > this.bottomIndex) {
			++this.topIndex;
			this.bottomIndex = index;
		}
		else if (index < this.topIndex) {
			this.topIndex = index;
			--this.bottomIndex;
		}
		// The window moves even when the selection is refused.
		if ((this.getItemType(index) != 2 && this.getItemType(index) != 4) || index != this.getItemCount() - 1) {
			this.selectedIndex = index;
		}
	}

	/**
	 * Splits text into caption rows that fit wrapWidth and appends them to items.
	 */
	public synchronized void addWrappedText(final String text) {
		int spaceAt = 0;
		int wordCount = 0;
		String word = "";
		String line = "";
		// wordCount is the number of spaces plus one: for "a b c", the indexOf walk finds spaces
		// at 1 and 3 and then -1, so it counts 3. Outside zh-CN, empty text counts 0 words and
		// adds nothing, and doubled spaces yield empty words.
		if (text.length() > 0) {
			do {
				++wordCount;
				spaceAt = text.indexOf(" ", spaceAt);
				++spaceAt;
			} while (spaceAt > 0);
		}
		int wordStart = 0;
		// For zh-CN, the text is cut by pixel width through wrapText instead of at spaces, and
		// each resulting line becomes a caption.
		if (AppCanvas.language.equals("zh-CN")) {
			final Vector lines = this.wrapText(text, AppCanvas.screenGraphics.getFont(), ItemListScreen.wrapWidth);
			for (int i = 0; i < lines.size(); ++i) {
				this.items.addElement(new FormEntry(false, null, 2, lines.elementAt(i).toString()));
			}
		}
		else {
			for (int j = 0; j < wordCount; ++j) {
				if (j < wordCount - 1) {
					word = text.substring(wordStart, text.indexOf(" ", wordStart));
					wordStart = text.indexOf(" ", wordStart) + 1;
				}
				else {
					word = text.substring(wordStart, text.length());
				}
				// Greedy fill: a word joins the line if the line plus a space plus the word fits
				// wrapWidth. Otherwise the line is emitted and the word starts a new one, even
				// when the word alone is wider than wrapWidth.
				if (line.length() > 0 && AppCanvas.screenGraphics.getFont().stringWidth(line + " " + word) <= ItemListScreen.wrapWidth) {
					line = line.concat(" " + word);
				}
				else if (line.length() == 0 && AppCanvas.screenGraphics.getFont().stringWidth(word) <= ItemListScreen.wrapWidth) {
					line = line.concat(word);
				}
				else {
					if (line != null && line.length() > 0) {
						this.items.addElement(new FormEntry(false, null, 2, line));
					}
					line = word;
				}
				// After the last word, the line in progress is emitted.
				if (j + 1 == wordCount) {
					this.items.addElement(new FormEntry(false, null, 2, line));
				}
			}
		}
	}

	/**
	 * Splits text into lines no wider than maxWidth pixels. The loop runs to i == length so the
	 * remainder is emitted as the last line.
	 */
	public Vector wrapText(final String text, final Font font, final int maxWidth) {
		final Vector lines = new Vector();
		final int length = text.length();
		int lineStart = 0;
		for (int i = 0; i <= length; ++i) {
			if (i >= text.length()) {
				lines.addElement(text.substring(lineStart, i));
				break;
			}
			// Triggers at the first i where the text from lineStart through i - 1 fits but adding
			// character i does not.
			if (font.stringWidth(text.substring(lineStart, i)) <= maxWidth && font.stringWidth(text.substring(lineStart, i + 1)) > maxWidth) {
				// A line without a space is cut at the width, like a line of ideographs.
				if (text.charAt(i - 1) >= '\u4e00' && text.charAt(i - 1) <= 171941 || text.lastIndexOf(' ', i) < lineStart) {
					lines.addElement(text.substring(lineStart, i));
					lineStart = i;
				}
				else {
					// Otherwise i backs up until it sits on a space or just after one. A space at
					// i is dropped from both lines, while a space at i - 1 stays at the end of the
					// emitted line. Example: in "ab cd", where "ab c" fits but "ab cd" does not, i
					// backs from 4 to 3, so "ab " is emitted and the next line starts at "cd".
					while (text.charAt(i) != ' ' && text.charAt(i - 1) != ' ') {
						--i;
					}
					if (text.charAt(i) == ' ') {
						lines.addElement(text.substring(lineStart, i));
						// This extra step plus the loop's own step make scanning resume one past
						// the new lineStart.
						++i;
						lineStart = i;
					}
					else if (text.charAt(i - 1) == ' ') {
						lines.addElement(text.substring(lineStart, i));
						lineStart = i;
					}
				}
			}
		}
		return lines;
	}

	/**
	 * Adds a type-6 entry with the given checked flag and value. Width is wrapWidth - 23 to leave
	 * room for the sprite.
	 */
	public synchronized void addCheckboxItem(final String text, final boolean checked, final String value) {
		// For zh-CN, the label is cut by width; the first line becomes the checkbox row and the
		// remaining lines become captions.
		if (AppCanvas.language.equals("zh-CN")) {
			final Vector lines = this.wrapText(text, AppCanvas.screenGraphics.getFont(), ItemListScreen.wrapWidth - 19 - 4);
			for (int i = 0; i < lines.size(); ++i) {
				if (i == 0) {
					this.items.addElement(new FormEntry(true, checked, value, 6, lines.elementAt(i).toString()));
				}
				else {
					this.items.addElement(new FormEntry(false, null, 2, lines.elementAt(i).toString()));
				}
			}
			return;
		}
		int spaceAt = 0;
		int wordCount = 0;
		String word = "";
		String line = "";
		boolean first = true;
		// Words are counted as in addWrappedText, so an empty label outside zh-CN counts 0 words
		// and adds no row at all.
		if (text.length() > 0) {
			do {
				++wordCount;
				spaceAt = text.indexOf(" ", spaceAt);
				++spaceAt;
			} while (spaceAt > 0);
		}
		int wordStart = 0;
		for (int j = 0; j < wordCount; ++j) {
			if (j < wordCount - 1) {
				word = text.substring(wordStart, text.indexOf(" ", wordStart));
				wordStart = text.indexOf(" ", wordStart) + 1;
			}
			else {
				word = text.substring(wordStart, text.length());
			}
			if (line.length() > 0 && AppCanvas.screenGraphics.getFont().stringWidth(line + " " + word) <= ItemListScreen.wrapWidth - 19 - 4) {
				line = line.concat(" " + word);
			}
			else if (line.length() == 0 && AppCanvas.screenGraphics.getFont().stringWidth(word) <= ItemListScreen.wrapWidth - 19 - 4) {
				line = line.concat(word);
			}
			else {
				// The first overflow returns here. The words that fit become the checkbox row, and
				// the rest of the text, starting at the space after them, becomes one caption that
				// is not wrapped further. If even the first word is too wide, the checkbox row is
				// empty and the caption holds the whole text. Example: if "Remember my" fits, the
				// row is "Remember my" and the caption is " password".
				if (first) {
					this.items.addElement(new FormEntry(first, checked, value, 6, line));
					if (!line.trim().equals(text.trim())) {
						this.items.addElement(new FormEntry(false, null, 2, text.substring(line.length())));
					}
					return;
				}
				this.items.addElement(new FormEntry(false, null, 2, line));
				first = false;
				line = word;
			}
			// When every word fits, the whole label becomes one checkbox row; line then equals
			// text after trimming, so no caption is added.
			if (j + 1 == wordCount) {
				if (first) {
					this.items.addElement(new FormEntry(first, checked, value, 6, line));
					if (!line.trim().equals(text.trim())) {
						this.items.addElement(new FormEntry(false, null, 2, text.substring(line.length())));
					}
					return;
				}
				this.items.addElement(new FormEntry(false, null, 2, line));
				first = false;
			}
		}
	}

	/**
	 * option is passed twice to the entry. Both calls in the constructor pass width 0, so those
	 * dropdowns are drawn labelWidth wide.
	 */
	public synchronized void addChoiceItem(final int option, final Token[] options, final boolean b, final int width) {
		this.items.addElement(new FormEntry(true, 12, option, option, options, false, width));
	}
}
