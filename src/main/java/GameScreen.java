/*
 * Runs every screen of the game as a state machine on GameController.currentState. enterState
 * loads what a state needs and then records it, and leaveState drops those references without
 * changing the state. render draws one frame and performs most transitions once an animation,
 * counter or panel finishes, while handleKey turns key codes into flags and panel requests that
 * render acts on. Many dialogs share the UiRenderer panel: entry sets it to 1, a key sets it to 3,
 * contents are drawn at 0 and the follow-up runs at 2. Typewriter text, splash timing, loading and
 * countdowns advance once per render call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * While true, render shows only a centred prompt, and the next key just clears it and calls
     * stopMusic then playEffect with soundPlayer.currentMusic, so that key press never reaches the
     * current state.
     */
    public boolean paused;
    public GameController game;
    public ScriptPlayer scriptPlayer;
    public FlagSet flags = new FlagSet();

    /**
     * Created by showTextBox for each new text; it is drawn and receives keys only while the state
     * is 61.
     */
    private DrawUtil textBox;

    /**
     * The 100 Cell objects, shared statically. createCells builds them on entering state 11 and at
     * load step 1 of state 21, and releaseCells clears them and Cell.pool when leaving 11 or 32.
     * In between the array is null, so any access, such as load step 4 preparing entry 16, must
     * happen while it exists.
     */
    public static Cell[] cells;

    /**
     * Rows read by the ranking view: column 0 is drawn as the score and column 1 as the name. Null
     * shows the connecting text, and the view parses rankings[0][0] with Integer.parseInt, so a
     * first score that is not an integer throws NumberFormatException.
     */
    public String[][] rankings;
    /**
     * Static and assigned in the constructor, so building a second GameScreen replaces the
     * instance every user of GameScreen.soundPlayer sees.
     */
    public static SoundManager soundPlayer;
    /**
     * Takes over drawing and keys in state 100; the item menu's shop entry opens it through
     * setState(127) on maps 4 and above.
     */
    public PaymentScreen paymentScreen;

    /**
     * Splash logos for phases 0 and 1, loaded in enterState(0) and nulled in leaveState(0).
     */
    private Image logoShadow;
    private Image logoColor;
    /**
     * Frame counter for the death pause in state 32. It counts while the hero is in action 31, the
     * camera mode is 1 and the hero's first child is hidden; after it passes 20 it resets and
     * either shows the failure banner or sends the camera back. drawHud also zeroes it when time
     * runs out.
     */
    private int respawnTicks;
    /**
     * Frames held on the marker view in state 51 before the camera is sent back to the hero.
     */
    private int waitTicks;
    /**
     * True while state 51 is panning to and holding on the markers; false once the camera has been
     * sent back, after which the next arrival ends the state.
     */
    private boolean waitDone;
    /**
     * Splash frame counter; it is not reset between phases 0 and 1, so phase 0 ends when it
     * reaches 21 and phase 1 when it reaches 41.
     */
    private int fadeTicks;
    /**
     * 0 draws the shadow logo, 1 the colour logo, 2 the cover with the sound question; only phase
     * 2 reacts to keys.
     */
    private int splashPhase;
    /**
     * Title artwork, kept while states 12 and 13 draw over the title and released only in
     * leaveState(11).
     */
    private Image titleBg;
    private Image titleText;
    /**
     * Vertical strip of 16-pixel caption rows, one per menuIndex, so it must be at least 160
     * pixels tall for indexes 0 to 9.
     */
    private Image captionText;
    /**
     * Title carousel position, 0 to 9 with wrap-around, reset to 0 on every entry to state 11. It
     * picks the caption row, what the confirm key does and which dialog state 12 builds; drawWorld
     * also reads it for the trap count.
     */
    private int menuIndex;
    /**
     * Animated sprite near the bottom of the title screen, created in enterState(11) and cleared
     * in leaveState(11).
     */
    private Unit titleMenu;
    private Image promoImageA;
    private Image promoImageB;
    /**
     * Text for the two download pages: page 0 pairs promoImageA with promoLinesA, page 1 pairs
     * promoImageB with promoLinesB.
     */
    private String[] promoLinesA;
    private String[] promoLinesB;
    /**
     * Set by the -7 key in any state-12 dialog and cleared only when an unlocked mode is
     * confirmed; if the panel closes with it set, drawTitleSubmenu goes back to the title instead
     * of starting a mode.
     */
    private boolean exitPending;
    private Image optionText;
    private Image optionHighlight;
    private Image lockIcon;
    private Image faceIcon;
    /**
     * Selected row of the mode list, 0 to 2 with wrap-around. It indexes modeUnlocked, becomes
     * mode on confirm, and picks what drawTitleSubmenu starts: 0 the intro or the restart
     * question, 1 challenge map 21, 2 brave map 24.
     */
    private byte modeChoice;
    /**
     * Paged text viewers built on each entry to state 12 and released in leaveState(12); state 50
     * builds its own helpViewer and releases it again.
     */
    private ScrollText helpViewer;
    private ScrollText aboutViewer;
    /**
     * Backgrounds of intro parts 0 and 1, loaded on entry to state 2 and nulled when it is left.
     */
    private Image introBgA;
    private Image introBgB;
    /**
     * Which intro set render plays: 0 is introParagraphs over introBgA, 1 is introParagraphsB over
     * introBgB. It starts at 0 from the field default; render and leaveState(2) set it to 1, and
     * enterState(2) leaves it as it is.
     */
    private int introPart;
    /**
     * Typewriter position in the current paragraph and that paragraph's length; one character is
     * revealed per frame until charIndex reaches charCount.
     */
    private int charIndex;
    private int charCount;
    /**
     * Frames waited after a paragraph is complete; the next paragraph starts once 10 have passed.
     */
    private int pauseTicks;
    /**
     * Index into the current intro set, 0 to 3.
     */
    private int paragraphIndex;
    /**
     * Characters revealed so far; replaced by a new buffer for each paragraph.
     */
    private StringBuffer typedText;
    private String[] introParagraphs;
    private String[] introParagraphsB;
    /**
     * typedText wrapped to 300 pixels, recomputed after every new character; null until the first
     * character of a paragraph is added.
     */
    private String[] wrappedLines;
    /**
     * Load step counter for state 21, advanced by one per frame from 1 to 10; steps 1 to 4 do work
     * and the others only fill the bar.
     */
    private int loadProgress;
    /**
     * Holds the loading artwork in its top 125 rows and a 70-by-13 label below it.
     */
    private Image progressBar;
    /**
     * Frame counter for the room card prompt, which is visible on 3 frames out of every 6.
     */
    private int blinkTick;
    /**
     * Play mode: 0 from title entry 1 or mode row 0, 1 for challenge (maps from 21), 2 for brave
     * (maps from 24). Only mode 0 gets the time bar, item menu and item use, and mode 2 hides the
     * hero indicator.
     */
    public static byte mode;
    /**
     * Map position and value of the trap count that drawWorld draws, converted to screen
     * coordinates every frame.
     */
    public static int trapCountX;
    public static int trapCountY;
    public static int trapCount;
    /**
     * While false, drawWorld draws the fog cover; the respawn path in state 32 sets it back to
     * false.
     */
    public static boolean fogCleared;
    /**
     * Candle count held aside when load step 2 forces a fixed count on the first challenge or
     * brave map (5 and 3 candles).
     */
    public int savedCandles;
    /**
     * Mode 0 countdown, set to 2400 at load step 3 and lowered by one per drawHud frame while the
     * state is 32 and the hero is visible; at 0 it raises message kind 5.
     */
    public int timeLeft;
    /**
     * Arrow sprite for items that need a direction; it exists only between enterState(33) and
     * leaveState(33), and its facing uses the hero's codes: 0 left, 1 right, 2 up, 3 down.
     */
    public Unit directionPicker;
    /**
     * Text of the current overlay message; all message state is static so showMessage needs no
     * instance.
     */
    private static String messageText;
    /**
     * Frames the message has been shown; kinds that time out act once it passes 10.
     */
    private static int messageTicks;
    /**
     * State that was current when the first of a chain of messages was raised; render draws it
     * under the box and kind 0 returns to it.
     */
    private static int messageReturnState;
    /**
     * Decides what the message does when it ends, and while the script runs, which item or
     * direction the item menu and picker insist on.
     */
    private static int messageKind;
    /**
     * Pause menu row, 0 to 4 with wrap-around; rows 0 to 3 lead to other states when the panel
     * closes, and row 4 uploads the score instead.
     */
    private int selectedRow;
    private Image pauseMenuText;
    private Image pauseMenuSelected;
    private Image endingImage;
    /**
     * Typewriter state for the ending, mirroring the intro fields: character index and length,
     * pause frames, paragraph index 0 to 2, revealed text, paragraphs, and the text wrapped to 220
     * pixels.
     */
    private int endingCharIndex;
    private int endingCharCount;
    private int endingPauseTicks;
    private int endingPart;
    private StringBuffer endingTyped;
    private String[] endingParagraphs;
    private String[] endingWrapped;
    /**
     * Item menu row, 0 to 6 with wrap-around, indexing itemDescriptions and itemCounts; 6 is the
     * shop entry, which opens the payment flow instead of using an item. enterState(40) resets it
     * to 5 each time.
     */
    public int selectedItem;
    private String[] itemDescriptions;
    /**
     * Frame counter for the script's highlight in the item menu, which shows on 2 frames out of
     * every 4.
     */
    private int cursorTick;
    /**
     * Label strip for the scoreboard, cut into 60- and 33-pixel-wide pieces; released with
     * scoreDigits in leaveState(41).
     */
    private Image scoreLabels;
    private Image scoreDigits;
    private Unit ratingSprite;
    /**
     * During play, frames counted by drawHud while time runs down. enterState(41) shows it divided
     * by 10 and then overwrites it with a rating from 0 to 5, so after that it is no longer a
     * frame count.
     */
    public int timeUsed;
    /**
     * Counts read by the scoreboard, which also overwrites each of them with a 0 to 5 rating.
     */
    public int candlesLost;
    public int itemsUsed;
    /**
     * The three raw values as text, captured before the ratings overwrite them.
     */
    private String[] statValueTexts;
    /**
     * Answer chosen in state 42: -6 sets true and -7 false, and render reads it once the panel has
     * closed.
     */
    private boolean skipTutorialYes;
    /**
     * Shared yes/no answer for states 13 and 43 to 46, set by the key that closes the panel and
     * read by render afterwards.
     */
    private boolean confirmYes;
    /**
     * Wrapped to 200 pixels when the object is built, so MainCanvas.font must already be set
     * before a GameScreen is constructed; state 47 sizes its panel from the line count.
     */
    private String[] challengeHelpLines = ImageLoader.wrapText("在挑战模式中没有您将无法使用道具，也不会有时间限制，但是会提供陷阱数量提示。同时绝对会有一条到达出口的活路。挑战模式总共有三关，如果全部通过可以在重新剧情模式时初始生命蜡烛增加10个。", MainCanvas.font, 200);
    private Image challengeHelpTitle;
    /**
     * Built the same way for the brave rules and state 48.
     */
    private String[] braveHelpLines = ImageLoader.wrapText("在勇敢者模式中每个面对你的相邻的一排棕色板中都会有一个陷阱。勇敢者模式将不提供陷阱数量提示，道具等功能。是的，您需要通过运气才可能到达彼岸。在总共有6关的勇敢者模式中如果通过第三关，则可以在进行剧情模式时所有道具的初始数量为3个。如果通过第六关，则可以在进行剧情模式时所有道具的初始数量为10个。", MainCanvas.font, 200);
    private Image braveHelpTitle;
    /**
     * Current page, 0 or 1, of each rules text; handleScrollKey moves both fields together and
     * resets both on close.
     */
    private byte braveHelpPage;
    private byte challengeHelpPage;
    /**
     * Title overlays, checked in the order download, ranking, exit question by both
     * drawTitleScreen and handleKey; while one is set, the carousel keys are ignored.
     */
    private boolean exitConfirm;
    private boolean rankingOpen;
    private boolean downloadOpen;
    /**
     * Download page, 0 or 1 with wrap-around; page + 1 goes into the application property name
     * whose URL the confirm key opens.
     */
    private int downloadPage;
    /**
     * Set to 5 by showTextBox; nothing in this class reads it.
     */
    public static byte transitionType;
    /**
     * Backdrop of the exit screen, state 62.
     */
    private Image moreGamesImage;
    /**
     * Opened before quitting, both from the title's exit question and from the exit screen.
     */
    private String siteUrl;

    /**
     * Fixes the promo, intro and item texts, then builds the controller, the shared sound manager
     * and the payment screen, and opens the splash; the field initializers for the rules text have
     * already run.
     */
    public GameScreen() {
        siteUrl = "http://portal.example";
        promoLinesA = new String[]{
            "武林神话之苍龙劫",
            "年少轻狂的孤星",
            "酣畅淋漓的战斗",
            "血雨腥风的情仇",
            "凤凰涅槃的路途"};
        promoLinesB = new String[]{
            "体验别样的水墨风情！",
            "传统复古的游戏元素",
            "新颖的游戏玩法",
            "连锁爆破的爽快连击",
            "一切的一切都将为您呈现！"};
        // Four paragraphs each; the intro moves on only while paragraphIndex + 1 <= 3, so entries
        // past index 3 would never be shown and fewer than four would run out of bounds.
        introParagraphs = new String[]{
            "一个秋日的黄昏，迷雾森林中...",
            "一条小道出现在了杰克脚下。",
            "周围的一切是那么的安静，仿佛此地与世界隔绝一般... ",
            "水壶里已经倒不出一滴水了。看着快要燃尽的火把，杰克紧紧地握了一下。他知道目标已经不远了... "};
        introParagraphsB = new String[]{
            "当全身的汗都干透，丝丝冰凉抚摸着杰克疲累的躯体时，杰克看到了一扇巨大的门。",
            "冷冷的月光透着叶间的缝隙照亮着周围的一切。",
            "破败的景象映入眼帘，而正前方那半开着的门隐隐透着一股阴气...似要吞掉他。",
            "杰克的浑浊的双眼闪了下光芒，他握了握拳头，抖了抖身上的灰，走进入大门。"};
        // Seven entries indexed by selectedItem 0 to 6; the last one describes the shop entry.
        itemDescriptions = new String[]{
            "时间粉：恢复时间",
            "显形粉：显示出周边八个格子的陷阱",
            "光芒粉：当前场景迷雾消失/一个蜡烛内",
            "具象粉：填满陷阱",
            "空间粉：穿越一个格子",
            "标记旗：提示作用",
            "百宝箱：可以购买多种宝物"};
        // The controller takes this screen and must exist before PaymentScreen, which takes it,
        // and before enterState(0), which calls game.loadImages.
        game = new GameController(this);
        // soundPlayer is static, so this assignment replaces the instance for every user of
        // GameScreen.soundPlayer.
        soundPlayer = new SoundManager();
        paymentScreen = new PaymentScreen(this, game);
        enterState(0);
    }

    /**
     * Loads what a state needs and resets its counters, and only then calls setCurrentState, so
     * inside the switch GameController.currentState still names the previous state. It does not
     * release the previous state's resources: callers run leaveState first when those are no
     * longer needed, and some return paths call setCurrentState directly to go back to a state
     * whose resources are still loaded. A state with no case here is simply made current.
     */
    public final void enterState(int state) {
        switch (state) {
            case 1: {
                // Panel centred at half the screen width, top at y 18, 160 by 50; state 1 starts
                // it and render acts when it reaches 2.
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 50);
                UiRenderer.setPanelState((byte) 1);
                UiRenderer.loadButtonImages();
                break;
            }
            case 0: {
                // Splash assets; game.loadImages is undone by game.releaseImages in leaveState(0).
                logoColor = ImageLoader.loadImage("logo_c");
                logoShadow = ImageLoader.loadImage("logo_s");
                game.loadImages();
                // Phase 0 starts from zero frames; fadeTicks is then shared by phases 0 and 1.
                this.fadeTicks = 0;
                this.splashPhase = 0;
                break;
            }
            case 2: {
                // Restarts the typewriter at paragraph 0 of whichever set introPart selects, with
                // charCount taken from introParagraphs[0].
                paragraphIndex = 0;
                charIndex = 0;
                pauseTicks = 0;
                charCount = 0;
                introBgA = ImageLoader.loadImage("CG1");
                introBgB = ImageLoader.loadImage("CG2");
                charCount = introParagraphs[0].length();
                typedText = new StringBuffer();
                // Music 2 plays during the intro and is stopped by leaveState(2).
                soundPlayer.playMusic((byte) 2);
                break;
            }
            case 11: {
                // Every return to the title starts the carousel at entry 0.
                menuIndex = 0;
                promoImageA = ImageLoader.loadImage("clj");
                promoImageB = ImageLoader.loadImage("md");
                titleBg = ImageLoader.loadImage("fengmian");
                titleText = ImageLoader.loadImage("pingshenban");
                captionText = ImageLoader.loadImage("wenzi03");
                // The cells live as long as the title is up and are released in leaveState(11).
                createCells();
                titleMenu = new Unit();
                GameController.initSprite(titleMenu, (byte) 2, (byte) 0, MainCanvas.maxWidth / 2, MainCanvas.maxHeight - 23, (byte) 1, false, true);
                // When SoundManager.storyMusic is non-null, music 3 is stopped before title music
                // 1 starts.
                if (SoundManager.storyMusic != null) {
                    soundPlayer.stopMusic(3);
                }
                soundPlayer.playMusic((byte) 1);
                // Saved data is reloaded on every entry, so hasSave, modeUnlocked and the cleared
                // flags read by the menus reflect what load restores.
                game.data.load();
                break;
            }
            case 12: {
                modeChoice = 0;
                // Both viewers are rebuilt on every entry, whichever dialog is shown, because
                // leaveState(12) releases both unconditionally.
                helpViewer = new ScrollText((byte) 11, "/info_help.ugt", 90, 50, 140, 150, true);
                aboutViewer = new ScrollText((byte) 11, "/info_about.ugt", 90, 50, 140, 150, true);
                ImageLoader.loadImage("fangjianshuzi");
                ImageLoader.loadImage("shuzi01");
                optionText = ImageLoader.loadImage("wenzi01");
                optionHighlight = ImageLoader.loadImage("wenzi02");
                lockIcon = ImageLoader.loadImage("suo");
                faceIcon = ImageLoader.loadImage("xiaolian");
                // Panel height follows the dialog: 100 for the mode list, 50 for sound and quit,
                // 185 for help and about. handleKey enters state 12 only from entries 0, 5, 6, 7
                // and 8, which this switch covers.
                switch (menuIndex) {
                    case 0: {
                        UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 100);
                        UiRenderer.setPanelState((byte) 1);
                        break;
                    }
                    case 5: {
                        UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 50);
                        UiRenderer.setPanelState((byte) 1);
                        break;
                    }
                    case 6:
                    case 7: {
                        UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 185);
                        UiRenderer.setPanelState((byte) 1);
                        break;
                    }
                    case 8: {
                        UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 50);
                        UiRenderer.setPanelState((byte) 1);
                        break;
                    }
                }
                UiRenderer.loadButtonImages();
                break;
            }
            case 13: {
                // The restart question uses a wider 200-pixel panel for its two lines of text.
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 200, 50);
                UiRenderer.setPanelState((byte) 1);
                UiRenderer.loadButtonImages();
                break;
            }
            case 21: {
                // Each load restarts at step 0; render adds one before acting, so step 1 is the
                // first to run.
                loadProgress = 0;
                progressBar = ImageLoader.loadImage("jindutiao");
                break;
            }
            case 31: {
                // Room card centred horizontally at y 80; render leaves it when the map state
                // reaches 2.
                UiRenderer.initMap(MainCanvas.maxWidth / 2, 80);
                UiRenderer.setMapState((byte) 1);
                UiRenderer.loadRoomImages();
                break;
            }
            case 33: {
                // The picker sits on the hero and starts with his facing, so it first points where
                // he is looking.
                directionPicker = new Unit();
                GameController.initSprite(directionPicker, (byte) 15, (byte) 0, game.hero.pixelX, game.hero.pixelY, (byte) 0, false, true);
                directionPicker.facing = game.hero.facing;
                directionPicker.setAction((byte) 0);
                break;
            }
            case 35: {
                // The pause menu always opens on row 0.
                selectedRow = 0;
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 130);
                UiRenderer.setPanelState((byte) 1);
                pauseMenuText = ImageLoader.loadImage("wenzi06");
                pauseMenuSelected = ImageLoader.loadImage("wenzi07");
                break;
            }
            case 36:
            case 37: {
                // 36 follows the next-level confirmation and 37 the loss of the last candle; 36
                // plays banner animation 0 and effect 13, 37 plays animation 1 and effect 14, both
                // at (40, 75).
                game.resultBanner = new Unit();
                GameController.initSprite(game.resultBanner, (byte) 21, (byte) 0, 40, 75, (byte) 1, false, true);
                game.resultBanner.setAnimation(state == 36 ? 0 : 1);
                soundPlayer.playEffect((byte) (13 + (state == 36 ? 0 : 1)));
                break;
            }
            case 38: { // ending
                endingImage = ImageLoader.loadImage("jieweiCG");
                endingPart = 0;
                endingCharIndex = 0;
                endingPauseTicks = 0;
                endingCharCount = 0;
                // Three paragraphs; drawEnding advances endingPart only while endingPart + 1 <= 2,
                // which matches this length.
                endingParagraphs = new String[]{
                    "温暖的阳光抚摸着通往出口的通道",
                    "让一切疲惫与寒意烟消云散。",
                    "天...亮了。"};
                endingCharCount = endingParagraphs[0].length();
                endingTyped = new StringBuffer();
                break;
            }
            case 40: {
                // The item menu opens on entry 5 every time, whatever was chosen before.
                selectedItem = 5;
                break;
            }
            case 41: { // scoreboard
                // Everything the scoreboard shows is computed once here on entry, not per frame.
                statValueTexts = new String[3];
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 185);
                UiRenderer.setPanelState((byte) 1);
                scoreLabels = ImageLoader.loadImage("wenzi05");
                scoreDigits = ImageLoader.loadImage("fangjianshuzi");
                ratingSprite = new Unit();
                GameController.initSprite(ratingSprite, (byte) 24, (byte) 0, 195, 180, (byte) 1, false, true);
                // each raw value is shown, then turned into a rating from 0 to 5
                timeUsed /= 10;
                statValueTexts[0] = String.valueOf(timeUsed);
                if (timeUsed < 100) {
                    timeUsed = 5;
                } else if (timeUsed < 200) {
                    timeUsed = 4;
                } else if (timeUsed < 300) {
                    timeUsed = 3;
                } else if (timeUsed < 400) {
                    timeUsed = 2;
                } else if (timeUsed < 500) {
                    timeUsed = 1;
                } else {
                    timeUsed = 0;
                }
                statValueTexts[1] = String.valueOf(candlesLost);
                // Candle bands: 0 or 1 rates 5, 2 to 3 rate 4, 4 to 5 rate 3, 6 to 7 rate 2, 8 to
                // 10 rate 1, more rate 0; for example 4 candles rate 3.
                if (candlesLost <= 1) {
                    candlesLost = 5;
                } else if (candlesLost <= 3) {
                    candlesLost = 4;
                } else if (candlesLost <= 5) {
                    candlesLost = 3;
                } else if (candlesLost <= 7) {
                    candlesLost = 2;
                } else if (candlesLost <= 10) {
                    candlesLost = 1;
                } else {
                    candlesLost = 0;
                }
                statValueTexts[2] = String.valueOf(itemsUsed);
                // Item bands: up to 5 rates 5, 6 to 8 rate 4, 9 to 12 rate 3, 13 to 15 rate 2, 16
                // to 20 rate 1, more rate 0; for example 9 items rate 3.
                if (itemsUsed <= 5) {
                    itemsUsed = 5;
                } else if (itemsUsed <= 8) {
                    itemsUsed = 4;
                } else if (itemsUsed <= 12) {
                    itemsUsed = 3;
                } else if (itemsUsed <= 15) {
                    itemsUsed = 2;
                } else if (itemsUsed <= 20) {
                    itemsUsed = 1;
                } else {
                    itemsUsed = 0;
                }
                // The total runs from 0 to 15 and picks one of six rating animations: 15 gives 0,
                // 13 to 14 give 1, 11 to 12 give 2, 9 to 10 give 3, 7 to 8 give 4, 6 or less give
                // 5. The example 3 + 3 + 3 = 9 plays animation 3.
                int total = timeUsed + candlesLost + itemsUsed;
                if (total == 15) {
                    ratingSprite.setAnimation(0);
                } else if (total > 12) {
                    ratingSprite.setAnimation(1);
                } else if (total > 10) {
                    ratingSprite.setAnimation(2);
                } else if (total > 8) {
                    ratingSprite.setAnimation(3);
                } else if (total > 6) {
                    ratingSprite.setAnimation(4);
                } else if (total <= 6) {
                    ratingSprite.setAnimation(5);
                }
                // The same sum goes to addScore; render sums the three rating fields again, so
                // they must stay unchanged while the scoreboard is up.
                game.data.addScore(timeUsed + candlesLost + itemsUsed);
                break;
            }
            case 42: { // skip tutorial
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 50);
                UiRenderer.setPanelState((byte) 1);
                break;
            }
            // The four yes/no questions share one panel size; render supplies their text and reads
            // their answer from confirmYes.
            case 43:
            case 44:
            case 45:
            case 46: {
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 50);
                UiRenderer.setPanelState((byte) 1);
                break;
            }
            case 47: {
                // The height counts half the lines because the text is split over two pages. With
                // 8 lines and a 16-pixel font: 28 + 8 * 16 / 2 = 92 pixels, the division running
                // after the multiplication.
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 220, 28 + challengeHelpLines.length * MainCanvas.fontHeight / 2);
                UiRenderer.setPanelState((byte) 1);
                challengeHelpTitle = ImageLoader.loadImage("youxiguize_01");
                break;
            }
            case 48: {
                // Same sizing for the brave rules; both screens load the same title image.
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 220, 28 + braveHelpLines.length * MainCanvas.fontHeight / 2);
                UiRenderer.setPanelState((byte) 1);
                braveHelpTitle = ImageLoader.loadImage("youxiguize_01");
                break;
            }
            case 49: {
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 50);
                UiRenderer.setPanelState((byte) 1);
                break;
            }
            case 50: {
                UiRenderer.initPanel(MainCanvas.maxWidth / 2, 18, 160, 185);
                UiRenderer.setPanelState((byte) 1);
                // In-game help builds its own viewer, since the one from state 12 was released
                // when the title was left.
                helpViewer = new ScrollText((byte) 11, "/info_help.ugt", 90, 50, 140, 150, true);
                break;
            }
            case 51: {
                // Starts the marker tour: the camera heads for the markers first, and with
                // waitDone true render holds there before returning to the hero.
                GameController.centerCameraOn(game.markers);
                waitTicks = 0;
                waitDone = true;
                break;
            }
            case 62: {
                moreGamesImage = ImageLoader.loadImage("logo/exit_back");
                break;
            }
        }
        GameController.setCurrentState(state);
    }

    /**
     * Releases what enterState loaded for a state, or tears down the whole level for state 32,
     * without changing the current state; the caller follows with enterState or setCurrentState.
     * States with no case own nothing to release here. Many branches dereference fields that exist
     * only after the matching enterState, so it must be called only for a state that was entered.
     */
    public final void leaveState(int state) {
        switch (state) {
            case 1: {
                UiRenderer.releasePanelImage();
                UiRenderer.releaseButtonImages();
                break;
            }
            case 0: {
                logoShadow = null;
                logoColor = null;
                game.releaseImages();
                break;
            }
            case 11: {
                titleBg = null;
                titleText = null;
                captionText = null;
                promoImageA = null;
                promoImageB = null;
                // titleMenu and the cells must exist here; both are created in enterState(11).
                titleMenu.clearSheet();
                releaseCells();
                // Stops the title music that enterState(11) started.
                soundPlayer.stopMusic(1);
                break;
            }
            case 12: {
                // Both viewers are released unconditionally, which is why enterState(12) always
                // builds both.
                helpViewer.release();
                helpViewer = null;
                aboutViewer.release();
                aboutViewer = null;
                optionText = null;
                optionHighlight = null;
                lockIcon = null;
                faceIcon = null;
                UiRenderer.releasePanelImage();
                UiRenderer.releaseButtonImages();
                break;
            }
            case 13: {
                UiRenderer.releasePanelImage();
                UiRenderer.releaseButtonImages();
                break;
            }
            case 21: {
                progressBar = null;
                break;
            }
            case 2: {
                // Leaving the intro, including by the skip key, leaves introPart at 1 and clears
                // the typewriter buffers.
                introPart = 1;
                paragraphIndex = 0;
                wrappedLines = null;
                typedText = null;
                pauseTicks = 0;
                introBgA = null;
                introBgB = null;
                soundPlayer.stopMusic(2);
                break;
            }
            case 31: {
                UiRenderer.releaseMapImage();
                UiRenderer.releaseRoomImages();
                break;
            }
            case 32: {
                // Tears down a level completely: HUD images, the hero, the eight bullets, the
                // single sprites, the four per-cell grids, the cells and the map data. Afterwards
                // the fields drawWorld reads are null, so drawWorld must not run again before a
                // new level is loaded through state 21.
                UiRenderer.releaseButtonImages();
                UiRenderer.releaseTimeBarImage();
                UiRenderer.releaseCandleSprite();
                UiRenderer.releaseCoverImages();
                UiRenderer.releaseSkillImages();
                game.hero.clearSheet();
                game.hero = null;
                // Exactly eight bullets are assumed, the same count drawWorld walks.
                for (int i = 0; i < 8; ++i) {
                    game.bullets[i].clearSheet();
                    game.bullets[i] = null;
                }
                game.bullets = null;
                game.indicator.clearSheet();
                game.indicator = null;
                game.cursorSprite.clearSheet();
                game.cursorSprite = null;
                game.popup.clearSheet();
                game.popup = null;
                // Grid slots may be null; each sprite is cleared before its slot is emptied, and
                // the whole array is dropped afterwards.
                for (int i = 0; i < game.pickups.length; ++i) {
                    for (int k = 0; k < game.pickups[i].length; ++k) {
                        if (game.pickups[i][k] != null) {
                            game.pickups[i][k].clearSheet();
                            game.pickups[i][k] = null;
                        }
                    }
                }
                game.pickups = null;
                for (int i = 0; i < game.units.length; ++i) {
                    for (int k = 0; k < game.units[i].length; ++k) {
                        if (game.units[i][k] != null) {
                            game.units[i][k].clearSheet();
                            game.units[i][k] = null;
                        }
                    }
                }
                game.units = null;
                for (int i = 0; i < game.items.length; ++i) {
                    for (int k = 0; k < game.items[i].length; ++k) {
                        if (game.items[i][k] != null) {
                            game.items[i][k].clearSheet();
                            game.items[i][k] = null;
                        }
                    }
                }
                game.items = null;
                for (int i = 0; i < game.overlays.length; ++i) {
                    for (int k = 0; k < game.overlays[i].length; ++k) {
                        if (game.overlays[i][k] != null) {
                            game.overlays[i][k].clearSheet();
                            game.overlays[i][k] = null;
                        }
                    }
                }
                game.overlays = null;
                // The cells were created at load step 1 and go with the level.
                releaseCells();
                GameController.map.releaseData();
                break;
            }
            case 33: {
                directionPicker.clearSheet();
                directionPicker = null;
                break;
            }
            case 35: {
                pauseMenuText = null;
                pauseMenuSelected = null;
                UiRenderer.releasePanelImage();
                break;
            }
            case 36:
            case 37: {
                game.resultBanner.clearSheet();
                game.resultBanner = null;
                break;
            }
            case 38: {
                endingImage = null;
                break;
            }
            case 41: { // scoreboard
                UiRenderer.releasePanelImage();
                scoreLabels = null;
                scoreDigits = null;
                for (int i = 0; i < 3; ++i) {
                    statValueTexts[i] = null;
                }
                statValueTexts = null;
                ratingSprite.clearSheet();
                ratingSprite = null;
                break;
            }
            case 42: { // skip tutorial
                UiRenderer.releasePanelImage();
                break;
            }
            case 43:
            case 44:
            case 45:
            case 46: {
                UiRenderer.releasePanelImage();
                break;
            }
            case 47:
            case 48: { // help
                // States 47 and 48 share this branch, so leaving either one clears both title
                // images and the panel.
                challengeHelpTitle = null;
                braveHelpTitle = null;
                UiRenderer.releasePanelImage();
                break;
            }
            case 49: {
                UiRenderer.releasePanelImage();
                break;
            }
            case 50: {
                UiRenderer.releasePanelImage();
                helpViewer.release();
                helpViewer = null;
                break;
            }
            case 62: {
                moreGamesImage = null;
                break;
            }
        }
    }

    /**
     * Builds a fresh array of 100 cells; an existing array is replaced, not released.
     */
    private static void createCells() {
        cells = new Cell[100];
        for (int i = 0; i < cells.length; ++i) {
            cells[i] = new Cell();
        }
    }

    /**
     * Releases every cell and drops both the array and the static Cell.pool; it needs cells and
     * all 100 entries non-null, as createCells leaves them.
     */
    private static void releaseCells() {
        for (int i = 0; i < cells.length; ++i) {
            cells[i].release();
            cells[i] = null;
        }
        Cell.pool = null;
        cells = null;
    }

    /**
     * Draws one frame of the current state after clearing to black, and also serves as the tick:
     * counters advance here, and most transitions happen here once a panel, banner, camera or
     * typewriter is done. A paused frame shows only the resume prompt, so those counters stand
     * still.
     */
    public final void render(Graphics gfx) {
        DrawUtil.fillRect(gfx, 0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight, 0);
        if (paused) {
            DrawUtil.drawString(gfx, "按任意键继续", MainCanvas.maxWidth >> 1, MainCanvas.maxHeight >> 1, 0xFFFF00, 33);
            return;
        }
        switch (GameController.currentState) {
            case 0: {
                // Phases 0 and 1 each last about 20 frames counted on fadeTicks; phase 2 waits for
                // handleKey.
                switch (splashPhase) {
                    case 0: {
                        fadeTicks += 1;
                        DrawUtil.fillRect(gfx, 0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight, 0xFF9000);
                        // Subtraction binds tighter than the shift, so this centres the image: a
                        // 100-pixel logo on a 240-pixel screen lands at (240 - 100) >> 1 = 70.
                        DrawUtil.drawImage(gfx, logoShadow, MainCanvas.maxWidth - logoShadow.getWidth() >> 1, MainCanvas.maxHeight - logoShadow.getHeight() >> 1);
                        // fadeTicks reaches 21 on the 21st frame and switches to phase 1; counting
                        // goes on, so phase 1 ends at 41 and phase 2 starts again from 0.
                        if (fadeTicks > 20) {
                            splashPhase = 1;
                        }
                        return;
                    }
                    case 1: {
                        fadeTicks += 1;
                        DrawUtil.fillRect(gfx, 0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight, 0);
                        DrawUtil.drawImage(gfx, logoColor, MainCanvas.maxWidth - logoColor.getWidth() >> 1, MainCanvas.maxHeight - logoColor.getHeight() >> 1);
                        if (fadeTicks > 40) {
                            splashPhase = 2;
                            fadeTicks = 0;
                        }
                        return;
                    }
                    case 2: {
                        // Phase 2 keeps drawing the cover and the sound question until a soft key
                        // moves to the title.
                        DrawUtil.drawImage(gfx, game.coverImage, MainCanvas.maxWidth - game.coverImage.getWidth() >> 1, 0);
                        DrawUtil.drawImage(gfx, game.soundAskImage, 0, MainCanvas.maxHeight - 61);
                        break;
                    }
                }
                return;
            }
            case 1: {
                // Sound question: the text is drawn only while the panel is open, and once it
                // reaches 2 after a key set 3, the title follows.
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawBorderedText(gfx, "是否开启声音", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 2);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                leaveState(1);
                enterState(11);
                return;
            }
            case 2: {
                // Both intro parts run the same typewriter: draw the background and the lines so
                // far, add one character per frame, wait 10 frames after a paragraph, then move
                // on.
                switch (introPart) {
                    case 0: {
                        // The 55 is taken off before the shift, so the picture sits about 27
                        // pixels above centre; on a 320-pixel screen with a 200-pixel image, (-55
                        // + 120) >> 1 = 32.
                        DrawUtil.drawImage(gfx, introBgA, MainCanvas.maxWidth - introBgA.getWidth() >> 1, -55 + (MainCanvas.maxHeight - introBgA.getHeight()) >> 1);
                        if (wrappedLines != null) {
                            int idx = 0;
                            while (idx < wrappedLines.length) {
                                // Lines start at y 165, 30 pixels apart, with a one-pixel shadow.
                                DrawUtil.drawShadowText(gfx, wrappedLines[idx], 10, idx * 30 + 165, 1, 1, 0xF7F7BE, 0x402818, 20);
                                ++idx;
                            }
                        }
                        if (charIndex < charCount) {
                            // The whole buffer is rewrapped at 300 pixels after each character, so
                            // line breaks move as the text grows.
                            typedText.append(introParagraphs[paragraphIndex].charAt(charIndex));
                            wrappedLines = ImageLoader.wrapText(String.valueOf(typedText), MainCanvas.font, 300);
                            charIndex += 1;
                            break;
                        }
                        if (pauseTicks < 10) {
                            pauseTicks += 1;
                            break;
                        }
                        // After paragraph 3 the first set is done and part 1 begins.
                        if (paragraphIndex + 1 <= 3) {
                            paragraphIndex += 1;
                            wrappedLines = null;
                            charCount = introParagraphs[paragraphIndex].length();
                            charIndex = 0;
                            typedText = null;
                            typedText = new StringBuffer();
                            pauseTicks = 0;
                            break;
                        }
                        // Switching parts resets the typewriter to introParagraphsB[0]; the new
                        // background appears on the next frame.
                        introPart = 1;
                        paragraphIndex = 0;
                        wrappedLines = null;
                        charCount = introParagraphsB[paragraphIndex].length();
                        charIndex = 0;
                        typedText = null;
                        typedText = new StringBuffer();
                        pauseTicks = 0;
                        break;
                    }
                    case 1: {
                        DrawUtil.drawImage(gfx, introBgB, MainCanvas.maxWidth - introBgB.getWidth() >> 1, -55 + (MainCanvas.maxHeight - introBgB.getHeight()) >> 1);
                        if (wrappedLines != null) {
                            int idx = 0;
                            while (idx < wrappedLines.length) {
                                DrawUtil.drawShadowText(gfx, wrappedLines[idx], 10, idx * 30 + 165, 1, 1, 0xF7F7BE, 0x402818, 20);
                                ++idx;
                            }
                        }
                        if (charIndex < charCount) {
                            typedText.append(introParagraphsB[paragraphIndex].charAt(charIndex));
                            wrappedLines = ImageLoader.wrapText(String.valueOf(typedText), MainCanvas.font, 300);
                            charIndex += 1;
                            break;
                        }
                        if (pauseTicks < 10) {
                            pauseTicks += 1;
                            break;
                        }
                        // The second set also holds four paragraphs.
                        if (paragraphIndex + 1 <= 3) {
                            paragraphIndex += 1;
                            wrappedLines = null;
                            charCount = introParagraphsB[paragraphIndex].length();
                            charIndex = 0;
                            typedText = null;
                            typedText = new StringBuffer();
                            pauseTicks = 0;
                            break;
                        }
                        // After the last paragraph the intro counts as seen: hasSave is set and
                        // saved before loading, which later lets the title go straight to loading
                        // and enables the skip key.
                        leaveState(2);
                        game.data.hasSave = true;
                        game.data.save();
                        enterState(21);
                        break;
                    }
                }
                // The skip hint appears only when handleKey would honour -7.
                if (game.data.hasSave) {
                    DrawUtil.drawBorderedText(gfx, "跳过", MainCanvas.maxWidth - 2, MainCanvas.maxHeight - MainCanvas.fontHeight - 2, 0xFFFFFF, 0, 24);
                }
                return;
            }
            case 11: {
                drawTitleScreen(gfx);
                return;
            }
            case 12: {
                drawTitleSubmenu(gfx);
                return;
            }
            case 13: {
                DrawUtil.drawImage(gfx, titleBg, MainCanvas.maxWidth - titleBg.getWidth() >> 1, MainCanvas.maxHeight - titleBg.getHeight() >> 1);
                DrawUtil.drawImage(gfx, titleText, MainCanvas.maxWidth / 2 - 72, 45);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawBorderedText(gfx, "重新开始会删除已有记录", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight, 0xF44038, 0xFFFFFF, 17);
                    DrawUtil.drawBorderedText(gfx, "是否重新开始", MainCanvas.maxWidth / 2, 65, 0xF44038, 0xFFFFFF, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                // Yes wipes progress: the question and the title are released, data is reset,
                // bonus item counts are applied, data is saved and the intro plays.
                if (confirmYes) {
                    leaveState(13);
                    leaveState(11);
                    game.data.reset();
                    // The bonuses set the first six item counts; the 10-count check runs second,
                    // so it wins when both flags are set.
                    if (game.data.braveHalfCleared) {
                        for (int idx = 0; idx < 6; ++idx) {
                            game.data.itemCounts[idx] = 3;
                        }
                    }
                    if (game.data.braveCleared) {
                        for (int idx = 0; idx < 6; ++idx) {
                            game.data.itemCounts[idx] = 10;
                        }
                    }
                    game.data.save();
                    enterState(2);
                    return;
                }
                // No goes back to the title with setCurrentState, not enterState, because the
                // title artwork and cells are still loaded.
                leaveState(13);
                GameController.setCurrentState(11);
                return;
            }
            case 21: {
                // loads the level in steps, one per frame
                loadProgress++;
                // Work is spread over frames so the bar is drawn between steps: 1 creates cells
                // and HUD images, 2 builds the script player, loads the level and picks the cover
                // images, 3 sets the timer, 4 prepares cell 16; steps 5 to 9 only fill the bar.
                switch (loadProgress) {
                    case 1: {
                        createCells();
                        UiRenderer.loadButtonImages();
                        UiRenderer.loadTimeBarImage();
                        UiRenderer.loadSkillImages();
                        break;
                    }
                    case 2: {
                        UiRenderer.loadCandleSprite();
                        scriptPlayer = new ScriptPlayer(game);
                        scriptPlayer.setActive(false);
                        game.loadLevel();
                        // The first challenge map (21) starts with 5 candles and the first brave
                        // map (24) with 3; the count held before is kept in savedCandles.
                        switch (mode) {
                            case 1: {
                                if (game.data.challengeLevel == 21) {
                                    savedCandles = game.data.candles;
                                    game.data.candles = 5;
                                }
                                break;
                            }
                            case 2: {
                                if (game.data.braveLevel == 24) {
                                    savedCandles = game.data.candles;
                                    game.data.candles = 3;
                                }
                                break;
                            }
                        }
                        // Read after game.loadLevel has run: maps 8 to 12 use cover set 1, 13 to
                        // 19 set 2, all others set 0.
                        switch (GameController.mapId) {
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12: {
                                UiRenderer.loadCoverImages((byte) 1);
                                break;
                            }
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19: {
                                UiRenderer.loadCoverImages((byte) 2);
                                break;
                            }
                            default: {
                                UiRenderer.loadCoverImages((byte) 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // 2400 is the full time bar for mode 0; drawHud lowers it once per frame.
                        timeLeft = 2400;
                        ImageLoader.loadImage("shuzi01");
                        break;
                    }
                    case 4: {
                        cells[16].prepare(16);
                        break;
                    }
                }
                // The top 125 rows of progressBar are the artwork, and rows 125 to 137 hold a
                // 70-pixel label.
                DrawUtil.drawRegion(gfx, progressBar, MainCanvas.maxWidth / 2 - 84, 15, 0, 0, 169, 125);
                DrawUtil.drawRegion(gfx, progressBar, MainCanvas.maxWidth / 2 - 35, 180, 0, 125, 70, 13);
                // Two overlapping rectangles of each colour form a frame with clipped corners; the
                // black pair hollows it out.
                DrawUtil.fillRect(gfx, 60, 200, 180, 18, 0x697F64);
                DrawUtil.fillRect(gfx, 59, 201, 182, 16, 0x697F64);
                DrawUtil.fillRect(gfx, 61, 201, 178, 16, 0);
                DrawUtil.fillRect(gfx, 60, 202, 180, 14, 0);
                // Fill width grows by a tenth per step: step 5 gives 176 * 5 / 10 = 88 pixels,
                // step 10 the full 176.
                DrawUtil.fillRect(gfx, 62, 203, 176 * loadProgress / 10, 12, 0x9A774F);
                // Until step 10 the frame ends here; at 10 the load is complete.
                if (loadProgress < 10) {
                    return;
                }
                leaveState(21);
                // Mode 0 goes to the room card; challenge and brave show their rules first on
                // their first map (21 and 24), and the card after.
                switch (mode) {
                    case 0: {
                        enterState(31);
                        break;
                    }
                    case 1: {
                        if (GameController.mapId == 21) {
                            enterState(47);
                            break;
                        }
                        enterState(31);
                        break;
                    }
                    case 2: {
                        if (GameController.mapId == 24) {
                            enterState(48);
                            break;
                        }
                        enterState(31);
                        break;
                    }
                }
                loadProgress = 9;
                return;
            }
            case 31: {
                // Room card over the world, which keeps animating behind it.
                drawWorld(gfx);
                UiRenderer.drawMap(gfx);
                // Room numbers restart per mode: map 21 in mode 1 shows 1 (21 - 20), and map 24 in
                // mode 2 shows 1 (24 - 23).
                switch (mode) {
                    case 0: {
                        UiRenderer.drawRoomNumber(gfx, GameController.mapId);
                        break;
                    }
                    case 1: {
                        UiRenderer.drawRoomNumber(gfx, GameController.mapId - 20);
                        break;
                    }
                    case 2: {
                        UiRenderer.drawRoomNumber(gfx, GameController.mapId - 23);
                        break;
                    }
                }
                if (UiRenderer.getMapState() == 0) {
                    // The prompt shows on frames 0 to 2 of every 6 while the card is open.
                    switch (blinkTick % 6) {
                        case 0:
                        case 1:
                        case 2: {
                            DrawUtil.drawBorderedText(gfx, "按任意键继续", MainCanvas.maxWidth / 2, MainCanvas.maxHeight - 70, 0xFFFFFF, 0, 17);
                            break;
                        }
                    }
                    ++blinkTick;
                }
                if (UiRenderer.getMapState() != 2) {
                    return;
                }
                // In mode 0, maps below 8 first tour the markers (state 51); every other case goes
                // straight to play, state 32, which has no setup in enterState.
                switch (mode) {
                    case 0: {
                        leaveState(31);
                        if (GameController.mapId < 8) {
                            enterState(51);
                            return;
                        }
                        enterState(32);
                        return;
                    }
                    case 1: {
                        leaveState(31);
                        enterState(32);
                        return;
                    }
                    case 2: {
                        leaveState(31);
                        enterState(32);
                        return;
                    }
                }
                return;
            }
            case 32: {
                drawWorld(gfx);
                // The HUD is hidden while the hero is in action 31.
                if (game.hero.action != 31) {
                    drawHud(gfx);
                }
                // Respawn pause: with the hero in action 31, camera mode 1 and his first child
                // hidden, 21 frames are counted. Then, with no candles left (candles - 1 < 0, so
                // 0), the failure banner appears; otherwise the fog returns and the camera heads
                // for the hero's saved camera position.
                if (game.hero.action == 31 && GameController.cameraMode == 1 && !game.hero.children[0].isVisible()) {
                    respawnTicks += 1;
                    if (respawnTicks > 20) {
                        respawnTicks = 0;
                        if (game.data.candles - 1 < 0) {
                            enterState(37);
                            return;
                        }
                        fogCleared = false;
                        GameController.setCameraTarget(game.hero.savedCamX, game.hero.savedCamY);
                    }
                }
                return;
            }
            case 33: {
                drawWorld(gfx);
                directionPicker.update();
                directionPicker.refreshChildren();
                directionPicker.render(gfx);
                return;
            }
            case 34: {
                // Message overlay: the interrupted screen is redrawn first, then the box;
                // drawMessage decides when to leave.
                switch (messageReturnState) {
                    case 11: {
                        drawTitleScreen(gfx);
                        drawMessage(gfx);
                        return;
                    }
                    case 12: {
                        drawTitleSubmenu(gfx);
                        drawMessage(gfx);
                        break;
                    }
                    case 32:
                    case 33:
                    case 40: {
                        drawWorld(gfx);
                        drawHud(gfx);
                        drawMessage(gfx);
                        return;
                    }
                }
                return;
            }
            case 35: {
                drawWorld(gfx);
                drawPauseMenu(gfx);
                return;
            }
            case 36:
            case 37: {
                // The result banner plays over the world; the follow-up runs on the first frame it
                // is no longer visible.
                drawWorld(gfx);
                game.resultBanner.update();
                game.resultBanner.refreshChildren();
                game.resultBanner.render(gfx);
                if (game.resultBanner.isVisible()) {
                    return;
                }
                // 36 goes to the scoreboard in mode 0 and otherwise straight to the next stage. 37
                // asks in mode 0 whether to load the save, with the level still behind the dialog,
                // and otherwise tears the level down and returns to the title.
                switch (GameController.currentState) {
                    case 36: {
                        leaveState(36);
                        if (mode == 0) {
                            enterState(41);
                            return;
                        }
                        game.advanceStage();
                        return;
                    }
                    case 37: {
                        leaveState(37);
                        if (mode == 0) {
                            enterState(44);
                            return;
                        }
                        leaveState(32);
                        enterState(11);
                        return;
                    }
                }
                return;
            }
            case 38: {
                drawEnding(gfx);
                return;
            }
            case 40: {
                drawWorld(gfx);
                drawItemInfo(gfx);
                return;
            }
            case 41: { // scoreboard
                // Rows at y 65, 85 and 105 show the raw texts with unit suffixes; below them come
                // the rating total, the rating sprite and, at y 200, the saved total.
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawRegion(gfx, scoreLabels, 100, 65, 0, 0, 60, 15);
                    DrawUtil.drawBorderedText(gfx, new StringBuffer(String.valueOf(statValueTexts[0])).append("秒").toString(), 199, 73 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                    DrawUtil.drawRegion(gfx, scoreLabels, 100, 85, 0, 15, 60, 15);
                    DrawUtil.drawBorderedText(gfx, new StringBuffer(String.valueOf(statValueTexts[1])).append("个").toString(), 199, 93 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                    DrawUtil.drawRegion(gfx, scoreLabels, 100, 105, 60, 0, 60, 15);
                    DrawUtil.drawBorderedText(gfx, new StringBuffer(String.valueOf(statValueTexts[2])).append("个").toString(), 199, 113 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                    DrawUtil.drawRegion(gfx, scoreLabels, 127, 125, 120, 15, 33, 15);
                    // These fields hold the 0 to 5 ratings set on entry, so this is the same sum
                    // given to addScore.
                    DrawUtil.drawNumber(gfx, scoreDigits, timeUsed + candlesLost + itemsUsed, 190, 125, 10, 15, 0, false, 0);
                    DrawUtil.drawRegion(gfx, scoreLabels, 127, 145, 120, 0, 33, 15);
                    ratingSprite.update();
                    ratingSprite.refreshChildren();
                    ratingSprite.render(gfx);
                    DrawUtil.drawRegion(gfx, scoreLabels, 100, 200, 60, 15, 60, 15);
                    DrawUtil.drawNumber(gfx, scoreDigits, game.data.totalScore, 190, 200, 10, 15, 0, false, 0);
                    UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                }
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                // Closing the scoreboard moves on to the next stage.
                leaveState(41);
                game.advanceStage();
                return;
            }
            case 42: { // skip tutorial
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawBorderedText(gfx, "是否跳过教程", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 2);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                // Yes: on map 1 candles become 20 once challenge is cleared, else 10, and fixed
                // grid units on maps 1 and 2 get showDelay 1 and action 0; play resumes with the
                // script stopped. Those grid slots must hold units on these maps.
                if (skipTutorialYes) {
                    leaveState(42);
                    switch (GameController.mapId) {
                        case 1: {
                            if (game.data.challengeCleared) {
                                game.data.candles = 20;
                            } else {
                                game.data.candles = 10;
                            }
                            game.units[4][10].showDelay = 1;
                            game.units[4][10].action = 0;
                            game.units[5][10].showDelay = 1;
                            game.units[5][10].action = 0;
                            break;
                        }
                        case 2: {
                            game.units[6][5].showDelay = 1;
                            game.units[6][5].action = 0;
                            game.units[5][6].showDelay = 1;
                            game.units[5][6].action = 0;
                            game.units[6][6].showDelay = 1;
                            game.units[6][6].action = 0;
                            break;
                        }
                    }
                    GameController.setCurrentState(32);
                    scriptPlayer.setActive(false);
                    return;
                }
                // No: on map 1 candles become 10 or 0 by the same flag, and the script moves to
                // its next step.
                leaveState(42);
                switch (GameController.mapId) {
                    case 1: {
                        if (game.data.challengeCleared) {
                            game.data.candles = 10;
                        } else {
                            game.data.candles = 0;
                        }
                        break;
                    }
                }
                GameController.setCurrentState(32);
                scriptPlayer.nextStep();
                return;
            }
            case 43: { // next level
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawBorderedText(gfx, "是否到达下一关", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight, 0xF44038, 0xFFFFFF, 17);
                    DrawUtil.drawBorderedText(gfx, "游戏将自动存档", MainCanvas.maxWidth / 2, 65, 0xF44038, 0xFFFFFF, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                // Yes plays the success banner, which leads on to the scoreboard or the next
                // stage; no returns straight to play.
                if (confirmYes) {
                    enterState(36);
                    return;
                }
                GameController.setCurrentState(32);
                return;
            }
            case 44: { // load save
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawBorderedText(gfx, "是否读取存档", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                // Yes discards the level and runs the loading sequence again; no returns to the
                // title.
                if (confirmYes) {
                    leaveState(32);
                    enterState(21);
                    return;
                }
                leaveState(44);
                leaveState(32);
                enterState(11);
                return;
            }
            case 45: { // save
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawBorderedText(gfx, "是否保存游戏", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                // Yes saves and then runs the loading sequence; no resumes play.
                if (confirmYes) {
                    game.data.save();
                    leaveState(45);
                    enterState(21);
                    return;
                }
                leaveState(45);
                GameController.setCurrentState(32);
                return;
            }
            case 46: { // back to main menu
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    DrawUtil.drawBorderedText(gfx, "是否返回主界面", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                // Yes tears the level down and returns to the title; no resumes play.
                if (confirmYes) {
                    leaveState(46);
                    leaveState(32);
                    enterState(11);
                    return;
                }
                leaveState(46);
                GameController.setCurrentState(32);
                return;
            }
            case 47: {
                drawWorld(gfx);
                drawChallengeHelp(gfx);
                return;
            }
            case 48: {
                drawWorld(gfx);
                drawBraveHelp(gfx);
                return;
            }
            case 49: {
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    // Shows the current sound setting; closing always returns to the pause menu.
                    if (soundPlayer.soundEnabled) {
                        DrawUtil.drawBorderedText(gfx, "声音：开", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                    } else {
                        DrawUtil.drawBorderedText(gfx, "声音：关", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                    }
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 6);
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                leaveState(49);
                enterState(35);
                return;
            }
            case 50: {
                drawWorld(gfx);
                UiRenderer.drawPanel(gfx);
                if (UiRenderer.getPanelState() == 0) {
                    // The page indicator is one-based: page index 1 of 3 shows as <2/3>.
                    helpViewer.paint(gfx);
                    DrawUtil.drawBorderedText(gfx, new StringBuffer("<").append(helpViewer.getPageIndex() + 1).append("/").append(helpViewer.getPageCount()).append(">").toString(), MainCanvas.maxWidth / 2, 215 - MainCanvas.fontHeight / 2, 0xF8F8E0, 0x291201, 17);
                }
                UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                if (UiRenderer.getPanelState() != 2) {
                    return;
                }
                leaveState(50);
                GameController.setCurrentState(32);
                return;
            }
            case 51: {
                drawWorld(gfx);
                // Nothing happens until the camera reaches its target. The first arrival holds 21
                // frames (waitTicks 0 to 20, leaving once it passes 20) and sends the camera to
                // the hero; the second arrival sets camera mode 1 and starts play.
                if (GameController.camX != GameController.targetX || GameController.camY != GameController.targetY) {
                    return;
                }
                if (waitDone) {
                    if (waitTicks > 20) {
                        GameController.centerCameraOn(game.hero);
                        waitDone = false;
                        return;
                    }
                    waitTicks += 1;
                    return;
                }
                GameController.setCameraMode((byte) 1);
                GameController.setCurrentState(32);
                return;
            }
            case 61: {
                drawWorld(gfx);
                textBox.show(gfx);
                return;
            }
            case 62: { // exit
                gfx.setColor(0xFBD470);
                DrawUtil.drawImage(gfx, moreGamesImage, MainCanvas.maxWidth - moreGamesImage.getWidth() >> 1, 0);
                DrawUtil.drawBorderedText(gfx, "更多精彩游戏", MainCanvas.maxWidth / 2, MainCanvas.maxHeight / 2 - MainCanvas.fontHeight, 0xF1F33A, 0x833828, 17);
                DrawUtil.drawBorderedText(gfx, "尽在游戏频道", MainCanvas.maxWidth / 2, MainCanvas.maxHeight / 2, 0xF1F33A, 0x833828, 17);
                DrawUtil.drawBorderedText(gfx, "wap.games.example", MainCanvas.maxWidth / 2, MainCanvas.maxHeight / 2 + MainCanvas.fontHeight, 0xF1F33A, 0x833828, 17);
                DrawUtil.drawBorderedText(gfx, "确定", 30, MainCanvas.maxHeight - 30, 0xF1F33A, 0x833828, 17);
                DrawUtil.drawBorderedText(gfx, "退出", MainCanvas.maxWidth - 30, MainCanvas.maxHeight - 30, 0xF1F33A, 0x833828, 17);
                return;
            }
            case 100: {
                paymentScreen.paint(gfx);
                return;
            }
        }
    }

    /**
     * Draws the title or whichever overlay is open, checked in the order download, ranking, exit
     * question; handleKey uses the same order.
     */
    private void drawTitleScreen(Graphics gfx) {
        if (downloadOpen) { // download
            DrawUtil.drawString(gfx, "确定下载", 2, MainCanvas.maxHeight - 2, 0xFFE62A, 36);
            DrawUtil.drawString(gfx, "返回", MainCanvas.maxWidth - 2, MainCanvas.maxHeight - 2, 0xFFE62A, 40);
            if (downloadPage == 0) {
                DrawUtil.drawImage(gfx, promoImageA, MainCanvas.maxWidth - promoImageA.getWidth() >> 1, 0);
                int i = 0;
                while (i < promoLinesA.length) {
                    DrawUtil.drawString(gfx, promoLinesA[i], MainCanvas.maxWidth >> 1, 120 + i * 20, 0xFFFFFF, 17);
                    ++i;
                }
                DrawUtil.drawString(gfx, "1 / 2", MainCanvas.maxWidth >> 1, (MainCanvas.maxHeight >> 1) + 100, 0xFFFFFF, 17);
                // The 60 is applied before the shift, so the arrows sit 30 pixels either side of
                // centre: on 240 pixels, (240 - 60) >> 1 = 90 and (240 + 60) >> 1 = 150.
                DrawUtil.drawString(gfx, "<<", -60 + MainCanvas.maxWidth >> 1, (MainCanvas.maxHeight >> 1) + 100, 0xFFFFFF, 17);
                DrawUtil.drawString(gfx, ">>", 60 + MainCanvas.maxWidth >> 1, (MainCanvas.maxHeight >> 1) + 100, 0xFFFFFF, 17);
            } else {
                DrawUtil.drawImage(gfx, promoImageB, MainCanvas.maxWidth - promoImageB.getWidth() >> 1, 0);
                int i = 0;
                while (i < promoLinesA.length) {
                    DrawUtil.drawString(gfx, promoLinesB[i], MainCanvas.maxWidth >> 1, 120 + i * 20, 0xFFFFFF, 17);
                    ++i;
                }
                DrawUtil.drawString(gfx, "2 / 2", MainCanvas.maxWidth >> 1, (MainCanvas.maxHeight >> 1) + 100, 0xFFFFFF, 17);
                DrawUtil.drawString(gfx, "<<", -60 + MainCanvas.maxWidth >> 1, (MainCanvas.maxHeight >> 1) + 100, 0xFFFFFF, 17);
                DrawUtil.drawString(gfx, ">>", 60 + MainCanvas.maxWidth >> 1, (MainCanvas.maxHeight >> 1) + 100, 0xFFFFFF, 17);
            }
            return;
        } else if (rankingOpen) { // ranking
            DrawUtil.fillRect(gfx, 0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight, 0x0C3659);
            DrawUtil.drawString(gfx, "排名", 25, 10, 0xBFDFF8, 17);
            DrawUtil.drawString(gfx, "总分数", (MainCanvas.maxWidth >> 1) - 45, 10, 0xBFDFF8, 17);
            DrawUtil.drawString(gfx, "QQ名称", MainCanvas.maxWidth - 90, 10, 0xBFDFF8, 17);
            // game.hasNoData takes priority; otherwise null rankings mean the request is still
            // pending.
            if (game.hasNoData) {
                DrawUtil.drawString(gfx, "暂时没有排名!", MainCanvas.maxWidth >> 1, MainCanvas.maxHeight >> 1, 0xBFDFF8, 17);
            } else if (rankings != null) {
                int i = 0;
                while (i < rankings.length) {
                    // Every row tests the first row's score: when it is positive all rows are
                    // drawn one font height apart from y 37, and otherwise the empty message is
                    // drawn once per row at the same spot.
                    if (rankings.length > 0 && rankings[0].length > 1 && Integer.parseInt(rankings[0][0]) > 0) {
                        DrawUtil.drawString(gfx, new StringBuffer().append(i + 1).toString(), 25, 35 + i * MainCanvas.fontHeight + 2, 0xBFDFF8, 17);
                        DrawUtil.drawString(gfx, rankings[i][0], (MainCanvas.maxWidth >> 1) - 45, 35 + i * MainCanvas.fontHeight + 2, 0xBFDFF8, 17);
                        DrawUtil.drawString(gfx, rankings[i][1], MainCanvas.maxWidth - 90, 35 + i * MainCanvas.fontHeight + 2, 0xBFDFF8, 17);
                    } else {
                        DrawUtil.drawString(gfx, "暂时没有排名!", MainCanvas.maxWidth >> 1, MainCanvas.maxHeight >> 1, 0xBFDFF8, 17);
                    }
                    ++i;
                }
            } else {
                DrawUtil.drawString(gfx, "网络连接中...", MainCanvas.maxWidth >> 1, MainCanvas.maxHeight >> 1, 0xBFDFF8, 17);
            }
            DrawUtil.drawString(gfx, "QQ社区", 2, MainCanvas.maxHeight - 2, 0xFFE62A, 36);
            DrawUtil.drawString(gfx, "取消", MainCanvas.maxWidth - 2, MainCanvas.maxHeight - 2, 0xFFE62A, 40);
            return;
        } else if (!exitConfirm) {
            DrawUtil.drawImage(gfx, titleBg, MainCanvas.maxWidth - titleBg.getWidth() >> 1, MainCanvas.maxHeight - titleBg.getHeight() >> 1);
            DrawUtil.drawImage(gfx, titleText, 3 + (MainCanvas.maxWidth - titleBg.getWidth()) >> 1, 10 + (MainCanvas.maxHeight - titleBg.getHeight()) >> 1);
            // Caption row menuIndex is cut from the strip: entry 3 reads from source y 48, 69 by
            // 16 pixels.
            DrawUtil.drawRegion(gfx, captionText, MainCanvas.maxWidth / 2 - 34, 195, 0, 16 * menuIndex, 69, 16);
            titleMenu.refreshChildren();
            titleMenu.update();
            titleMenu.render(gfx);
        } else {
            // The exit question is drawn on plain black, with confirm and back labels 30 pixels in
            // from the bottom corners.
            gfx.setColor(0);
            gfx.fillRect(0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight);
            DrawUtil.drawBorderedText(gfx, "确定", 30, MainCanvas.maxHeight - 30, 0xF1F33A, 0x833828, 17);
            DrawUtil.drawBorderedText(gfx, "返回", MainCanvas.maxWidth - 30, MainCanvas.maxHeight - 30, 0xF1F33A, 0x833828, 17);
            DrawUtil.drawBorderedText(gfx, "是否确定访问网络", MainCanvas.maxWidth / 2, MainCanvas.maxHeight / 2 - MainCanvas.fontHeight, 0xF1F33A, 0x833828, 17);
            DrawUtil.drawBorderedText(gfx, "并退出游戏？", MainCanvas.maxWidth / 2, MainCanvas.maxHeight / 2, 0xF1F33A, 0x833828, 17);
        }
    }

    /**
     * Draws the state-12 dialog over the title artwork and, once the panel has closed, starts what
     * was chosen. Panel contents are drawn only while the panel state is 0.
     */
    private void drawTitleSubmenu(Graphics gfx) {
        DrawUtil.drawImage(gfx, titleBg, MainCanvas.maxWidth - titleBg.getWidth() >> 1, MainCanvas.maxHeight - titleBg.getHeight() >> 1);
        DrawUtil.drawImage(gfx, titleText, MainCanvas.maxWidth / 2 - 72, 45);
        UiRenderer.drawPanel(gfx);
        if (UiRenderer.getPanelState() == 0) {
            switch (menuIndex) {
                case 0: {
                    // Screen row j draws strip entry order[j], tests modeUnlocked[order[j]] and
                    // places the lock by order[j]; handleKey and the launch switch below use the
                    // row index modeChoice itself. Rows are 30 pixels apart from y 57, and the
                    // selected row uses the 18-pixel highlight strip.
                    int[] order = new int[]{2, 0, 1};
                    for (int j = 0; j < 3; j++) {
                        if (modeChoice == j) {
                            if (game.data.modeUnlocked[order[j]]) {
                                DrawUtil.drawRegion(gfx, optionHighlight, 127, 57 + j * 30, 0, 0 + 18 * order[j], 87, 18);
                            } else {
                                DrawUtil.drawRegion(gfx, optionHighlight, 127, 57 + j * 30, 0, 0 + 18 * order[j], 87, 18);
                                DrawUtil.drawImage(gfx, lockIcon, 103, 58 + order[j] * 30);
                            }
                        } else {
                            if (game.data.modeUnlocked[order[j]]) {
                                DrawUtil.drawRegion(gfx, optionText, 128, 58 + j * 30, 0, 0 + 16 * order[j], 87, 16);
                            } else {
                                DrawUtil.drawRegion(gfx, optionText, 128, 58 + j * 30, 0, 0 + 16 * order[j], 85, 16);
                                DrawUtil.drawImage(gfx, lockIcon, 103, 58 + order[j] * 30);
                            }
                        }
                    }
                    // Smile icons at y 88 and 118 line up with rows 1 and 2, marking cleared
                    // challenge and brave modes.
                    if (game.data.challengeCleared) {
                        DrawUtil.drawImage(gfx, faceIcon, 103, 88);
                    }
                    if (game.data.braveCleared) {
                        DrawUtil.drawImage(gfx, faceIcon, 103, 118);
                    }
                    UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                    UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                    break;
                }
                case 5: {
                    if (UiRenderer.getPanelState() == 0) {
                        if (soundPlayer.soundEnabled) {
                            DrawUtil.drawBorderedText(gfx, "声音：开", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                        } else {
                            DrawUtil.drawBorderedText(gfx, "声音：关", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                        }
                    }
                    UiRenderer.drawButtons(gfx, (byte) 0, (byte) 6);
                    UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                    break;
                }
                case 6: { // help
                    helpViewer.paint(gfx);
                    DrawUtil.drawBorderedText(gfx, new StringBuffer("<").append(helpViewer.getPageIndex() + 1).append("/").append(helpViewer.getPageCount()).append(">").toString(), MainCanvas.maxWidth / 2, 215 - MainCanvas.fontHeight / 2, 0xF8F8E0, 0x291201, 17);
                    UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                    break;
                }
                case 7: { // about game
                    aboutViewer.paint(gfx);
                    // The about text shows a page counter only with more than one page; help
                    // always shows it.
                    if (aboutViewer.getPageCount() > 1) {
                        DrawUtil.drawBorderedText(gfx, new StringBuffer("<").append(aboutViewer.getPageIndex() + 1).append("/").append(aboutViewer.getPageCount()).append(">").toString(), MainCanvas.maxWidth / 2, 215 - MainCanvas.fontHeight / 2, 0xF8F8E0, 0x291201, 17);
                    }
                    UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                    break;
                }
                case 8: {
                    UiRenderer.drawPanel(gfx);
                    if (UiRenderer.getPanelState() == 0) {
                        DrawUtil.drawBorderedText(gfx, "是否退出游戏", MainCanvas.maxWidth / 2, 65 - MainCanvas.fontHeight / 2, 0xF44038, 0xFFFFFF, 17);
                    }
                    UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
                    UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
                    break;
                }
            }
        }
        // Runs once the panel reaches 2. Dialogs other than the mode list close only through -7,
        // which sets exitPending, so they always return to the title; the mode list launches by
        // modeChoice.
        if (UiRenderer.getPanelState() == 2) {
            if (exitPending) {
                // setCurrentState rather than enterState, since the title's resources are still
                // loaded.
                GameController.setCurrentState(11);
                return;
            }
            switch (modeChoice) {
                case 0: {
                    // Without a save the story starts fresh: title and dialog are released, data
                    // is reset with the bonus item counts and saved, and the intro plays; with a
                    // save the restart question asks first.
                    if (!game.data.hasSave) {
                        leaveState(11);
                        leaveState(12);
                        game.data.reset();
                        if (game.data.braveHalfCleared) {
                            for (int j = 0; j < 6; j++) {
                                game.data.itemCounts[j] = 3;
                            }
                        }
                        if (game.data.braveCleared) {
                            for (int j = 0; j < 6; j++) {
                                game.data.itemCounts[j] = 10;
                            }
                        }
                        game.data.save();
                        enterState(2);
                    } else {
                        leaveState(12);
                        enterState(13);
                    }
                    break;
                }
                case 1: {
                    leaveState(11);
                    leaveState(12);
                    // Challenge and brave start from their first map, 21 and 24; mode was already
                    // set by the confirm key.
                    game.data.challengeLevel = 21;
                    enterState(21);
                    break;
                }
                case 2: {
                    leaveState(11);
                    leaveState(12);
                    game.data.braveLevel = 24;
                    enterState(21);
                    break;
                }
            }
        }
    }

    /**
     * Draws the level in layers, advances every sprite by one update, then moves the camera and
     * steps the script. It needs the grids, bullets, hero and markers, so it must not run outside
     * a loaded level; every overlay state that calls it keeps the world animating underneath.
     */
    private void drawWorld(Graphics gfx) {
        GameController.map.paint(gfx);
        // Grids are indexed [column][row]; units are drawn first, then overlays, then items, so
        // later layers cover earlier ones.
        for (int x = 0; x < GameController.map.getColumns(); ++x) {
            for (int i = 0; i < GameController.map.getRows(); ++i) {
                if (game.units[x][i] != null) {
                    game.units[x][i].update();
                    game.units[x][i].refreshChildren();
                    game.units[x][i].render(gfx);
                }
            }
        }
        for (int x = 0; x < GameController.map.getColumns(); ++x) {
            for (int i = 0; i < GameController.map.getRows(); ++i) {
                if (game.overlays[x][i] != null) {
                    game.overlays[x][i].update();
                    game.overlays[x][i].refreshChildren();
                    game.overlays[x][i].render(gfx);
                }
            }
        }
        for (int x = 0; x < GameController.map.getColumns(); ++x) {
            for (int i = 0; i < GameController.map.getRows(); ++i) {
                if (game.items[x][i] != null) {
                    game.items[x][i].update();
                    game.items[x][i].refreshChildren();
                    game.items[x][i].render(gfx);
                }
            }
        }
        game.markers.update();
        game.markers.refreshChildren();
        game.markers.render(gfx);
        // The trap count is drawn when the mode list was left on row 0 or the carousel on entry 1.
        if (modeChoice == 0 || menuIndex == 1) {
            DrawUtil.drawBorderedText(gfx, String.valueOf(trapCount), GameController.relativeX(trapCountX), GameController.relativeY(trapCountY) - MainCanvas.fontHeight / 2, 0xFFFFFF, 0, 17);
        }
        // With the hero and his first child both hidden, the cover is centred on the screen;
        // otherwise it follows the hero's screen position.
        if (!fogCleared) {
            if (!game.hero.isVisible() && !game.hero.children[0].isVisible()) {
                UiRenderer.drawCover(gfx, MainCanvas.maxWidth / 2, MainCanvas.maxHeight / 2, false);
            } else {
                UiRenderer.drawCover(gfx, GameController.relativeX(game.hero.pixelX), GameController.relativeY(game.hero.pixelY), true);
            }
        }
        for (int i = 0; i < 8; ++i) {
            game.bullets[i].update();
            game.bullets[i].refreshChildren();
            game.bullets[i].render(gfx);
        }
        // The hero is updated before the pickup passes, so their depth test uses his new position,
        // and he is drawn between the two passes.
        game.hero.update();
        game.hero.refreshChildren();
        // x is 16 pixels right of the hero's pixelX; a pickup counts as just below him when its
        // pixelX is within 16 of x and its pixelY is at least 16 below his. Example: hero at (100,
        // 200) and a kind-22 pickup at (110, 216) give a distance of 6 and 216 >= 216, so it is
        // drawn in the second pass.
        int x = game.hero.pixelX + 16;
        // pickups of kind 22 right below the hero are drawn after him, the others before
        for (int k = 0; k < GameController.map.getColumns(); ++k) {
            for (int j = 0; j < GameController.map.getRows(); ++j) {
                if (game.pickups[k][j] != null) {
                    switch (game.pickups[k][j].kind) {
                        case 22: {
                            int off = game.pickups[k][j].pixelX;
                            if (x > off) {
                                off = x - off;
                            } else {
                                off = off - x;
                            }
                            if (game.pickups[k][j].pixelY >= game.hero.pixelY + 16 && off <= 16) {
                                break;
                            }
                            game.pickups[k][j].update();
                            game.pickups[k][j].refreshChildren();
                            game.pickups[k][j].render(gfx);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        game.hero.render(gfx);
        game.cursorSprite.update();
        game.cursorSprite.refreshChildren();
        game.cursorSprite.render(gfx);
        game.popup.update();
        game.popup.refreshChildren();
        game.popup.render(gfx);
        // Second pass: kind-22 pickups just below the hero break out of the switch and are drawn,
        // other kind-22 pickups continue because the first pass drew them, and all remaining kinds
        // reach the draw. Each pickup is updated and drawn once per frame.
        for (int k = 0; k < GameController.map.getColumns(); ++k) {
            for (int j = 0; j < GameController.map.getRows(); ++j) {
                if (game.pickups[k][j] != null) {
                    switch (game.pickups[k][j].kind) {
                        case 22: {
                            int off = game.pickups[k][j].pixelX;
                            if (x > off) {
                                off = x - off;
                            } else {
                                off = off - x;
                            }
                            if (game.pickups[k][j].pixelY >= game.hero.pixelY + 16 && off <= 16) {
                                break;
                            }
                            continue;
                        }
                        default: {
                            break;
                        }
                    }
                    game.pickups[k][j].update();
                    game.pickups[k][j].refreshChildren();
                    game.pickups[k][j].render(gfx);
                }
            }
        }
        // The camera is updated after drawing, so its change shows on the next frame.
        game.updateCamera();
        // The script advances only in plain play; any overlay state, such as a message or the item
        // menu, holds it still.
        if (scriptPlayer.isActive() && GameController.currentState == 32) {
            scriptPlayer.step();
        }
    }

    /**
     * Draws the candle count and, when no script runs, the soft-key buttons; mode 0 adds the time
     * bar, the countdown and the current item slot. The countdown runs only in state 32, so
     * overlays that redraw the HUD stop the clock.
     */
    private void drawHud(Graphics gfx) {
        UiRenderer.drawCandle(gfx, game.data.candles);
        if (!scriptPlayer.isActive()) {
            UiRenderer.drawButtons(gfx, (byte) 0, (byte) 3);
            if (mode == 0) {
                UiRenderer.drawButtons(gfx, (byte) 1, (byte) 5);
                UiRenderer.drawTimeBar(gfx, timeLeft, 15);
                if (GameController.currentState == 32 && game.hero.isVisible()) {
                    // Each frame moves one unit from timeLeft to timeUsed. At 0 message kind 5
                    // appears, and when it times out drawMessage puts the hero in action 31 and
                    // hides him, which starts the respawn count in render.
                    if (timeLeft - 1 >= 0) {
                        timeLeft--;
                        ++timeUsed;
                    } else {
                        respawnTicks = 0;
                        showMessage(5, "时间消耗完毕");
                    }
                }
                if (game.data.currentItem >= 0) {
                    UiRenderer.drawSkillSlotWithCount(gfx, game.data.currentItem, game.data.itemCounts);
                }
            }
        }
        // The indicator is drawn in modes 0 and 1 while the hero is visible and in action 0.
        if (mode != 2 && game.hero.isVisible() && game.hero.action == 0) {
            game.indicator.update();
            game.indicator.refreshChildren();
            game.indicator.render(gfx);
        }
    }

    /**
     * Opens the message overlay from anywhere, as it is static. Kinds 11, 13 and 16 ignore the
     * given text and show a fixed prompt. The return state is captured only when not already in
     * 34, so a message raised over another still returns to the screen interrupted first.
     */
    public static void showMessage(int kind, String text) {
        messageText = null;
        switch (kind) {
            case 11:
            case 13:
            case 16: {
                messageText = "点击右软键";
                break;
            }
            default: {
                messageText = text;
                break;
            }
        }

        messageTicks = 0;
        messageKind = kind;
        if (GameController.currentState != 34) {
            messageReturnState = GameController.currentState;
        }
        GameController.setCurrentState(34);
    }

    /**
     * Draws the box and, for timed kinds, counts frames. Starting from 0 the count passes 10 after
     * 11 frames, so the action runs on the 12th frame drawn; kinds 11, 13 and 16 never count.
     */
    private void drawMessage(Graphics gfx) {
        // The box is 10 pixels wider and taller than the text, sits 40 pixels above centre and has
        // a one-pixel black border.
        int boxWidth = MainCanvas.font.stringWidth(messageText) + 10;
        int boxHeight = MainCanvas.fontHeight + 10;
        DrawUtil.fillRect(gfx, MainCanvas.maxWidth / 2 - boxWidth / 2, MainCanvas.maxHeight / 2 - boxHeight / 2 - 40, boxWidth, boxHeight, 0);
        DrawUtil.fillRect(gfx, MainCanvas.maxWidth / 2 - boxWidth / 2 + 1, MainCanvas.maxHeight / 2 - boxHeight / 2 + 1 - 40, boxWidth - 2, boxHeight - 2, 0xCCAA80);
        DrawUtil.drawString(gfx, messageText, MainCanvas.maxWidth / 2, MainCanvas.maxHeight / 2 - MainCanvas.fontHeight / 2 - 40, 0, 17);
        if (messageTicks > 10) {
            // Kind 0 returns to the interrupted screen (play for 32 and 33), 5 kills the hero, 6
            // tears down the level and plays the ending, 12, 14 and 17 open the item menu, 15 and
            // 18 reopen the picker; any other kind stays until replaced.
            switch (messageKind) {
                case 0: {
                    switch (messageReturnState) {
                        case 11: {
                            GameController.setCurrentState(messageReturnState);
                            return;
                        }
                        case 12: {
                            GameController.setCurrentState(messageReturnState);
                            break;
                        }
                        case 32:
                        case 33: {
                            GameController.setCurrentState(32);
                            return;
                        }
                    }
                    return;
                }
                case 5: {
                    game.hero.setAction((byte) 31);
                    game.hero.setVisible(false);
                    GameController.setCurrentState(32);
                    return;
                }
                case 6: {
                    leaveState(32);
                    enterState(38);
                    return;
                }
                case 12:
                case 14:
                case 17: {
                    GameController.setCurrentState(40);
                    return;
                }
                case 15:
                case 18: {
                    GameController.setCurrentState(33);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        // these messages stay until the right soft key is pressed
        switch (messageKind) {
            case 11:
            case 13:
            case 16: {
                return;
            }
            default: {
                ++messageTicks;
                return;
            }
        }
    }

    /**
     * Draws the five-row pause menu and, once the panel has closed, opens the chosen row's state.
     */
    private void drawPauseMenu(Graphics gfx) {
        UiRenderer.drawPanel(gfx);
        UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
        UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
        // source x and width of each entry in the strips
        int[][] normalSrc = new int[][]{
            {0, 69},
            {69, 69},
            {138, 69},
            {207, 86},
            {293, 70}};
        // The selected strip is 18 pixels high with slightly wider entries, so selected rows sit
        // one pixel up and left. Row 3 selected: 88 pixels wide, x = W/2 - 44, y = 52 + 60 = 112.
        int[][] selSrc = new int[][]{
            {0, 71},
            {71, 71},
            {142, 71},
            {213, 88},
            {301, 72}};
        if (UiRenderer.getPanelState() == 0) {
            for (int u = 0; u < 5; ++u) {
                if (selectedRow == u) {
                    DrawUtil.drawRegion(gfx, pauseMenuSelected, MainCanvas.maxWidth / 2 - selSrc[u][1] / 2, 52 + u * 20, selSrc[u][0], 0, selSrc[u][1], 18);
                } else {
                    DrawUtil.drawRegion(gfx, pauseMenuText, MainCanvas.maxWidth / 2 - normalSrc[u][1] / 2 + 1, 53 + u * 20, normalSrc[u][0], 0, normalSrc[u][1], 16);
                }
            }
        }
        // Closing by -7 resets selectedRow to 0, so it resumes play; confirming row 4 uploads the
        // score without closing the panel, which is why there is no case 4.
        if (UiRenderer.getPanelState() == 2) {
            switch (selectedRow) {
                case 0: {
                    leaveState(35);
                    GameController.setCurrentState(32);
                    return;
                }
                case 1: {
                    leaveState(35);
                    enterState(49);
                    return;
                }
                case 2: {
                    leaveState(35);
                    enterState(50);
                    return;
                }
                case 3: {
                    leaveState(35);
                    enterState(46);
                    return;
                }
            }
        }
    }

    /**
     * Plays the ending with the intro's typewriter: image at y 15, lines from y 190 wrapped to 220
     * pixels, one character per frame and a 10-frame pause between paragraphs.
     */
    private void drawEnding(Graphics gfx) {
        DrawUtil.drawImage(gfx, endingImage, MainCanvas.maxWidth - endingImage.getWidth() >> 1, 15);
        if (endingWrapped != null) {
            int idx = 0;
            while (idx < endingWrapped.length) {
                DrawUtil.drawShadowText(gfx, endingWrapped[idx], 50, idx * 30 + 190, 1, 1, 0xF7F7BE, 0x402818, 20);
                ++idx;
            }
        }
        if (endingCharIndex < endingCharCount) {
            endingTyped.append(endingParagraphs[endingPart].charAt(endingCharIndex));
            endingWrapped = ImageLoader.wrapText(String.valueOf(endingTyped), MainCanvas.font, 220);
            endingCharIndex += 1;
            return;
        }
        if (endingPauseTicks < 10) {
            endingPauseTicks += 1;
            return;
        }
        if (endingPart + 1 <= 2) {
            endingPart += 1;
            endingWrapped = null;
            endingCharCount = endingParagraphs[endingPart].length();
            endingCharIndex = 0;
            endingTyped = null;
            endingTyped = new StringBuffer();
            endingPauseTicks = 0;
            return;
        }
        // After the third paragraph the title returns. The first time through, challenge and brave
        // unlock and are saved before reset, and message kind 0 is raised from state 11, so it
        // returns to the title after its timeout.
        endingWrapped = null;
        endingTyped = null;
        leaveState(38);
        enterState(11);
        if (!game.data.modeUnlocked[1]) {
            game.data.modeUnlocked[1] = true;
            game.data.modeUnlocked[2] = true;
            game.data.save();
            game.data.reset();
            showMessage(0, "挑战模式开启");
        }
    }

    /**
     * Draws the item menu over the world: item slots, the script's highlight, the buttons and the
     * selected item's description.
     */
    private void drawItemInfo(Graphics gfx) {
        UiRenderer.drawSkillSlot(gfx, selectedItem, game.data.itemCounts);
        if (scriptPlayer.isActive()) {
            // blinks the slot the tutorial asks for
            switch (messageKind) {
                // Kinds 11 and 12 want item 1, 13 and 14 item 3, and 15 to 18 item 4. With the
                // wanted item selected nothing blinks; otherwise one of two rectangles shows 2
                // frames out of 4, chosen by whether the selection lies below the wanted index.
                case 11:
                case 12: {
                    if (selectedItem == 1) break;
                    switch (cursorTick % 4) {
                        case 0:
                        case 1: {
                            if (selectedItem == 0) {
                                DrawUtil.fillRect(gfx, 291, 118, 27, 19, 0xFFFFFF);
                                break;
                            }
                            DrawUtil.fillRect(gfx, 291, 131, 27, 19, 0xFFFFFF);
                        }
                    }
                    break;
                }
                case 13:
                case 14: {
                    if (selectedItem == 3) break;
                    switch (cursorTick % 4) {
                        case 0:
                        case 1: {
                            if (selectedItem < 3) {
                                DrawUtil.fillRect(gfx, 291, 72, 27, 19, 0xFFFFFF);
                                break;
                            }
                            DrawUtil.fillRect(gfx, 291, 85, 27, 19, 0xFFFFFF);
                        }
                    }
                    break;
                }
                case 15:
                case 16:
                case 17:
                case 18: {
                    if (selectedItem == 4) break;
                    switch (cursorTick % 4) {
                        case 0:
                        case 1: {
                            if (selectedItem < 4) {
                                DrawUtil.fillRect(gfx, 291, 49, 26, 18, 0xFFFFFF);
                                break;
                            }
                            DrawUtil.fillRect(gfx, 291, 62, 26, 18, 0xFFFFFF);
                        }
                    }
                }
            }
            ++cursorTick;
        }
        UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
        UiRenderer.drawButtons(gfx, (byte) 1, (byte) 1);
        // Black band 40 pixels high at y 158; the description is wrapped to 300 pixels and centred
        // on y 178, so two lines at a 16-pixel font start at 162 and 178.
        DrawUtil.fillRect(gfx, 40, 158, MainCanvas.maxWidth - 80, 40, 0);
        String[] lines = ImageLoader.wrapText(itemDescriptions[selectedItem], MainCanvas.font, 300);
        for (int idx = 0; idx < lines.length; ++idx) {
            DrawUtil.drawString(gfx, lines[idx], MainCanvas.maxWidth / 2, 178 - lines.length * MainCanvas.fontHeight / 2 + idx * MainCanvas.fontHeight, 0xFFFFFF, 17);
        }
    }

    /**
     * Shows the challenge rules as two pages split at half the line count, and opens the room card
     * once the panel has closed.
     */
    private void drawChallengeHelp(Graphics gfx) {
        UiRenderer.drawPanel(gfx);
        if (UiRenderer.getPanelState() == 0) {
            UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
            if (challengeHelpPage == 0) {
                for (int i = 0; i < challengeHelpLines.length / 2; ++i) {
                    DrawUtil.drawString(gfx, challengeHelpLines[i], MainCanvas.maxWidth / 2 - 110 + 10, 66 + MainCanvas.fontHeight * i, 0xFFFFFF, 0);
                }
            } else if (challengeHelpPage == 1) {
                for (int i = challengeHelpLines.length / 2; i < challengeHelpLines.length; ++i) {
                    DrawUtil.drawString(gfx, challengeHelpLines[i], MainCanvas.maxWidth / 2 - 110 + 10, 66 + MainCanvas.fontHeight * (i - challengeHelpLines.length / 2), 0xFFFFFF, 0);
                }
            }
            DrawUtil.drawRegion(gfx, challengeHelpTitle, 125, 45, 0, 0, 70, 18);
        }
        if (UiRenderer.getPanelState() == 2) {
            leaveState(47);
            enterState(31);
        }
    }

    /**
     * Same two-page layout for the brave rules; leaveState(47) runs the shared 47/48 branch,
     * releasing this screen's title image and panel.
     */
    private void drawBraveHelp(Graphics gfx) {
        UiRenderer.drawPanel(gfx);
        if (UiRenderer.getPanelState() == 0) {
            UiRenderer.drawButtons(gfx, (byte) 0, (byte) 0);
            if (braveHelpPage == 0) {
                for (int i = 0; i < braveHelpLines.length / 2; ++i) {
                    DrawUtil.drawString(gfx, braveHelpLines[i], MainCanvas.maxWidth / 2 - 110 + 10, 66 + MainCanvas.fontHeight * i, 0xFFFFFF, 0);
                }
            } else if (braveHelpPage == 1) {
                for (int i = braveHelpLines.length / 2; i < braveHelpLines.length; ++i) {
                    DrawUtil.drawString(gfx, braveHelpLines[i], MainCanvas.maxWidth / 2 - 110 + 10, 66 + MainCanvas.fontHeight * (i - braveHelpLines.length / 2), 0xFFFFFF, 0);
                }
            }
            DrawUtil.drawRegion(gfx, braveHelpTitle, 125, 45, 0, 0, 70, 18);
        }
        if (UiRenderer.getPanelState() == 2) {
            leaveState(47);
            enterState(31);
        }
    }

    /**
     * Turns a key code into flags, selections and panel requests for the current state; with
     * paused set, the key only resumes. Most actions accept two codes, such as -4 or 104 for
     * right; in the dialogs -7 answers no or back and -6 yes.
     */
    public final void handleKey(int code) {
        if (paused) {
            paused = false;
            soundPlayer.stopMusic(soundPlayer.currentMusic);
            soundPlayer.playEffect(soundPlayer.currentMusic);
            return;
        }

        switch (GameController.currentState) {
            case 0: {
                // Only phase 2 takes keys: -7 turns sound off, -6 on, and both go straight to the
                // title.
                switch (splashPhase) {
                    case 2: {
                        switch (code) {
                            case -7: {
                                soundPlayer.soundEnabled = false;
                                splashPhase = 1;
                                leaveState(0);
                                enterState(11);
                                return;
                            }
                            case -6: {
                                soundPlayer.soundEnabled = true;
                                splashPhase = 1;
                                leaveState(0);
                                enterState(11);
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 1: {
                // Keys count only while the panel is open at state 0; setting 3 lets render move
                // on when it reaches 2.
                if (UiRenderer.getPanelState() == 0) {
                    switch (code) {
                        case -7: {
                            soundPlayer.soundEnabled = false;
                            UiRenderer.setPanelState((byte) 3);
                            break;
                        }
                        case -6: {
                            soundPlayer.soundEnabled = true;
                            UiRenderer.setPanelState((byte) 3);
                            break;
                        }
                    }
                }
                return;
            }
            case 2: {
                switch (code) {
                    case -7: { // skip
                        // Skipping is allowed only once hasSave is set; the level then loads.
                        if (game.data.hasSave) {
                            leaveState(2);
                            enterState(21);
                        }
                        return;
                    }
                }
                return;
            }
            case 11: {
                if (downloadOpen) { // download games
                    switch (code) {
                        case -7: {
                            downloadOpen = false;
                            return;
                        }
                        case -6: {
                            // The URL is the application property named "Tj" + (page + 1) + "Url",
                            // so page 0 reads Tj1Url.
                            GameController.openUrl(_Project.instance.getAppProperty(new StringBuffer("Tj").append(downloadPage + 1).append("Url").toString()));
                            return;
                        }
                        case 104:
                        case -4: { // right
                            // Two pages that wrap in both directions.
                            if (downloadPage + 1 <= 1) {
                                ++downloadPage;
                                return;
                            }
                            downloadPage = 0;
                            return;
                        }
                        case 102:
                        case -3: { // left
                            if (downloadPage - 1 >= 0) {
                                downloadPage--;
                                return;
                            }
                            downloadPage = 1;
                            return;
                        }
                    }
                    return;
                } else if (rankingOpen) {
                    switch (code) {
                        case -7: {
                            rankingOpen = false;
                            return;
                        }
                        case -6: {
                            MainCanvas.platform.openCommunityPage(1, 10);
                            return;
                        }
                    }
                } else {
                    if (!exitConfirm) {
                        switch (code) {
                            case -6:
                            case -5:
                            case 103: {
                                // Entries 0 and 5 to 8 open a dialog in state 12 over the title,
                                // which stays loaded; 1 starts mode 0, loading directly when a
                                // save exists and playing the intro otherwise; 2, 3, 4 and 9 act
                                // without leaving the title.
                                switch (menuIndex) {
                                    case 0:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8: {
                                        enterState(12);
                                        return;
                                    }
                                    case 1: {
                                        leaveState(11);
                                        mode = 0;
                                        if (game.data.hasSave) {
                                            enterState(21);
                                            return;
                                        }
                                        enterState(2);
                                        return;
                                    }
                                    case 2: {
                                        MainCanvas.platform.openCommunityPage(1, 10);
                                        return;
                                    }
                                    case 3: {
                                        exitConfirm = true;
                                        return;
                                    }
                                    case 4: { // ranking
                                        rankingOpen = true;
                                        GameController.openRanking();
                                        return;
                                    }
                                    case 9: { // download games
                                        downloadOpen = true;
                                        return;
                                    }
                                }
                                return;
                            }
                            case 104:
                            case -4: { // right
                                // The carousel wraps across entries 0 to 9.
                                if (menuIndex + 1 <= 9) {
                                    ++menuIndex;
                                    return;
                                }
                                menuIndex = 0;
                                return;
                            }
                            case 102:
                            case -3: { // left
                                if (menuIndex - 1 >= 0) {
                                    menuIndex--;
                                    return;
                                }
                                menuIndex = 9;
                                return;
                            }
                        }
                        return;
                    }
                    switch (code) {
                        case -7: {
                            exitConfirm = false;
                            return;
                        }
                        // Confirming the exit question opens siteUrl and then quits.
                        case -6: {
                            GameController.openUrl(siteUrl);
                            _Project.instance.quit();
                            return;
                        }
                    }
                }
                return;
            }
            case 12: {
                // Dialog keys count only while the panel is fully open.
                if (UiRenderer.getPanelState() == 0) {
                    switch (menuIndex) {
                        case 0: {
                            switch (code) {
                                // Back closes the list and marks the close as a return to the
                                // title.
                                case -7: {
                                    exitPending = true;
                                    UiRenderer.setPanelState((byte) 3);
                                    return;
                                }
                                case -6:
                                case -5: {
                                    // A locked mode raises message kind 0, which returns to this
                                    // dialog after its timeout; an unlocked one closes the panel
                                    // with mode set, and drawTitleSubmenu launches it.
                                    if (game.data.modeUnlocked[modeChoice]) {
                                        exitPending = false;
                                        UiRenderer.setPanelState((byte) 3);
                                        mode = modeChoice;
                                        return;
                                    }
                                    showMessage(0, "该模式尚未开启");
                                    return;
                                }
                                case -2:
                                case 98: { // down
                                    // The row choice wraps across 0 to 2.
                                    if (modeChoice + 1 <= 2) {
                                        ++modeChoice;
                                        return;
                                    }
                                    modeChoice = 0;
                                    return;
                                }
                                case -1:
                                case 116: { // up
                                    if (modeChoice - 1 >= 0) {
                                        modeChoice--;
                                        return;
                                    }
                                    modeChoice = 2;
                                    return;
                                }
                            }
                            return;
                        }
                        case 5: {
                            switch (code) {
                                case -7: {
                                    exitPending = true;
                                    UiRenderer.setPanelState((byte) 3);
                                    break;
                                }
                                case -6: {
                                    // Toggling sound starts or stops the title music at once.
                                    soundPlayer.soundEnabled = !soundPlayer.soundEnabled;
                                    if (soundPlayer.soundEnabled) {
                                        soundPlayer.playMusic((byte) 1);
                                    } else {
                                        soundPlayer.stopMusic(1);
                                    }
                                    break;
                                }
                            }
                            return;
                        }
                        case 6: {
                            switch (code) {
                                case -7: {
                                    exitPending = true;
                                    UiRenderer.setPanelState((byte) 3);
                                    break;
                                }
                                case 104:
                                case -4: { // right
                                    helpViewer.forward();
                                    return;
                                }
                                case 102:
                                case -3: { // left
                                    helpViewer.back();
                                    return;
                                }
                            }
                            return;
                        }
                        case 7: {
                            switch (code) {
                                case -7: {
                                    exitPending = true;
                                    UiRenderer.setPanelState((byte) 3);
                                    break;
                                }
                                case 104:
                                case -4: { // right
                                    aboutViewer.forward();
                                    return;
                                }
                                case 102:
                                case -3: { // left
                                    aboutViewer.back();
                                    return;
                                }
                            }
                            return;
                        }
                        case 8: {
                            switch (code) {
                                case -7: {
                                    exitPending = true;
                                    UiRenderer.setPanelState((byte) 3);
                                    break;
                                }
                                case -6: {
                                    // Quit is called at once, without closing the panel.
                                    _Project.instance.quit();
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 13: {
                // The restart answer is stored and the panel closed; render acts on it.
                switch (code) {
                    case -7: {
                        confirmYes = false;
                        UiRenderer.setPanelState((byte) 3);
                        break;
                    }
                    case -6: {
                        confirmYes = true;
                        UiRenderer.setPanelState((byte) 3);
                        break;
                    }
                }
                return;
            }
            case 31: {
                // Any key closes the room card while it is open.
                if (UiRenderer.getMapState() == 0) {
                    UiRenderer.setMapState((byte) 3);
                }
                return;
            }
            case 32: {
                // Movement and item keys are ignored while the hero is moving or the script runs;
                // the pause key -6 below works regardless.
                if (!game.hero.moving && !scriptPlayer.isActive()) {
                    switch (code) {
                        case -7: {
                            if (mode == 0) {
                                enterState(40);
                            }
                            break;
                        }
                        case -5:
                        case 103: {
                            // Uses the current item in mode 0 if any remain: items 3, 4 and 5 need
                            // a direction and open the picker, the others act at once.
                            if (mode == 0 && game.data.currentItem >= 0) {
                                selectedItem = game.data.currentItem;
                                if (game.data.itemCounts[game.data.currentItem] > 0) {
                                    switch (game.data.currentItem) {
                                        case 3:
                                        case 4:
                                        case 5: {
                                            enterState(33);
                                            break;
                                        }
                                        default: {
                                            game.performAction();
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case -4:
                        case 104: {
                            // Facing codes are 1 right, 0 left, 3 down, 2 up; act is called after
                            // each turn.
                            game.hero.setFacing((byte) 1);
                            game.hero.act();
                            break;
                        }
                        case -3:
                        case 102: {
                            game.hero.setFacing((byte) 0);
                            game.hero.act();
                            break;
                        }
                        case -2:
                        case 98: {
                            game.hero.setFacing((byte) 3);
                            game.hero.act();
                            break;
                        }
                        case -1:
                        case 116: {
                            game.hero.setFacing((byte) 2);
                            game.hero.act();
                            break;
                        }
                    }
                }
                switch (code) {
                    case -6: {
                        enterState(35);
                        break;
                    }
                }
                return;
            }
            case 33: {
                switch (code) {
                    case -7: {
                        // Outside the script, back returns to play; during it the instruction
                        // message is raised again, and its timeout reopens the picker.
                        if (!scriptPlayer.isActive()) {
                            leaveState(33);
                            GameController.currentState = 32;
                            return;
                        }
                        switch (messageKind) {
                            case 13:
                            case 14:
                            case 15: {
                                showMessage(15, "请设定下方并使用");
                                return;
                            }
                            case 16:
                            case 17:
                            case 18: {
                                showMessage(18, "请设定右方并使用");
                                return;
                            }
                        }
                        return;
                    }
                    case -6:
                    case -5:
                    case 103: {
                        if (!scriptPlayer.isActive()) {
                            game.performAction();
                            return;
                        }
                        // During the script only the taught direction is accepted: down (3) for
                        // kinds 13 to 15, right (1) for 16 to 18; then the action runs and the
                        // script steps on.
                        switch (messageKind) {
                            case 13:
                            case 14:
                            case 15: {
                                if (directionPicker.facing == 3) {
                                    game.performAction();
                                    scriptPlayer.nextStep();
                                    break;
                                }
                                showMessage(15, "请设定下方并使用");
                                break;
                            }
                            case 16:
                            case 17:
                            case 18: {
                                if (directionPicker.facing == 1) {
                                    game.performAction();
                                    scriptPlayer.nextStep();
                                    break;
                                }
                                showMessage(18, "请设定右方并使用");
                                break;
                            }
                        }
                        return;
                    }
                    case -4:
                    case 104: {
                        directionPicker.facing = 1;
                        directionPicker.setAction((byte) 0);
                        return;
                    }
                    case -3:
                    case 102: {
                        directionPicker.facing = 0;
                        directionPicker.setAction((byte) 0);
                        return;
                    }
                    case -2:
                    case 98: {
                        directionPicker.facing = 3;
                        directionPicker.setAction((byte) 0);
                        return;
                    }
                    case -1:
                    case 116: {
                        directionPicker.facing = 2;
                        directionPicker.setAction((byte) 0);
                        return;
                    }
                }
                return;
            }
            case 34: {
                // Only the prompt kinds that wait for a key respond, and -7 opens the item menu.
                switch (messageKind) {
                    case 11:
                    case 13:
                    case 16: {
                        if (code == -7) {
                            enterState(40);
                        }
                        return;
                    }
                }
                return;
            }
            case 35: {
                switch (code) {
                    case -7: {
                        // Back resets the row, so the closed panel resumes play.
                        selectedRow = 0;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                    case -6:
                    case -5: {
                        // Row 4 uploads the total score and leaves the menu open; any other row
                        // closes the panel and drawPauseMenu opens that row's state.
                        if (selectedRow == 4) {
                            MainCanvas.platform.uploadScore(game.data.totalScore, "", 0, 0, "", "", "");
                            return;
                        }
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                    case -2:
                    case 98: { // down
                        // Rows wrap across 0 to 4.
                        if (selectedRow + 1 <= 4) {
                            ++selectedRow;
                            return;
                        }
                        selectedRow = 0;
                        return;
                    }
                    case -1:
                    case 116: { // up
                        if (selectedRow - 1 >= 0) {
                            selectedRow--;
                            return;
                        }
                        selectedRow = 4;
                        return;
                    }
                }
                return;
            }
            case 40: { // item
                switch (code) {
                    case -7: {
                        // Outside the script, back returns to play; during it the instruction for
                        // the wanted item is repeated.
                        if (!scriptPlayer.isActive()) {
                            leaveState(40);
                            GameController.currentState = 32;
                            return;
                        }
                        switch (messageKind) {
                            case 11:
                            case 12: {
                                showMessage(12, "请选择并使用显形粉");
                                return;
                            }
                            case 13:
                            case 14: {
                                showMessage(14, "请选择并使用具象粉");
                                return;
                            }
                            case 16:
                            case 17: {
                                showMessage(17, "请选择并使用空间粉");
                                return;
                            }
                        }
                        return;
                    }
                    case -6:
                    case -5:
                    case 103: {
                        // The shop entry closes the menu first, then opens the payment flow on
                        // maps 4 and above or shows a message on earlier maps.
                        if (selectedItem == 6) {
                            selectedItem = 0;
                            leaveState(40);
                            GameController.currentState = 32;
                            if (GameController.mapId >= 4) {
                                paymentScreen.setState((byte) 127);
                                return;
                            }
                            showMessage(0, "功能未开启");
                            return;
                        }
                        // Normal use needs at least one of the item; items 3, 4 and 5 ask for a
                        // direction first.
                        if (!scriptPlayer.isActive()) {
                            if (game.data.itemCounts[selectedItem] > 0) {
                                switch (selectedItem) {
                                    case 3:
                                    case 4:
                                    case 5: {
                                        enterState(33);
                                        break;
                                    }
                                    default: {
                                        game.performAction();
                                        break;
                                    }
                                }
                            }
                            return;
                        }
                        // The script accepts only the taught item: item 1 is used at once and
                        // advances the script, while items 3 and 4 open the picker, whose confirm
                        // advances it.
                        switch (messageKind) {
                            case 11:
                            case 12: {
                                if (selectedItem == 1) {
                                    game.performAction();
                                    scriptPlayer.nextStep();
                                    break;
                                }
                                showMessage(12, "请选择并使用显形粉");
                                break;
                            }
                            case 13:
                            case 14: {
                                if (selectedItem == 3) {
                                    enterState(33);
                                    break;
                                }
                                showMessage(14, "请选择并使用具象粉");
                                break;
                            }
                            case 16:
                            case 17: {
                                if (selectedItem == 4) {
                                    enterState(33);
                                    break;
                                }
                                showMessage(17, "请选择并使用空间粉");
                                break;
                            }
                        }
                        return;
                    }
                    // Down lowers the index and up raises it, each wrapping across 0 to 6.
                    case -2:
                    case 98: {
                        if (selectedItem - 1 >= 0) {
                            selectedItem--;
                            return;
                        }
                        selectedItem = 6;
                        return;
                    }
                    case -1:
                    case 116: {
                        if (selectedItem + 1 <= 6) {
                            ++selectedItem;
                            return;
                        }
                        selectedItem = 0;
                        return;
                    }
                }
                return;
            }
            case 41: { // scoreboard
                switch (code) {
                    case -6: {
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                }
                return;
            }
            case 42: { // skip tutorial
                switch (code) {
                    case -7: {
                        skipTutorialYes = false;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                    case -6: {
                        skipTutorialYes = true;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                }
                return;
            }
            case 43: { // next level
                switch (code) {
                    case -7: {
                        confirmYes = false;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                    case -6: {
                        confirmYes = true;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                }
                return;
            }
            case 44: { // load save
                switch (code) {
                    case -7: {
                        confirmYes = false;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                    case -6: {
                        confirmYes = true;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                }
                return;
            }
            case 45: { // save
                switch (code) {
                    case -7: {
                        confirmYes = false;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                    case -6: {
                        confirmYes = true;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                }
                return;
            }
            case 46: { // back to main menu
                switch (code) {
                    case -7: {
                        confirmYes = false;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                    case -6: {
                        confirmYes = true;
                        UiRenderer.setPanelState((byte) 3);
                        return;
                    }
                }
                return;
            }
            case 47: { // challenge mode help
                handleScrollKey(code);
                return;
            }
            case 48: { // brave mode help
                handleScrollKey(code);
                return;
            }
            case 49: { // sound
                if (UiRenderer.getPanelState() == 0) {
                    switch (code) {
                        case -7: {
                            UiRenderer.setPanelState((byte) 3);
                            break;
                        }
                        case -6: {
                            // Toggling sound here only starts or stops music 3, and only when it
                            // is the current music.
                            soundPlayer.soundEnabled = !soundPlayer.soundEnabled;
                            if (soundPlayer.currentMusic == 3) {
                                if (soundPlayer.soundEnabled) {
                                    soundPlayer.playMusic((byte) 3);
                                } else {
                                    soundPlayer.stopMusic(3);
                                }
                            }
                            break;
                        }
                    }
                }
                return;
            }
            case 50: { // help
                if (UiRenderer.getPanelState() == 0) {
                    switch (code) {
                        case -6: {
                            UiRenderer.setPanelState((byte) 3);
                            break;
                        }
                        case 104:
                        case -4: { // right
                            helpViewer.forward();
                            return;
                        }
                        case 102:
                        case -3: { // left
                            helpViewer.back();
                            return;
                        }
                    }
                }
                return;
            }
            case 61: {
                textBox.handleKey(code);
                return;
            }
            case 62: { // exit
                // -7 quits, -6 opens siteUrl and then quits, and every other key is ignored.
                switch (code) {
                    case -7: {
                        break;
                    }
                    case -6: {
                        GameController.openUrl(siteUrl);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                _Project.instance.quit();
                return;
            }
            case 100: {
                this.paymentScreen.handleKey(code);
                return;
            }
        }
    }

    /**
     * Pages the rules in states 47 and 48. Both page fields move together and clamp to 0 and 1, so
     * one handler serves both screens; confirm resets both to page 0 and closes the panel. Two
     * downs from page 0 still leave page 1.
     */
    private void handleScrollKey(int code) {
        switch (code) {
            case -6: {
                braveHelpPage = 0;
                challengeHelpPage = 0;
                UiRenderer.setPanelState((byte) 3);
                break;
            }
            case 98:
            case -2: { // down
                braveHelpPage = (byte) (braveHelpPage + 1);
                if (braveHelpPage > 1) {
                    braveHelpPage = 1;
                }
                if (++challengeHelpPage > 1) {
                    challengeHelpPage = 1;
                }
                break;
            }
            case 116:
            case -1: { // up
                braveHelpPage = (byte) (braveHelpPage - 1);
                if (braveHelpPage < 0) {
                    braveHelpPage = 0;
                }
                if (--challengeHelpPage < 0) {
                    challengeHelpPage = 0;
                }
                break;
            }
        }
    }

    /**
     * Builds a text box from path and paragraph and switches to state 61 without releasing the
     * current state, whose world render keeps drawing underneath; the byte parameter is not used.
     */
    public final void showTextBox(String path, byte unused, int paragraph) {
        textBox = new DrawUtil(this, path, paragraph);
        transitionType = 5;
        GameController.setCurrentState(61);
    }

}
