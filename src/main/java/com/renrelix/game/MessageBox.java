/*
 * Shows a dialogue box along the bottom of the screen that either types out a sequence of messages
 * or lets the player choose one of several options, depending on mode. loadMessage splits an
 * optional speaker prefix off the current message, lays the text out in a TextFlowPanel and
 * rewinds the reveal cursor. render advances that cursor every other frame and paints only the
 * revealed part, while onKey pages, completes or advances the text, or moves and confirms the
 * option choice. The text paths read textLayout, so loadMessage has to run before them. Finishing
 * the last message or confirming an option calls menuView.selectNext.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public class MessageBox
{
    static byte MODE_OPTIONS = 1;
    private static byte MODE_TEXT = 0;
    private static Bitmap2 arrowImage;
    private boolean noSpeaker;
    /**
     * True while the typewriter is still revealing text; cleared once the text's last line is
     * fully shown, or when key 8 completes a page.
     */
    private boolean scrolling;
    private String speakerName;
    private short screenWidth;
    private TextFlowPanel textLayout;
    private byte lineCount;
    private byte visibleLines;
    private byte topLine;
    private boolean showUpArrow;
    private boolean showDownArrow;
    /**
     * Typewriter position: lines above cursorLine are drawn in full, cursorLine only up to cursorX
     * pixels, and later lines not at all.
     */
    private byte cursorLine;
    private byte optionTop;
    private Cloud animKey;
    boolean active;
    short speakerId;
    byte messageIndex;
    byte mode;
    String[] messages;
    String[] options;
    private byte optionIndex;
    private short boxHeight;
    private short textWidth;
    private short textHeight;
    private byte lineSpacing;
    private short paddingX;
    private short paddingY;
    private short cursorX;
    private Bitmap2 faceImage;


    public MessageBox() {
        this.paddingX = 12;
        this.paddingY = 8;
        this.lineSpacing = 18;
        this.optionTop = 0;
        if (GameCanvas.instance.screenHeight >= 320) {
            setLayout(3);
        } else {
            setLayout(2);
        }
        arrowImage = HudRenderer.loadImage(arrowImage, "/sys/arrow11.png");
        this.animKey = HudRenderer.loadSprite(this.animKey, "/sys/anjian01.av");
    }


    /**
     * Derives spacing and box geometry from the font and screen. Example: fontHeight 16 gives
     * lineSpacing 19; with 3 lines the box is 19*3 + 2*12 = 81 pixels tall and the text area 57,
     * and on a 240-wide screen the text is 240 - 24 = 216 wide. A 12-pixel font would give 15,
     * raised to the 18 minimum.
     */
    private void setLayout(int visibleLines) {
        this.lineSpacing = (byte)(ResourceUtil.fontHeight + 3);
        if (this.lineSpacing < 18) {
            this.lineSpacing = 18;
        }
        this.visibleLines = (byte)visibleLines;
        this.boxHeight = (short)(this.lineSpacing * visibleLines + (this.paddingX << 1));
        this.screenWidth = GameCanvas.instance.screenWidth;
        this.textWidth = (short)(this.screenWidth - (this.paddingX << 1));
        this.textHeight = (short)(this.lineSpacing * visibleLines);
    }


    // reveals the rest of the visible page, or moves to the next page once it is fully shown
    private void scrollDown() {
        // True while the page is not fully revealed: the cursor is above both the page's last line
        // and the text's last line, or its own line is still partly hidden.
        if ((this.cursorLine < this.topLine + this.visibleLines - 1 && this.cursorLine < this.lineCount - 1) || this.cursorX < this.textLayout.getLineWidth(this.cursorLine)) {
            this.cursorLine = (byte)(this.topLine + this.visibleLines - 1);
            if (this.cursorLine > this.lineCount - 1) {
                this.cursorLine = (byte)(this.lineCount - 1);
            }
            this.cursorX = this.textLayout.getLineWidth(this.cursorLine);
        } else {
            // Pages forward only when lines remain below this page; e.g. 7 lines, 3 visible,
            // topLine 0: 0 + 2 < 6, so topLine becomes 3. cursorLine stays on the old page's last
            // line, so while scrolling is still true render carries on typing from the new page's
            // first line.
            if (this.topLine + this.visibleLines - 1 < this.lineCount - 1) {
                this.topLine += this.visibleLines;
            }
            if (this.topLine > this.lineCount - 1) {
                this.topLine = (byte)(this.lineCount - 1);
            }
        }
    }

    /**
     * Closes the box: clears active, the message and option indexes and mode, hides the status bar
     * that loadMessage may have shown, and calls questManager.advanceScript(3); with useDirectLoad
     * the resource cache is emptied too.
     */
    public final void reset() {
        this.active = false;
        this.messageIndex = 0;
        this.optionIndex = 0;
        this.mode = 0;
        if (GameCanvas.instance.menuView.statusBar != null) {
            GameCanvas.instance.menuView.statusBar.visible = false;
        }
        GameCanvas.instance.menuView.questManager.advanceScript(3);
        if (GameSettings.useDirectLoad) {
            ResourceCache.clear();
        }
    }


    /**
     * Acts on key codes 6, 1 and 8 only. In text mode 6 reveals or pages forward, 1 pages back and
     * 8 completes, advances or finishes; in options mode 6 and 1 move the selection with
     * wrap-around, so index 2 of 3 goes to 0 and 0 goes to 2, and 8 confirms it.
     */
    public final void onKey(int keyCode) {
        if (this.mode == 0) {
            if (keyCode == 6) {
                scrollDown();
                return;
            }
            if (keyCode == 1) {
                // Paging back moves only topLine, clamped at 0: topLine 3 with 3 visible goes to
                // 0, topLine 1 to -2 and then 0. The cursor is untouched, so revealed lines stay
                // revealed.
                this.topLine = (byte)(this.topLine - this.visibleLines);
                if (this.topLine < 0) {
                    this.topLine = 0;
                }
                return;
            }
            if (keyCode != 8) {
                return;
            }
            // True only when the last page is on screen and the cursor line is fully drawn;
            // otherwise key 8 acts like key 6 through scrollDown. On the last message the inner
            // test fails and control falls through to selectNext.
            if (this.topLine + this.visibleLines - 1 >= this.lineCount - 1 && this.cursorX >= this.textLayout.getLineWidth(this.cursorLine)) {
                if (this.messageIndex < this.messages.length - 1) {
                    // Given the outer test, this holds only while the cursor is above the last
                    // line of both page and text; the page is then completed and typing stopped
                    // instead of moving to the next message.
                    if ((this.cursorLine < this.topLine + this.visibleLines - 1 && this.cursorLine < this.lineCount - 1) || this.cursorX < this.textLayout.getLineWidth(this.cursorLine)) {
                        this.cursorLine = (byte)(this.topLine + this.visibleLines - 1);
                        if (this.cursorLine > this.lineCount - 1) {
                            this.cursorLine = (byte)(this.lineCount - 1);
                        }
                        this.cursorX = this.textLayout.getLineWidth(this.cursorLine);
                        this.scrolling = false;
                        return;
                    }
                    if (this.messageIndex < this.messages.length - 1) {
                        this.messageIndex = (byte)(this.messageIndex + 1);
                        if (this.messageIndex > this.messages.length - 1) {
                            this.messageIndex = (byte)(this.messages.length - 1);
                        }
                        this.topLine = 0;
                        loadMessage();
                    }
                    return;
                }
            } else {
                scrollDown();
                return;
            }
        } else {
            if (this.mode != MODE_OPTIONS) {
                return;
            }
            if (keyCode == 6) {
                if (this.optionIndex < this.options.length - 1) {
                    this.optionIndex = (byte)(this.optionIndex + 1);
                } else {
                    this.optionIndex = 0;
                }
                return;
            } else if (keyCode == 1) {
                if (this.optionIndex > 0) {
                    this.optionIndex = (byte)(this.optionIndex - 1);
                } else {
                    this.optionIndex = (byte)(this.options.length - 1);
                }
                return;
            } else if (keyCode != 8) {
                return;
            }
            if (GameCanvas.instance.menuView.questManager != null) {
                GameCanvas.instance.menuView.questManager.setStringValue(this.options[this.optionIndex]);
            }
        }
        GameCanvas.instance.menuView.selectNext();
    }


    public final void render(Graphics g) {
        if (!this.active) {
            return;
        }
        // typewriter effect: advance the revealed part every other frame
        if (GameCanvas.instance.frameCounter % 2 == 0 && this.scrolling) {
            // Each step reveals one font width more of the cursor line; a full line moves the
            // cursor down, but never past the page's last line, so a full page waits for a key.
            if (this.cursorX < this.textLayout.getLineWidth(this.cursorLine)) {
                this.cursorX = (short)(this.cursorX + ResourceUtil.fontWidth);
            } else if (this.cursorLine < this.topLine + this.visibleLines - 1 && this.cursorLine < this.lineCount - 1) {
                this.cursorLine = (byte)(this.cursorLine + 1);
                this.cursorX = 0;
            }
            if (this.cursorLine >= this.lineCount - 1 && this.cursorX >= this.textLayout.getLineWidth(this.cursorLine)) {
                this.scrolling = false;
            }
        }
        int boxY = GameCanvas.instance.screenHeight - this.boxHeight;
        // The face is drawn before the box background, so the background painted next covers
        // whatever part of it overlaps the box.
        if (this.mode == 0 && this.faceImage != null) {
            g.drawImage(this.faceImage, GameCanvas.instance.screenWidth - 1, boxY, 40);
        }
        HudRenderer.fillTiledImage(g, 0, boxY, GameCanvas.instance.screenWidth, this.boxHeight, 0, null, "/sys/s_bg3.png");
        HudRenderer.drawRepeatedRow(g, 0, boxY, GameCanvas.instance.screenWidth, null, "/sys/s_b14.png", 36);
        if (this.mode == 0) {
            if (this.noSpeaker) {
                g.setColor(16747403);
            } else {
                g.setColor(11531775);
            }
            short textY = 0;
            for (int line = this.topLine; line < this.topLine + this.visibleLines; line++) {
                if (this.textLayout != null && line < this.textLayout.getLineCount()) {
                    if (line < this.cursorLine) {
                        this.textLayout.paintLine(g, line, this.paddingX, this.paddingY + boxY + textY, 0);
                    } else if (line == this.cursorLine) {
                        short lineH = this.textLayout.getLineHeight(line);
                        g.setClip(this.paddingX, this.paddingY + boxY + textY, this.cursorX, lineH);
                        this.textLayout.paintLine(g, line, this.paddingX, this.paddingY + boxY + textY, 0);
                        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    }
                    textY += this.textLayout.getLineHeight(line);
                }
            }
            if (this.topLine > 0) {
                this.showUpArrow = true;
            }
            if (this.topLine + this.visibleLines - 1 < this.lineCount - 1) {
                this.showDownArrow = true;
            }
            if (this.topLine == 0) {
                this.showUpArrow = false;
            }
            if (this.topLine + this.visibleLines - 1 >= this.lineCount - 1) {
                this.showDownArrow = false;
            }
            if (this.showUpArrow && arrowImage != null) {
                int arrowX = this.screenWidth / 2;
                int arrowY = boxY + 0;
                // The arrow image is cut into tiles half its height: tile 0 for the up arrow at
                // the box top, tile 1 for the down arrow at the box bottom.
                ResourceUtil.drawTile(g, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, arrowX, arrowY, 17, 0);
            }
            if (this.showDownArrow && arrowImage != null) {
                int arrowX = this.screenWidth / 2;
                int arrowY = boxY + this.boxHeight;
                ResourceUtil.drawTile(g, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, arrowX, arrowY, 33, 0);
            }
            // The prompt appears once the cursor line is fully revealed and is the page's or the
            // text's last line, that is when a key press is awaited; its animation steps every
            // third frame.
            if (this.animKey != null && this.textLayout != null && this.cursorX >= this.textLayout.getLineWidth(this.cursorLine) && (this.cursorLine == this.topLine + this.visibleLines - 1 || this.cursorLine == this.lineCount - 1)) {
                this.animKey.setPosition(GameCanvas.instance.screenWidth - 2, GameCanvas.instance.screenHeight);
                this.animKey.paint(g);
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    this.animKey.nextFrame(true);
                }
            }
        } else if (this.mode == MODE_OPTIONS) {
            // Keeps optionIndex inside the window of visibleLines options; e.g. with 3 visible,
            // moving to index 4 from optionTop 0 sets optionTop to 4 - 3 + 1 = 2, showing options
            // 2 to 4, and wrapping to 0 sets it back to 0.
            if (this.optionIndex < this.optionTop && this.optionIndex >= 0) {
                this.optionTop = this.optionIndex;
            }
            if (this.optionIndex > this.optionTop + this.visibleLines - 1) {
                this.optionTop = (byte)(this.optionIndex - this.visibleLines + 1);
            }
            byte i = this.optionTop;
            while (this.options != null && i < this.options.length && i < this.optionTop + this.visibleLines) {
                if (i == this.optionIndex) {
                    if (this.options[i] != null) {
                        HudRenderer.drawScrollingText(g, this.options[i], this.paddingX, boxY + this.paddingY + (i - this.optionTop) * this.lineSpacing, GameCanvas.instance.screenWidth - 20, this.lineSpacing + 2, 1, 1, 15169300, 7606791);
                    }
                } else if (this.options[i] != null) {
                    g.setColor(11531775);
                    g.drawString(this.options[i], this.paddingX, boxY + this.paddingY + (i - this.optionTop) * this.lineSpacing, 20);
                }
                i = (byte)(i + 1);
            }
            if (this.options.length > this.visibleLines) {
                // Scroll bar values are percentages: thumb size visibleLines*100/length and
                // position optionTop*100/(length - visibleLines). With 5 options and 3 visible
                // they are 60 and, at optionTop 2, 100; the length test keeps the divisor
                // positive.
                HudRenderer.drawPanel(g, GameCanvas.instance.getAvailableWidth() - this.paddingX, boxY + this.paddingY, this.textHeight, PagedMenu.scrollTrack, PagedMenu.scrollThumb, this.visibleLines * 100 / this.options.length, this.optionTop * 100 / (this.options.length - this.visibleLines), 3);
            }
        }
    }


    public final void loadMessage() {
        if (GameSettings.useDirectLoad) {
            ResourceCache.clear();
        }
        String text = null;
        if (this.messageIndex >= 0 && this.messages != null && this.messageIndex < this.messages.length) {
            text = this.messages[this.messageIndex];
        }
        this.speakerName = null;
        this.faceImage = null;
        this.noSpeaker = false;
        // a message of the form "<speakerId>.<text>" names its speaker
        int colonIndex = text.indexOf(".");
        // The split is at the first '.', so "12.Hello" gives speakerId 12 and text "Hello"; the
        // speaker's face comes from its role description, with a bare file name looked up under
        // /face/, and id 1 takes its name from the first team member.
        if (colonIndex != -1) {
            String speakerIdStr = text.substring(0, colonIndex);
            this.speakerId = ResourceUtil.parseShort(speakerIdStr);
            text = text.substring(colonIndex + 1);
            short roleIdx = GameData.findRoleIndex(this.speakerId);
            String facePath = null;
            if (roleIdx >= 0) {
                facePath = GameData.roleDescriptions[roleIdx];
                if (facePath != null && facePath.indexOf("/") < 0) {
                    facePath = "/face/" + facePath;
                }
            }
            if (facePath != null && !facePath.equals("")) {
                this.faceImage = ResourceCache.loadImage(facePath);
            }
            if (this.speakerId == 1) {
                this.speakerName = GameData.team[0].displayName;
            } else if (roleIdx >= 0) {
                this.speakerName = GameData.roleNames[roleIdx];
            }
            // The speaker's name, when known, is prefixed to the text in colour markup.
            if (this.speakerName != null) {
                text = "<0xFF8B8B>" + this.speakerName + "\uff1a</>" + text;
            }
            // If the speaker is on the field, the status bar is placed beside and above its
            // sprite; posX 100, posY 200, frameHeight 48 put it at (106, 155).
            Combatant hero = GameCanvas.instance.menuView.findRole(this.speakerId);
            if (hero != null && GameCanvas.instance.menuView.statusBar != null) {
                short barX = (short)(hero.posX + 6);
                short barY = (short)(hero.posY - hero.frameHeight + 3);
                GameCanvas.instance.menuView.statusBar.setPosition(barX, barY);
                GameCanvas.instance.menuView.statusBar.visible = true;
            }
        } else {
            this.noSpeaker = true;
        }
        if (text != null) {
            this.textLayout = new TextFlowPanel();
            this.textLayout.setPosition(this.paddingX, 8);
            this.textLayout.setSize(this.textWidth, this.textHeight);
            this.textLayout.setText(text, "\r\n", 11531775);
            this.lineCount = (byte)this.textLayout.getLineCount();
        }
        // Rewinds to text mode at the first line with nothing revealed and scrolling on, so render
        // starts typing the new text.
        this.mode = 0;
        this.topLine = 0;
        this.cursorLine = this.topLine;
        this.cursorX = 0;
        this.scrolling = true;
    }
}
