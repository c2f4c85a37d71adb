/*
 * Dissolves a Layer's picture by slicing it into one-pixel-high rows that slide apart sideways and
 * randomly vanish. The Layer constructor measures the frame, stores its size back on the layer and
 * gives each row a random direction. step widens the shift by 2 pixels per call and switches the
 * effect off once it reaches half the frame width, and draw paints each live row through a one-row
 * clip and then restores the caller's clip. Built without a layer, it stays inactive and both
 * methods do nothing.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;

public class WaveEffect
{
    private boolean[] alive;
    private Layer target;
    private byte[] dirs;
    private short offset;
    private short rowCount;
    private byte rowHeight;
    boolean active;


    public WaveEffect() {
        this.rowHeight = 1;
        this.offset = 0;
    }


    public WaveEffect(Layer layer) {
        this.rowHeight = 1;
        this.offset = 0;
        this.target = layer;
        short[] frameBounds = null;
        if (this.target != null) {
            if (this.target.video != null) {
                // Frame bounds are x, y, width and height; with neither video nor image the
                // layer's existing frame size is kept.
                frameBounds = this.target.video.getFrameSizes();
            } else if (this.target.image != null) {
                frameBounds = new short[4];
                frameBounds[0] = 0;
                frameBounds[1] = 0;
                frameBounds[2] = (short)this.target.image.getWidth();
                frameBounds[3] = (short)this.target.image.getHeight();
            }
            if (frameBounds != null) {
                this.target.frameWidth = frameBounds[2];
                this.target.frameHeight = frameBounds[3];
            }
            // With rowHeight 1 there is one row per pixel, such as 48 rows for a 48-pixel-tall
            // frame.
            this.rowCount = (short)(this.target.frameHeight / this.rowHeight);
            this.dirs = new byte[this.rowCount];
            this.alive = new boolean[this.rowCount];
            // each row slides left (0) or right (1)
            for (short i = 0; i < this.rowCount; i++) {
                this.dirs[i] = (byte)HudRenderer.randomInRange(0, 1);
                this.alive[i] = true;
            }
            this.active = true;
        }
    }


    public final void step() {
        if (this.target != null) {
            this.offset = (short)(this.offset + 2);
            // A 60-pixel-wide frame stops after 15 steps, when offset reaches 30.
            short halfW = (short)(this.target.frameWidth / 2);
            if (this.offset >= halfW) {
                this.active = false;
            }
        }
    }


    public final void draw(Graphics g) {
        if (!this.active) {
            return;
        }
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        if (GameSettings.debugMode && this.target != null) {
            g.setColor(255);
            g.drawRect(this.target.posX - this.target.frameWidth / 2, this.target.posY - this.target.frameHeight, this.target.frameWidth, this.target.frameHeight);
        }
        for (short row = 0; this.target != null && this.alive != null && row < this.rowCount; row = (short)(row + 1)) {
            if (this.alive[row]) {
                // Rows count down from the layer's top edge, posY - frameHeight, so posY is its
                // bottom.
                int rowTop = this.target.posY - this.target.frameHeight + this.rowHeight * row;
                if (GameSettings.debugMode) {
                    g.setColor(16711680);
                    g.drawRect(this.target.posX - this.target.frameWidth / 2, rowTop, this.target.frameWidth, this.rowHeight);
                }
                // The whole picture is drawn shifted left or right, and this clip lets only the
                // current row through.
                g.setClip(this.target.posX - this.target.frameWidth / 2, rowTop, this.target.frameWidth, this.rowHeight);
                if (this.target.video != null) {
                    if (this.dirs[row] == 0) {
                        this.target.video.setPosition(this.target.posX - this.offset, this.target.posY);
                        this.target.video.paint(g);
                    } else if (this.dirs[row] == 1) {
                        this.target.video.setPosition(this.target.posX + this.offset, this.target.posY);
                        this.target.video.paint(g);
                    }
                } else if (this.dirs[row] == 0) {
                    g.drawImage(this.target.image, this.target.posX - this.offset, this.target.posY, 33);
                } else if (this.dirs[row] == 1) {
                    g.drawImage(this.target.image, this.target.posX + this.offset, this.target.posY, 33);
                }
            }
            // rows randomly drop out as the effect runs
            if (this.alive[row] && HudRenderer.randomInRange(0, 100) < 16) {
                // A dropped row is skipped on every later draw; the chance per draw is the share
                // of randomInRange(0, 100) results below 16.
                this.alive[row] = false;
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
