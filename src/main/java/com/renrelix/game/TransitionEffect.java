/*
 * Draws full-screen black transitions in four styles chosen by setEffectType: a sliding band of
 * bars, a grid of squares, vertical columns and horizontal strips. start runs the opening phase,
 * which uncovers the screen, and startReverse runs the closing phase, which covers it. Each draw
 * call advances offset by one step. When the closing phase ends, draw calls
 * menuView.onTransitionEnd. isRunning reports whether either phase is active, so the caller keeps
 * calling draw until it returns false.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;

public class TransitionEffect {

    private static byte EFFECT_SLIDE = 0;

    private static byte EFFECT_GRID = 1;

    private static byte EFFECT_COLUMNS = 2;

    private static byte EFFECT_ROWS = 3;

    /**
     * Number of styles, with codes 0 to 3.
     */
    public static byte EFFECT_TOTAL = 4;

    private byte effectType;

    private boolean running;

    private boolean finishing;

    private int offset;

    /**
     * Grid pitch and column width, and the bound that times the column and strip phases.
     */
    private int cellSize = 30;

    /**
     * Only slide and grid reset offset here; columns and strips start from the current offset,
     * which is 0 on a new object and after a finished closing phase.
     */
    public final void start() {
        running = true;
        finishing = false;
        if (effectType == EFFECT_SLIDE) {
            offset = 0;
        } else if (effectType == EFFECT_GRID) {
            offset = cellSize;
        }
    }

    public final void setEffectType(int type) {
        effectType = (byte) type;
    }


    public final void draw(Graphics g) {

        g.setColor(0);

        if (effectType == EFFECT_SLIDE) {

            if (running) {

                // Bars 4, 8, 12 and 16 pixels wide lead a solid block that starts 80 pixels right
                // of offset.
                g.fillRect(offset, 0, 4, GameCanvas.instance.screenHeight);
                g.fillRect(offset + 20, 0, 8, GameCanvas.instance.screenHeight);
                g.fillRect(offset + 40, 0, 12, GameCanvas.instance.screenHeight);
                g.fillRect(offset + 60, 0, 16, GameCanvas.instance.screenHeight);

                g.fillRect(offset + 80, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

                offset += 20;

                // Moves 20 pixels a frame: on a 240-wide screen, offsets 0 to 240 are drawn, which
                // is 13 frames.
                if (offset > GameCanvas.instance.screenWidth) {
                    running = false;
                }
            } else {

                if (finishing) {

                    // The callback fires on the call after offset reaches 0, and that frame still
                    // paints full cover.
                    if (offset >= 0) {
                        finishing = false;

                        GameCanvas.instance.menuView.onTransitionEnd();
                    }

                    g.fillRect(offset, 0, 4, GameCanvas.instance.screenHeight);
                    g.fillRect(offset + 20, 0, 8, GameCanvas.instance.screenHeight);
                    g.fillRect(offset + 40, 0, 12, GameCanvas.instance.screenHeight);
                    g.fillRect(offset + 60, 0, 16, GameCanvas.instance.screenHeight);

                    g.fillRect(offset, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    // Trailing bars thinning from 16 to 4 pixels follow the solid block's right
                    // edge.
                    g.fillRect(offset + GameCanvas.instance.screenWidth + 20 - 16, 0, 16,
                            GameCanvas.instance.screenHeight);
                    g.fillRect(offset + GameCanvas.instance.screenWidth + 40 - 12, 0, 12,
                            GameCanvas.instance.screenHeight);
                    g.fillRect(offset + GameCanvas.instance.screenWidth + 60 - 8, 0, 8,
                            GameCanvas.instance.screenHeight);
                    g.fillRect(offset + GameCanvas.instance.screenWidth + 80 - 4, 0, 4,
                            GameCanvas.instance.screenHeight);

                    // Clamps so offset lands exactly on 0 even when the screen width is not a
                    // multiple of 20.
                    if (offset + 20 <= 0) {
                        offset += 20;
                    } else {
                        offset = 0;
                    }
                }
            }

        } else if (effectType == EFFECT_GRID) {

            // The +1 covers a partial cell at the right and bottom edges.
            byte mx = (byte) (GameCanvas.instance.screenWidth / cellSize + 1);
            byte my = (byte) (GameCanvas.instance.screenHeight / cellSize + 1);

            if (running) {

                for (int i = 0; i < mx; i++) {
                    for (int j = 0; j < my; j++) {

                        g.fillRect(cellSize * i, cellSize * j, offset, offset);
                    }
                }

                // Squares shrink from 30 by 3 each frame, drawing sizes 30 down to 0 over 11
                // frames.
                offset -= 3;

                if (offset < 0) {
                    running = false;
                }
            } else {

                if (finishing) {

                    for (int i = 0; i < mx; i++) {
                        for (int j = 0; j < my; j++) {

                            g.fillRect(cellSize * i, cellSize * j, offset, offset);
                        }
                    }

                    offset += 3;

                    // Finishes only after the full 30-pixel squares have been drawn.
                    if (offset > cellSize) {

                        finishing = false;
                        offset = 0;

                        GameCanvas.instance.menuView.onTransitionEnd();
                    }
                }
            }

        } else if (effectType == EFFECT_COLUMNS) {

            int mx = GameCanvas.instance.screenWidth / cellSize;
            // Rounds the column count up so a partial column is covered.
            if (GameCanvas.instance.screenWidth % cellSize != 0) {
                mx++;
            }

            if (running) {

                for (int i = 0; i < mx; i++) {
                    g.fillRect(cellSize * i, 0, cellSize - offset, GameCanvas.instance.screenHeight);
                }

                offset += 3;

                // cellSize + 6 runs two steps past the cell width before stopping.
                if (offset >= cellSize + 3 * 2) {
                    running = false;
                }
            } else {

                if (finishing) {

                    for (int i = 0; i < mx; i++) {
                        g.fillRect(cellSize * i, 0, offset, GameCanvas.instance.screenHeight);
                    }

                    offset += 3;

                    if (offset >= cellSize + 3 * 2) {

                        finishing = false;
                        offset = 0;

                        GameCanvas.instance.menuView.onTransitionEnd();
                    }
                }
            }

        } else if (effectType == EFFECT_ROWS) {

            if (running) {

                // Strips start every 8 pixels, and strip i is cellSize − offset − i tall, so each
                // overlaps the ones below it. i 0 is the bottom strip and the tallest, so upper
                // strips clear first.
                int my = GameCanvas.instance.screenHeight / 8;
                for (int i = 0; i < my; i++) {
                    g.setClip(0, (my - 1 - i) << 3, GameCanvas.instance.screenWidth, cellSize - offset - i);
                    g.fillRect(0, (my - 1 - i) << 3, GameCanvas.instance.screenWidth, cellSize - offset - i);
                }

                offset += 3;

                if (offset >= cellSize + 3 * 2) {
                    running = false;
                }
            } else {

                if (finishing) {

                    int my = GameCanvas.instance.screenHeight / 8;
                    for (int i = 0; i < my; i++) {
                        // Strip i at y = 8i is offset − i tall, so the upper strips cover first.
                        g.setClip(0, i << 3, GameCanvas.instance.screenWidth, offset - i);
                        g.fillRect(0, i << 3, GameCanvas.instance.screenWidth, offset - i);
                    }

                    offset += 3;

                    if (offset >= cellSize + 3 * 2) {

                        finishing = false;
                        offset = 0;

                        GameCanvas.instance.menuView.onTransitionEnd();
                    }
                }
            }
        }
    }

    /**
     * Slide starts one screen width to the left, so the block enters from the left.
     */
    public final void startReverse() {
        running = false;
        finishing = true;

        if (effectType == EFFECT_SLIDE) {
            offset = -GameCanvas.instance.screenWidth;
        } else {
            offset = 0;
        }
    }

    public final boolean isRunning() {
        return running || finishing;
    }
}
