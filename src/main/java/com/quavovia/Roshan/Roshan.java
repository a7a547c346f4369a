package com.quavovia.Roshan;

import unnamed.Packet;
import unnamed.TypedValue;

/**
 * The resource tables UiDrawing reads: {@link #resources} follows the current theme
 * (AppCanvas.theme), {@link #strings} is the string table of the current language.
 */
public class Roshan {
	public static final Roshan resources = new Roshan(null);
	public static Roshan strings;

	private final Packet table;

	public Roshan(Packet table) {
		this.table = table;
	}

	private Packet table() {
		return table != null ? table : AppCanvas.theme;
	}

	public TypedValue find(short id) {
		Packet t = table();
		return t == null ? null : t.getField(id);
	}

	public int getInt(short id) {
		return table().getIntField(id).intValue();
	}

	public byte[] getBytes(short id) {
		return table().getBytesField(id);
	}

	public String getString(short id) {
		return table().getStringField(id);
	}
}
