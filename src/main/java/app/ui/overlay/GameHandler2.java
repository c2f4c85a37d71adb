package app.ui.overlay;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The display side that panels are attached to. pendingTasks holds Runnables that the canvas runs
 * one at a time after key events and on pause or resume; it is polled from the UI thread.
 */
public class GameHandler2 {

	public static final Queue pendingTasks = new ConcurrentLinkedQueue();

}
