/*
 * Draws the game's on-screen furniture from static state only: a hanging panel and a map board
 * that drop in and rise out, button plates, a room number, a time bar, a candle counter, skill
 * slots and a screen cover. Each element follows a load, draw, release cycle. A load or init
 * method fills static image or sprite fields, the matching draw method runs once per frame, and
 * the release method nulls the fields. Panel and board motion is driven by a state byte.
 * setPanelState or setMapState starts a drop (1) or rise (3) and plays the matching effect, and
 * each draw call advances the position one step until it settles in state 0 (resting) or 2 (hidden
 * above the screen).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    /**
     * 0 means resting at restY, 1 dropping, 2 hidden above the screen and 3 rising. drawPanel
     * moves the panel only in states 1 and 3.
     */
    private static byte panelState;
    private static int centerX;
    /**
     * Current top y of the panel. It moves between -panelHeight - 30 (hidden) and restY.
     */
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int restY;
    /**
     * Per-frame step in pixels. It is reset to 3 at the start of each drop or rise and grows every
     * frame.
     */
    private static int panelSpeed;
    private static Image panelImage;
    private static Image signImage;
    private static Image confirmImage;
    private static Image menuImage;
    /**
     * Uses the same four states as panelState, applied to the map board, whose hidden y is -68 and
     * resting y is mapRestY.
     */
    private static byte mapState;
    private static int mapCenterX;
    private static int mapY;
    private static int mapRestY;
    private static int mapSpeed;
    private static Image mapImage;
    private static Image roomImage;
    private static Image roomDigitsImage;
    private static Image timeBarImage;
    /**
     * Drives the time bar's flash and advances only on frames when the bar is flashing.
     */
    private static int timeFrame;
    private static Unit candleSprite;
    private static Image candleDigitsImage;
    private static Image skillFrameImage;
    private static Image skillIconImage;
    private static Image skillDigitsImage;
    private static Unit skillSprite;
    private static Image coverImage;
    private static Image coverTileImage;
    /**
     * 0 draws no cover. 1 and 2 select the spotlight layout and the image pair loaded by
     * loadCoverImages.
     */
    private static byte coverType;

    /**
     * Stores the center and size, and the resting y is fixed at 18. The image is loaded only while
     * the field is null, so repeated calls reuse it until releasePanelImage clears it.
     */
    public static void initPanel(int x, int y, int width, int height) {
        centerX = x;
        panelWidth = width;
        panelHeight = height;
        restY = 18;
        if (panelImage == null) {
            panelImage = ImageLoader.loadImage("jiemianUI");
        }

    }

    /**
     * State 1 moves the panel above the screen, resets the speed and plays effect 12, which
     * SoundManager maps to panelDownSound. State 3 starts the rise from the current y and plays
     * effect 11 (panelUpSound). States 0 and 2 play no sound.
     */
    public static void setPanelState(byte state) {
        panelState = state;
        switch(state) {
        case 0:
            panelY = restY;
            break;
        case 1:
            panelY = -panelHeight - 30;
            panelSpeed = 3;
            GameScreen.soundPlayer.playEffect((byte)12);
            break;
        case 2:
        default:
            break;
        case 3:
            panelSpeed = 3;
            GameScreen.soundPlayer.playEffect((byte)11);
        }

    }

    /**
     * Advances one animation step and then draws at the new y, so it must be called every frame
     * for a drop or rise to finish.
     */
    public static void drawPanel(Graphics graphics) {
        switch(panelState) {
        case 1:
            // While dropping, speed grows by half each frame (3, 4, 6, 9, 13 ...). A step that
            // reaches restY at speed 5 or more snaps to restY, the next frame lifts by speed / 5
            // and cuts speed to a tenth, and the panel settles in state 0 once a step reaches
            // restY below speed 5. For example, snapping at speed 28: 42 lifts to 10 (speed 4), 6
            // moves to 16, 9 snaps to 18, 13 lifts to 16 (speed 1), 1 moves to 17, then it
            // settles.
            panelSpeed += panelSpeed / 2;
            if (panelY + panelSpeed < restY) {
                panelY += panelSpeed;
            } else if (panelSpeed < 5) {
                panelY = restY;
                setPanelState((byte)0);
            } else if (panelY == restY) {
                panelY -= panelSpeed / 5;
                panelSpeed /= 10;
            } else {
                panelY = restY;
            }
            break;
        case 3:
            // Rising speed grows by a third each frame (3, 4, 5, 6, 8, 10 ...) until the next step
            // would pass -panelHeight - 30. There the panel is clamped and parked in state 2.
            panelSpeed += panelSpeed / 3;
            if (panelY - panelSpeed > -panelHeight - 30) {
                panelY -= panelSpeed;
            } else {
                panelY = -panelHeight - 30;
                setPanelState((byte)2);
            }
        }

        // Two chain pieces hang above the panel, their tops 18 pixels above panelY.
        DrawUtil.drawRegion(graphics, panelImage, centerX - 42, panelY - 18, 49, 0, 12, 18);
        DrawUtil.drawRegion(graphics, panelImage, centerX + 30, panelY - 18, 49, 0, 12, 18);
        // Three nested fills, each inset one more pixel at the left and right, form the border and
        // body below the header.
        DrawUtil.fillRect(graphics, centerX - panelWidth / 2, panelY + 11, panelWidth, 17 + panelHeight + 1 + 1, 16314600);
        DrawUtil.fillRect(graphics, centerX - panelWidth / 2 + 1, panelY + 11, panelWidth - 2, 17 + panelHeight + 1, 3684448);
        DrawUtil.fillRect(graphics, centerX - panelWidth / 2 + 2, panelY + 12, panelWidth - 4, 16 + panelHeight, 9986112);
        // A line at panelY + 10 runs from each outer edge to 49 pixels from the center, meeting
        // the 98-pixel-wide header drawn next.
        DrawUtil.drawLine(graphics, centerX - panelWidth / 2, panelY + 10, centerX - panelWidth / 2 + (panelWidth / 2 - 49), panelY + 10, 16314600);
        DrawUtil.drawLine(graphics, centerX + 49, panelY + 10, centerX + panelWidth / 2 - 1, panelY + 10, 16314600);
        // The header is a left half ending at centerX and a right half starting there, read from a
        // different source x. The 2-pixel strips close the bottom at panelY + 26 + panelHeight.
        DrawUtil.drawRegion(graphics, panelImage, centerX - 49, panelY, 0, 0, 49, 26);
        DrawUtil.drawRegionFlipped(graphics, panelImage, centerX, panelY, 16, 0, 49, 26, (byte)4);
        DrawUtil.drawRegion(graphics, panelImage, centerX - 49, panelY + 26 + panelHeight, 0, 26, 49, 2);
        DrawUtil.drawRegionFlipped(graphics, panelImage, centerX, panelY + 26 + panelHeight, 16, 26, 49, 2, (byte)4);
    }

    public static byte getPanelState() {
        return panelState;
    }

    public static void releasePanelImage() {
        panelImage = null;
    }

    /**
     * Must run before drawButtons, which draws from these three images.
     */
    public static void loadButtonImages() {
        signImage = ImageLoader.loadImage("biaopai");
        confirmImage = ImageLoader.loadImage("queding");
        menuImage = ImageLoader.loadImage("caidan");
    }

    public static void releaseButtonImages() {
        signImage = null;
        confirmImage = null;
        menuImage = null;
    }

    /**
     * side 0 puts the sign plate at the bottom left with the button centered at x 23. side 1 puts
     * them at the bottom right, centered 23 pixels from the edge. Any other side draws no plate
     * and centers the button at x 0.
     */
    public static void drawButtons(Graphics graphics, byte side, byte buttonType) {
        int buttonX = 0;
        int frame = 0;
        int sheet = 0;
        switch(side) {
        case 0:
            DrawUtil.drawImage(graphics, signImage, 0, MainCanvas.maxHeight - 34);
            buttonX = 23;
            break;
        case 1:
            DrawUtil.drawImage(graphics, signImage, MainCanvas.maxWidth - 46, MainCanvas.maxHeight - 34, (byte)4);
            buttonX = MainCanvas.maxWidth - 23;
        }

        // Picks a 29x15 frame from two vertically stacked sheets: types 0 to 2 are frames 0 to 2
        // of confirmImage, and 3 to 6 are frames 0 to 3 of menuImage. For example, type 5 reads
        // menuImage at source y 30. Any other type gives frame 0 of confirmImage.
        switch(buttonType) {
        case 0:
            frame = 0;
            sheet = 0;
            break;
        case 1:
            frame = 1;
            sheet = 0;
            break;
        case 2:
            frame = 2;
            sheet = 0;
            break;
        case 3:
            frame = 0;
            sheet = 1;
            break;
        case 4:
            frame = 1;
            sheet = 1;
            break;
        case 5:
            frame = 2;
            sheet = 1;
            break;
        case 6:
            frame = 3;
            sheet = 1;
        }

        switch(sheet) {
        case 0:
            // buttonX - 14 centers the 29-pixel frame on buttonX.
            DrawUtil.drawRegion(graphics, confirmImage, buttonX - 14, MainCanvas.maxHeight - 17 - 7, 0, frame * 15, 29, 15);
            break;
        case 1:
            DrawUtil.drawRegion(graphics, menuImage, buttonX - 14, MainCanvas.maxHeight - 17 - 7, 0, frame * 15, 29, 15);
        }

    }

    /**
     * Unlike initPanel, this reloads the board image on every call. The resting y is fixed at 80.
     */
    public static void initMap(int x, int y) {
        mapCenterX = x;
        mapRestY = 80;
        mapImage = ImageLoader.loadImage("guanqiapai");
    }

    /**
     * Follows setPanelState, with a hidden y of -68 and the same effects: 12 on a drop and 11 on a
     * rise.
     */
    public static void setMapState(byte state) {
        mapState = state;
        switch(state) {
        case 0:
            mapY = mapRestY;
            break;
        case 1:
            mapY = -68;
            mapSpeed = 3;
            GameScreen.soundPlayer.playEffect((byte)12);
            break;
        case 2:
        default:
            break;
        case 3:
            mapSpeed = 3;
            GameScreen.soundPlayer.playEffect((byte)11);
        }

    }

    public static void drawMap(Graphics graphics) {
        switch(mapState) {
        case 1:
            // Uses the same drop-and-bounce scheme as drawPanel, but speed grows by a third, the
            // bounce lifts by speed / 3 and speed shrinks to a fifth. For example, snapping to 80
            // at speed 24 means the next frame's speed of 32 lifts the board to 70 with speed 6.
            mapSpeed += mapSpeed / 3;
            if (mapY + mapSpeed < mapRestY) {
                mapY += mapSpeed;
            } else if (mapSpeed < 5) {
                mapY = mapRestY;
                setMapState((byte)0);
            } else if (mapY == mapRestY) {
                mapY -= mapSpeed / 3;
                mapSpeed /= 5;
            } else {
                mapY = mapRestY;
            }
            break;
        case 3:
            mapSpeed += mapSpeed / 3;
            // The rise stops once the next step would pass -68, clamping there and parking in
            // state 2.
            if (mapY - mapSpeed > -68) {
                mapY -= mapSpeed;
            } else {
                mapY = -68;
                setMapState((byte)2);
            }
        }

        // The board is a 61x67 left half ending at mapCenterX and a right half starting there.
        DrawUtil.drawRegion(graphics, mapImage, mapCenterX - 61, mapY, 0, 0, 61, 67);
        DrawUtil.drawRegionFlipped(graphics, mapImage, mapCenterX, mapY, 12, 0, 61, 67, (byte)4);
        // Draws enough 18-pixel links to reach from the board up to the screen top. At mapY 80
        // that is 80 / 18 + 1 = 5 links, the highest starting at y -10. Division truncates toward
        // zero, so at mapY -68 the count is -2 and no links are drawn.
        int chainCount = mapY / 18 + 1;

        for(int link = 0; link < chainCount; ++link) {
            DrawUtil.drawRegion(graphics, mapImage, mapCenterX - 42, mapY - 18 - link * 18, 61, 0, 12, 18);
            DrawUtil.drawRegion(graphics, mapImage, mapCenterX + 30, mapY - 18 - link * 18, 61, 0, 12, 18);
        }

    }

    public static byte getMapState() {
        return mapState;
    }

    public static void releaseMapImage() {
        mapImage = null;
    }

    public static void loadRoomImages() {
        roomImage = ImageLoader.loadImage("fangjian");
        roomDigitsImage = ImageLoader.loadImage("fangjianshuzi");
    }

    public static void releaseRoomImages() {
        roomImage = null;
        roomDigitsImage = null;
    }

    /**
     * Placed relative to mapY, so the plaque follows the map board as it moves. Rooms below 10
     * take two drawNumber calls, one drawing 0 and one drawing the room, each with a different
     * final argument. Rooms of 10 or more take a single call.
     */
    public static void drawRoomNumber(Graphics graphics, int room) {
        DrawUtil.drawImage(graphics, roomImage, MainCanvas.maxWidth / 2 - 45, mapY + 40 - 9);
        if (room < 10) {
            DrawUtil.drawNumber(graphics, roomDigitsImage, 0, MainCanvas.maxWidth / 2 + 24, mapY + 40 - 7, 10, 15, 0, false, 2);
            DrawUtil.drawNumber(graphics, roomDigitsImage, room, MainCanvas.maxWidth / 2 + 24, mapY + 40 - 7, 10, 15, 0, false, 0);
        } else {
            DrawUtil.drawNumber(graphics, roomDigitsImage, room, MainCanvas.maxWidth / 2 + 24, mapY + 40 - 7, 10, 15, 0, false, 1);
        }

    }

    public static void loadTimeBarImage() {
        timeBarImage = ImageLoader.loadImage("shijiancao");
    }

    public static void releaseTimeBarImage() {
        timeBarImage = null;
    }

    /**
     * time is scaled so that 2400 fills the 100-pixel track: 1200 gives 50 pixels and 480 gives
     * 20, and values above 2400 give widths past the track. The outline is drawn every call, but
     * the fill is drawn only for widths above 0.
     */
    public static void drawTimeBar(Graphics graphics, int time, int reserved) {
        DrawUtil.drawRegion(graphics, timeBarImage, 10, 15, 0, 0, 16, 19);
        int barWidth = time * 100 / 2400;
        DrawUtil.fillRect(graphics, 26, 19, 101, 1, 0);
        DrawUtil.fillRect(graphics, 26, 33, 101, 1, 0);
        DrawUtil.fillRect(graphics, 126, 19, 1, 15, 0);
        if (barWidth > 0) {
            // Below 20 pixels the fill alternates two colors, two frames each, via timeFrame % 4;
            // from 20 up it is steady. For example, time 479 gives 47900 / 2400 = 19 and flashes,
            // while 480 gives exactly 20 and does not.
            if (barWidth < 20) {
                switch(timeFrame % 4) {
                case 0:
                case 1:
                    DrawUtil.fillRect(graphics, 26, 20, barWidth, 13, 15834176);
                    break;
                case 2:
                case 3:
                    DrawUtil.fillRect(graphics, 26, 20, barWidth, 13, 12141041);
                }

                ++timeFrame;
            } else {
                DrawUtil.fillRect(graphics, 26, 20, barWidth, 13, 65280);
            }
        }

    }

    /**
     * Builds the candle sprite at x maxWidth - 65, y 40 through GameController.initSprite and
     * loads the digits drawn beside it. Must run before drawCandle.
     */
    public static void loadCandleSprite() {
        candleSprite = new Unit();
        GameController.initSprite(candleSprite, (byte)3, (byte)0, MainCanvas.maxWidth - 65, 40, (byte)1, false, true);
        candleDigitsImage = ImageLoader.loadImage("lazhushuzi01");
        ImageLoader.loadImage("lazhushuzi02");
    }

    /**
     * Requires a prior loadCandleSprite, since the sprite's sheet is cleared before the reference
     * is dropped.
     */
    public static void releaseCandleSprite() {
        candleSprite.clearSheet();
        candleSprite = null;
        candleDigitsImage = null;
    }

    /**
     * Counts 0 to 3 select animations 4 down to 1, and any other count selects animation 0.
     * setAnimation is called only when the animation differs, so an unchanged count does not
     * re-set it. The sprite is then refreshed, updated and rendered, and count is drawn at x
     * maxWidth - 35.
     */
    public static void drawCandle(Graphics graphics, int count) {
        switch(count) {
        case 0:
            if (candleSprite.getAnimation() != 4) {
                candleSprite.setAnimation(4);
            }
            break;
        case 1:
            if (candleSprite.getAnimation() != 3) {
                candleSprite.setAnimation(3);
            }
            break;
        case 2:
            if (candleSprite.getAnimation() != 2) {
                candleSprite.setAnimation(2);
            }
            break;
        case 3:
            if (candleSprite.getAnimation() != 1) {
                candleSprite.setAnimation(1);
            }
            break;
        default:
            if (candleSprite.getAnimation() != 0) {
                candleSprite.setAnimation(0);
            }
        }

        candleSprite.refreshChildren();
        candleSprite.update();
        candleSprite.render(graphics);
        DrawUtil.drawNumber(graphics, candleDigitsImage, count, MainCanvas.maxWidth - 35, 25, 15, 17, 0, false, 0);
    }

    /**
     * Loads the frame, icon and digit images and builds the skill sprite at x maxWidth, y
     * maxHeight - 65. Must run before either skill draw method.
     */
    public static void loadSkillImages() {
        skillFrameImage = ImageLoader.loadImage("xiaUI");
        skillIconImage = ImageLoader.loadImage("tubiao01");
        ImageLoader.loadImage("tubiao02");
        ImageLoader.loadImage("tubiao03");
        skillDigitsImage = ImageLoader.loadImage("jinengshumu");
        skillSprite = new Unit();
        GameController.initSprite(skillSprite, (byte)23, (byte)0, MainCanvas.maxWidth, MainCanvas.maxHeight - 65, (byte)1, false, true);
    }

    public static void releaseSkillImages() {
        skillFrameImage = null;
        skillIconImage = null;
        skillDigitsImage = null;
        skillSprite.clearSheet();
        skillSprite = null;
    }

    /**
     * Slot 0 to 6 maps to animation slot * 2, so slot 3 gives 6; a slot outside that range keeps
     * the sprite's previous animation. The 29x28 icon is read from source x slot * 29. Slot 6
     * shows no count, so counts[6] is not read here.
     */
    public static void drawSkillSlot(Graphics graphics, int slot, int[] counts) {
        switch(slot) {
        case 0:
            if (skillSprite.getAnimation() != 0) {
                skillSprite.setAnimation(0);
            }
            break;
        case 1:
            if (skillSprite.getAnimation() != 2) {
                skillSprite.setAnimation(2);
            }
            break;
        case 2:
            if (skillSprite.getAnimation() != 4) {
                skillSprite.setAnimation(4);
            }
            break;
        case 3:
            if (skillSprite.getAnimation() != 6) {
                skillSprite.setAnimation(6);
            }
            break;
        case 4:
            if (skillSprite.getAnimation() != 8) {
                skillSprite.setAnimation(8);
            }
            break;
        case 5:
            if (skillSprite.getAnimation() != 10) {
                skillSprite.setAnimation(10);
            }
            break;
        case 6:
            if (skillSprite.getAnimation() != 12) {
                skillSprite.setAnimation(12);
            }
        }

        skillSprite.refreshChildren();
        skillSprite.update();
        skillSprite.render(graphics);
        drawSkillFrame(graphics, MainCanvas.maxWidth / 2, MainCanvas.maxHeight);
        DrawUtil.drawRegion(graphics, skillIconImage, 136, 208, slot * 29, 0, 29, 28);
        if (slot != 6) {
            DrawUtil.drawNumber(graphics, skillDigitsImage, counts[slot], 182, 225, 10, 10, 0, false, 2);
        }

    }

    /**
     * Draws the frame, icon and count without touching the sprite, and reads counts[slot] for
     * every slot, including 6.
     */
    public static void drawSkillSlotWithCount(Graphics graphics, int slot, int[] counts) {
        drawSkillFrame(graphics, MainCanvas.maxWidth / 2, MainCanvas.maxHeight);
        DrawUtil.drawRegion(graphics, skillIconImage, 136, 208, slot * 29, 0, 29, 28);
        DrawUtil.drawNumber(graphics, skillDigitsImage, counts[slot], 182, 225, 10, 10, 0, false, 2);
    }

    /**
     * x is the center line where the two halves meet, and bottom is the y on which the
     * 36-pixel-tall frame rests.
     */
    private static void drawSkillFrame(Graphics graphics, int x, int bottom) {
        // Draw the left portion of the skill frame
        DrawUtil.drawRegion(graphics, skillFrameImage, x - 27, bottom - 36, 0, 0, 27, 36);
        // Draw the right portion of the skill frame
        DrawUtil.drawRegionFlipped(graphics, skillFrameImage, x, bottom - 36, 41, 0, 27, 36, (byte)4);
    }

    /**
     * Types 1 and 2 each load their own image pair. Any other type loads nothing and leaves the
     * previous images in place, yet coverType still takes the given type.
     */
    public static void loadCoverImages(byte type) {
        switch(type) {
        case 0:
        default:
            break;
        case 1:
            coverImage = ImageLoader.loadImage("zhezhao1");
            coverTileImage = ImageLoader.loadImage("zhezhao2");
            break;
        case 2:
            coverImage = ImageLoader.loadImage("zhezhao3");
            coverTileImage = ImageLoader.loadImage("zhezhao4");
        }

        coverType = type;
    }

    public static void releaseCoverImages() {
        coverImage = null;
        coverTileImage = null;
    }

    /**
     * Draws nothing while coverType is 0. Without spotlight, tiles cover the whole screen. With
     * spotlight, coverImage is centered on (x + 16, y) and tiles are laid around it.
     */
    public static void drawCover(Graphics graphics, int x, int y, boolean spotlight) {
        if (coverType != 0) {
            if (spotlight) {
                // Type 1 places a row of four tiles, spanning two tile widths either side of x +
                // 16, directly above and below coverImage, plus two tiles at each side at heights
                // y - height / 2 and y. Type 2 adds a second row of four above and below.
                switch(coverType) {
                case 0:
                default:
                    break;
                case 1:
                    DrawUtil.drawImage(graphics, coverImage, x + 16 - coverImage.getWidth() / 2, y - coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverTileImage.getWidth(), y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16, y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - (coverTileImage.getWidth() << 1), y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverTileImage.getWidth(), y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverTileImage.getWidth(), y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16, y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - (coverTileImage.getWidth() << 1), y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverTileImage.getWidth(), y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverImage.getWidth() / 2 - coverTileImage.getWidth(), y - coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverImage.getWidth() / 2, y - coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverImage.getWidth() / 2 - coverTileImage.getWidth(), y);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverImage.getWidth() / 2, y);
                    break;
                case 2:
                    DrawUtil.drawImage(graphics, coverImage, x + 16 - coverImage.getWidth() / 2, y - coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverTileImage.getWidth(), y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16, y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - (coverTileImage.getWidth() << 1), y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverTileImage.getWidth(), y - coverImage.getHeight() / 2 - coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverTileImage.getWidth(), y - coverImage.getHeight() / 2 - (coverTileImage.getHeight() << 1));
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16, y - coverImage.getHeight() / 2 - (coverTileImage.getHeight() << 1));
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - (coverTileImage.getWidth() << 1), y - coverImage.getHeight() / 2 - (coverTileImage.getHeight() << 1));
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverTileImage.getWidth(), y - coverImage.getHeight() / 2 - (coverTileImage.getHeight() << 1));
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverTileImage.getWidth(), y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16, y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - (coverTileImage.getWidth() << 1), y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverTileImage.getWidth(), y + coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverTileImage.getWidth(), y + coverImage.getHeight() / 2 + coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16, y + coverImage.getHeight() / 2 + coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - (coverTileImage.getWidth() << 1), y + coverImage.getHeight() / 2 + coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverTileImage.getWidth(), y + coverImage.getHeight() / 2 + coverTileImage.getHeight());
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverImage.getWidth() / 2 - coverTileImage.getWidth(), y - coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverImage.getWidth() / 2, y - coverImage.getHeight() / 2);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 - coverImage.getWidth() / 2 - coverTileImage.getWidth(), y);
                    DrawUtil.drawImage(graphics, coverTileImage, x + 16 + coverImage.getWidth() / 2, y);
                }
            } else {
                // Adding one to each count covers the partial tile at the right and bottom edges.
                // For example, a 240-pixel width with 32-pixel tiles gives 7 + 1 = 8 columns,
                // reaching 256 pixels.
                int columns = MainCanvas.maxWidth / coverTileImage.getWidth() + 1;
                int rows = MainCanvas.maxHeight / coverTileImage.getHeight() + 1;

                for(int column = 0; column < columns; ++column) {
                    for(int row = 0; row < rows; ++row) {
                        DrawUtil.drawImage(graphics, coverTileImage, column * coverTileImage.getWidth(), row * coverTileImage.getHeight());
                    }
                }
            }
        }

    }
}
