/*
 * Shows a chapter interlude screen loaded from a scene text file: loadChapter copies one
 * "chapterN:" … "chapterNEnd" block into fields, render paints those fields each frame, and onKey
 * leaves the scene through advanceScene. The screen layers a background colour, an optional still
 * or sideways-scrolling image, an optional frame animation, text rising through a box, and
 * optional white flashes, snow or a map effect. render and onKey share state: render lowers
 * scrollY on even frames, and onKey checks scrollY against the same threshold before key 8 may
 * continue. loadChapter sets the fields the other two read, so it runs first.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public class ChapterScene {

    /**
     * Raw "title" value; its bytes are loaded into background only when it names a .png or .gf
     * file.
     */
    private String title;

    /**
     * Bytes of the title image; render only checks it for null, to hold back the text layer on the
     * first frame.
     */
    private byte[] background;

    /**
     * Built from map data when the name ends in .map and loaded as an image otherwise, but only
     * while GameSettings.useStart is set.
     */
    private Bitmap2 contentImage;

    /**
     * Top-left of the still copy of contentImage; read only while contentImage is non-null.
     */
    private short[] contentImgPos;

    /**
     * With 1, render adds copies of contentImage that scroll left 2 pixels every other frame.
     */
    private byte moveType;


    /**
     * Text box as x, y, width, height, set only when contentShowType is not 2.
     */
    private short[] contentBounds;

    /**
     * Y of the first text line; starts at the box bottom and only decreases.
     */
    private short scrollY;

    /**
     * 1 scrolls contentLines, 2 shows no text and leaves only on the soft key, and any other value
     * shows just the skip hint.
     */
    private byte contentShowType;

    private byte scrollSpeed = 1;

    /**
     * 5 while key 6 or 8 is held and 0 otherwise, so holding raises each scroll step from 1 to 6
     * pixels.
     */
    private byte scrollPadding;

    private String[] contentLines;

    /**
     * Pen colour for plain lines; with GameSettings.useEnemyFlash, lines use textColor and
     * shadowColor instead.
     */
    private int contentColor;

    private int textColor = 0x9CDAF9;

    private int shadowColor = 0x1A3F53;

    /**
     * From "nextScene": element 0 picks the exit action in advanceScene, and elements 1 and 2 are
     * its arguments.
     */
    private short[] nextScene;

    private int bgColor;

    /**
     * Animation loaded from an ".av" path; painted every frame and stepped every other frame.
     */
    private Cloud avPlayer;

    private short[] avPos;

    /**
     * 1 draws the MapScene effect over the screen; 3 adds the white flashes and snow.
     */
    private byte otherMoveType;

    private Snowfield snowEffect;

    private boolean firstFrame = true;

    /**
     * Falls by 2 every other frame without bound; render reduces it modulo twice the image width.
     */
    private int scrollOffset = 0;

    /**
     * Starts at 0, so the first flash check sees a huge gap, only resets the timer, and the first
     * flash comes about 3 seconds later.
     */
    private long lastFlashTime;

    private long currentTime;

    /**
     * With nextScene[0] 1, loads the stage and clears menuView.chapterScene. With 2, switches the
     * menu to state nextScene[1]. Other values leave the scene in place. With no nextScene, the
     * script goes on and menuView.chapterScene is cleared. Particles are released in every case.
     */
    private void advanceScene() {

        if (nextScene != null) {
            if (nextScene[0] == 1) {
                enterNextScene();

                GameCanvas.instance.menuView.chapterScene = null;
            } else if (nextScene[0] == 2) {
                GameCanvas.instance.menuView.changeState((byte) nextScene[1]);
            }
        } else {
            enterNextScene();

            GameCanvas.instance.menuView.chapterScene = null;
        }

        MapScene.releaseParticles();

        // Same condition under which loadChapter clears the cache.
        if (GameSettings.useDirectLoad) {
            ResourceCache.clear();
        }

    }

    /**
     * With three or more nextScene values, flags sceneChanged and passes nextScene[1] and
     * nextScene[2] to changeScene; with fewer or none, only the quest script advances, and only
     * when a questManager exists.
     */
    private void enterNextScene() {

        if (nextScene != null && nextScene.length >= 3) {
            GameCanvas.instance.menuView.sceneChanged = true;
            GameCanvas.instance.menuView.changeScene(nextScene[1], (byte) nextScene[2]);
        }

        if (GameCanvas.instance.menuView.questManager != null) {
            GameCanvas.instance.menuView.questManager.advanceScript(0);
        }
    }

    public final void onKey(int keyCode) {

        // Keys are ignored once the menu has dropped this scene.
        if (GameCanvas.instance.menuView.chapterScene != null) {

            if (contentShowType == 2) {
                if (keyCode == 8) {
                    // key 8 does not skip this kind of scene
                } else if (keyCode == KeyMap.softKeyRightCode) {
                    advanceScene();
                }

            } else if (contentShowType == 1) {

                // Without loaded text and box, no key leaves a type 1 scene.
                if (contentLines != null && contentBounds != null) {

                    if (keyCode == 8) {
                        // Key 8 advances only after scrollY is below the box top by lines ×
                        // (fontHeight + 2). The soft key skips at any time.
                        if (scrollY < contentBounds[1] - contentLines.length * (ResourceUtil.fontHeight + 2)) {
                            advanceScene();
                        }
                    } else if (keyCode == KeyMap.softKeyRightCode) {
                        advanceScene();
                    }
                }
            } else {
                // Types other than 1 and 2 leave only on the soft key.
                if (keyCode == KeyMap.softKeyRightCode) {
                    advanceScene();
                }
            }
        }
    }

    /**
     * Paints one frame in a fixed order (background fill, image copies, flash, animation, text,
     * then overlays), so later layers cover earlier ones. It also advances scroll state, so
     * calling it more often scrolls faster.
     */
    public final void render(Graphics g) {
        g.setColor(bgColor);
        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

        // Even frames only, which halves the image scroll rate.
        if (GameCanvas.instance.frameCounter % 2 == 0) {
            if (moveType == 1) {
                scrollOffset -= 2;
            }
        }

        if (contentImage != null) {

            // Each pass draws the still copy at contentImgPos and, with moveType 1, one scrolling
            // copy; the two scrolling copies lie twice the image width apart.
            for (byte i = 0; i < 2; i++) {

                g.drawImage(contentImage, contentImgPos[0], contentImgPos[1], 20);


                if (moveType == 1) {
                    // Java's remainder keeps the sign of scrollOffset, so sx stays in (-width,
                    // width]. With width 100, offset -30 gives 70 and copies at 70 and 270; offset
                    // -190 gives -90 and copies at -90 and 110; offset -200 gives 100 again, so
                    // the second copy takes the first one's place.
                    int sx = scrollOffset % (contentImage.getWidth() << 1) + contentImage.getWidth();
                    HudRenderer.drawRegion(g, contentImage, 0, 0, contentImage.getWidth(), contentImage.getHeight(), 0,
                            sx + (contentImage.getWidth() << 1) * i, 0, 20);
                }
            }

        }

        if (otherMoveType == 3) {

            // Elapsed times above 3000 and below 3100 ms, from 3200 to 3300 ms, and from 3400 to
            // 3500 ms paint white, and at 3500 ms the timer restarts. A window shows only if some
            // frame falls inside it.
            currentTime = System.currentTimeMillis();

            // three short white flashes every 3.5 seconds
            if (currentTime - lastFlashTime > 3 * 1000 && currentTime - lastFlashTime < 3 * 1000 + 100) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            } else if (currentTime - lastFlashTime >= 3 * 1000 + 200 && currentTime - lastFlashTime < 3 * 1000 + 100 + 200) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            } else if (currentTime - lastFlashTime >= 3 * 1000 + 400 && currentTime - lastFlashTime < 3 * 1000 + 100 + 400) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            } else if (currentTime - lastFlashTime >= 3 * 1000 + 500) {
                lastFlashTime = currentTime;
            }

        }

        if (avPlayer != null) {

            avPlayer.paint( g);

            // Painted before stepping, so the first frame shows animation frame 0.
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                avPlayer.nextFrame(false);
            }
        }

        // Equivalent to background == null || !firstFrame: with a background, the text layer is
        // skipped on the first frame only.
        if (background != null && firstFrame == false || background == null) {

            if (contentShowType == 2) {
            } else if (contentShowType == 1) {
                if (contentLines != null && contentBounds != null) {

                    if (ResourceUtil.containsInt(GameCanvas.instance.pressedKeys, 6) || ResourceUtil.containsInt(GameCanvas.instance.pressedKeys, 8)) {
                        scrollPadding = 5;
                    } else {
                        scrollPadding = 0;
                    }

                    g.setClip(contentBounds[0] - 5, contentBounds[1], contentBounds[2] + 10, contentBounds[3]);

                    g.setColor(contentColor);


                    short nowY = 0;
                    // Line pitch is fontHeight + 2, and nowY equals the drawn offset pitch × i.
                    // With fontHeight 12 and a box at y 10 with height 200, a line is drawn while
                    // its y lies strictly between -4 and 224.
                    for (int i = 0; contentLines != null && i < contentLines.length; i++) {

                        // only draw lines that are inside the visible area
                        if (scrollY + nowY > contentBounds[1] - (ResourceUtil.fontHeight + 2) && scrollY + nowY < contentBounds[1] + contentBounds[3]
                                + (ResourceUtil.fontHeight + 2)) {

                            if (GameSettings.useEnemyFlash) {
                                ResourceUtil.drawOutlinedText(g, contentLines[i], contentBounds[0], scrollY + (ResourceUtil.fontHeight + 2) * i, textColor, shadowColor,
                                        20);
                            } else {
                                g.drawString(contentLines[i], contentBounds[0], scrollY + (ResourceUtil.fontHeight + 2) * i, 20);
                            }
                        }

                        nowY += ResourceUtil.fontHeight + 2;
                    }

                    g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);

                    if (GameCanvas.instance.frameCounter % 2 == 0) {
                        scrollY -= scrollSpeed + scrollPadding;
                    }

                    // Same threshold as onKey, passed once the last line has risen above the box
                    // top. For a box at y 10 with height 200, 20 lines and fontHeight 12, scrollY
                    // starts at 210 and must fall below 10 − 280 = −270: 481 steps, about 962
                    // frames at the base speed.
                    if (scrollY < contentBounds[1] - contentLines.length * (ResourceUtil.fontHeight + 2)) {
                        // The continue prompt replaces the skip hint only after that threshold.
                        ResourceUtil.drawOutlinedText(g, "按确定键继续", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - 2, 0xFF4D00, 0xffffff,
                                33);
                    } else {
                        ResourceUtil.drawOutlinedText(g, "跳过", GameCanvas.instance.screenWidth - 2, GameCanvas.instance.screenHeight - 2, 0xFF4D00, 0xffffff, 40);
                    }
                }
            } else {
                ResourceUtil.drawOutlinedText(g, "跳过", GameCanvas.instance.screenWidth - 2, GameCanvas.instance.screenHeight - 2, 0xFF4D00, 0xffffff, 40);
            }
        }

        firstFrame = false;

        if (otherMoveType == 1) {
            // The overlay extends 5 pixels past each screen edge.
            MapScene.drawEffect(g, -5, -5, GameCanvas.instance.screenWidth + 10, GameCanvas.instance.screenHeight + 10, 40, 1, 2);
        }
        
        if(snowEffect!=null && otherMoveType == 3){
            snowEffect.drawFlakes(g);
        }
    }

    /**
     * Stops music, releases particles and, in direct-load mode, clears the cache before parsing.
     * Returns false when the file has no block for chapterNumber, after clearing the cache again
     * in direct-load mode.
     */
    public final boolean loadChapter(String sceneFile, int chapterNumber) {

        RenreLixMidlet.instance2.stopMusic();
        MapScene.releaseParticles();

        if (GameSettings.useDirectLoad) {
            ResourceCache.clear();
        }

        // For chapterNumber 3 the block lies between "chapter3:" and "chapter3End".
        String sceneData = ResourceUtil.substringBetween(ResourceUtil.loadTextAuto(sceneFile), "chapter" + chapterNumber + ":", "chapter" + chapterNumber + "End");

        if (sceneData != null) {
            String musicFile = ResourceUtil.getValueByKey(sceneData, "music");
            String bgColorStr = ResourceUtil.getValueByKey(sceneData, "bgColor");

            bgColor = ResourceUtil.parseInt(bgColorStr);

            title = ResourceUtil.getValueByKey(sceneData, "title");
            if (title != null && (title.endsWith(".png")||title.endsWith(".gf"))) {
                background = ResourceCache.loadBytes(title, 1);
            }

            ResourceUtil.getShortValue(sceneData, "titleY");

            ResourceUtil.getValueByKey(sceneData, "subtitle");

            ResourceUtil.getShortValue(sceneData, "subtitleY");

            ResourceUtil.getIntValue(sceneData, "titleCor");
            ResourceUtil.getIntValue(sceneData, "subtitleCor");

            String contentImg = ResourceUtil.getValueByKey(sceneData, "contentImg");
            contentImgPos = ResourceUtil.parseShortArray(sceneData, "contentImgPos");
            moveType = ResourceUtil.getByteValue(sceneData, "move");
            otherMoveType = ResourceUtil.getByteValue(sceneData, "otherMoveType");

            if (contentImg != null && !contentImg.equals("") && GameSettings.useStart) {

                if (contentImg.endsWith(".map")) {
                    contentImage = ResourceUtil.createImageFromData(contentImg);
                } else {
                    contentImage = ResourceCache.loadImage(contentImg);
                }
            }

            String avPath = ResourceUtil.getValueByKey(sceneData, "av");
            avPos = ResourceUtil.parseShortArray(sceneData, "avPos");
            if (avPath != null && !avPath.equals("") && avPath.endsWith(".av")) {
                avPlayer = new Cloud();
                String texPath = null;
                // "anim/hero.av" gives texPath "anim/pics"; a path without '/' passes null.
                if (avPath.indexOf("/") >= 0) {
                    int idx = avPath.lastIndexOf('/');
                    String file = avPath.substring(0, idx + 1);
                    texPath = file + "pics";
                }
                avPlayer.loadSheet(avPath, texPath, 0);
                // avPos must hold two values whenever an .av path is given.
                avPlayer.setPosition(avPos[0], avPos[1]);
                avPlayer.setAnimation(0);
            }

            String contentText = ResourceUtil.substringBetween(sceneData, "content:", "contentEnd");
            short[] showPos = ResourceUtil.parseShortArray(sceneData, "contentPos");

            nextScene = ResourceUtil.parseShortArray(sceneData, "nextScene");

            contentShowType = ResourceUtil.getByteValue(sceneData, "contentShowType");

            String colorStr = ResourceUtil.getValueByKey(sceneData, "contentColor");
            contentColor = ResourceUtil.parseInt(colorStr);

            // Type 2 gets no box or lines, which is why render and onKey check them for null.
            if (contentShowType != 2) {

                if (showPos != null) {
                    if (showPos.length > 2) {
                        this.contentBounds = showPos;
                    } else {
                        // Two values act as left and top margins: the width mirrors the left
                        // margin, and the height stops fontHeight above the bottom. On a 240×320
                        // screen with fontHeight 12, {10, 20} gives {10, 20, 220, 288}.
                        this.contentBounds = new short[] {
                            showPos[0],
                            showPos[1],
                            (short) (GameCanvas.instance.screenWidth - (showPos[0] << 1)),
                            (short) (GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - showPos[1]) };
                    }
                } else {
                    // Same as a "contentPos" of {10, 10}.
                    this.contentBounds = new short[] { 10, 10, (short) (GameCanvas.instance.screenWidth - 20),
                        (short) (GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 10) };
                }

                // Text starts just below the box and rises into it.
                this.scrollY = (short) (contentBounds[1] + contentBounds[3]);

                // Split on CRLF, then wrapped to the box width.
                contentLines = ResourceUtil.splitLinesByWidth(contentText, "\r\n", contentBounds[2]);

            }
            
            if(otherMoveType == 3){
                snowEffect = new Snowfield();
                // 50 per 240 pixels of width: 240 gives 50, and 176 gives 36 after integer
                // division.
                int flakeSize = GameCanvas.instance.screenWidth * 50 / 240;
                snowEffect.init(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, flakeSize);
            }

            RenreLixMidlet.instance2.playMusic(musicFile, -1, GameSettings.maxProgress);

            return true;
            
        } else {
            
            if (GameSettings.useDirectLoad) {
                ResourceCache.clear();
            }
            return false;
        }
    }
}
