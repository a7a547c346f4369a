package com.quavovia.Roshan;

import java.util.TimerTask;

import unnamed.RosterList;

/**
 * Scrolls the selected contact's status text in the contact list: while the list is scrolling it
 * asks the canvas for the reduced repaint that moves the text, pausing at its end and starting
 * over. Without reset it only repaints once, which shows the selected row expanded.
 */
public class TextScrollTask extends TimerTask {
	private final RosterList list;
	private final AppCanvas canvas;
	private final boolean reset;
	private volatile boolean cancelled;

	public TextScrollTask(RosterList list, AppCanvas canvas, boolean reset) {
		this.list = list;
		this.canvas = canvas;
		this.reset = reset;
	}

	public void run() {
		canvas.refresh(Integer.MAX_VALUE);
		if (!reset) {
			return;
		}
		try {
			Thread.sleep(1000);
			while (!cancelled && list.scrolling) {
				if (RosterList.textOverflow) {
					Thread.sleep(1000);
					RosterList.textOffset = 0;
					RosterList.textOverflow = false;
				}
				canvas.refresh(AppCanvas.REGION_LIST_TEXT);
				Thread.sleep(RosterList.scrollSpeed * 10);
			}
		} catch (InterruptedException e) {
		}
	}

	public boolean cancel() {
		cancelled = true;
		return super.cancel();
	}
}
