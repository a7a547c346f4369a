package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * Animates a page while it loads: asks the canvas for a partial repaint until it is cancelled.
 */
public class PageRefreshTask extends TimerTask {
	private final AppCanvas canvas;
	private volatile boolean cancelled;

	public PageRefreshTask(AppCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		while (!cancelled) {
			canvas.refresh(AppCanvas.REGION_PAGE);
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public boolean cancel() {
		cancelled = true;
		return super.cancel();
	}
}
