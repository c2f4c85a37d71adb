package com.renrelix.game;

import app.ui.overlay.Bitmap2;

/**
 * One entry of a PagedMenu: its label, the icon strip with the tile size and frame drawn in
 * front of it, the value that getSelectedValue returns, the count shown next to it and the
 * text colour.
 */
public class BattleInputHandler {

	String actionState; // label
	Bitmap2 menu; // icon strip, may be null
	int stage; // icon tile width
	int turn; // icon tile height
	int cursor; // icon frame index
	int rangeCode; // value (id or uid) returned for the selected entry
	int slotCount; // count shown as "x n" or right-aligned
	int choice; // RGB text colour

	BattleInputHandler(String actionState, Bitmap2 menu, int stage, int turn,
			int cursor, int rangeCode, int slotCount, int choice) {
		this.actionState = actionState;
		this.menu = menu;
		this.stage = stage;
		this.turn = turn;
		this.cursor = cursor;
		this.rangeCode = rangeCode;
		this.slotCount = slotCount;
		this.choice = choice;
	}
}
