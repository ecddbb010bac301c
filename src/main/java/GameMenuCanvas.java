/*
 * Runs a racing game on one canvas. update() advances the screen chosen by currentScreen once per
 * tick, and render() draws it. enterState() frees the old screen's images and loads what the next
 * screen needs; when deferredStatePending is set it first shows the short screen 7. For the race
 * screen it traces the track's centre line from the tile map, and tick() then moves every car with
 * updateCar(), resolves collisions, counts laps against saved records and picks the follow-up
 * screen. Text comes from a packed string table drawn with two glyph-strip fonts, while settings,
 * records and progress are numbered values read with getValue and written with setValue and
 * saveRecords.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenuCanvas extends GameCanvas {

    /**
     * Sound is allowed only while this is true. The first dialog (screen 6) and the settings
     * screen set it.
     */
    private boolean soundOn;
    /**
     * 1 lets playMusic start tunes and 2 plays the short effects instead. Every effect call checks
     * for 2 and playMusic checks for 1, so music and effects never run together.
     */
    private int soundMode;
    /**
     * Index into musicPlayers of the tune now playing, or -1 when none. playMusic compares against
     * it so the same tune is not restarted.
     */
    private int currentMusic;
    /**
     * Four players created in loading step 6. Slot 0 is started on the logo, main menu and
     * settings screens, slots 1 and 2 are the results endRace passes for a loss and a win, and
     * slot 3 is started with the race.
     */
    private MidiPlayer[] musicPlayers;

    /**
     * Short sounds created in loading steps 7 to 9. Every call site plays them only when soundMode
     * is 2 and soundOn is true.
     */
    private SoundEffect selectSfx;
    private SoundEffect changeSfx;
    private SoundEffect countdownSfx;
    private SoundEffect goSfx;
    private SoundEffect lapEffect;
    private SoundEffect crashEffect;

    /**
     * Four colours read from bundle C. emitParticles and addLine pick one of them at random, each
     * with a 64-in-256 chance.
     */
    public int baseColor;
    public int color1;
    public int color2;
    public int color3;

    /**
     * Alternative colour set that emitParticles uses when altColor is true, as for the menu debris
     * from updateSideParticles. It also gives those particles longer lives.
     */
    public int altBaseColor;
    public int altColor1;
    public int altColor2;
    public int altColor3;

    /**
     * Skid-line ring buffer of lineCount entries. lineCursor is the next slot addLine overwrites,
     * wrapping to 0, and a slot whose lineX1 is -1 is empty and is skipped by paintWithOffset.
     */
    public int lineCursor;
    public int lineCount;
    public int[] lineColors;
    public int[] lineX1;
    public int[] lineY1;
    public int[] lineX2;
    public int[] lineY2;

    /**
     * Particle ring buffer of particleCount entries, with positions and velocities in 8.8 fixed
     * point. particleCursor is the next slot emitParticles overwrites, and a particle is live only
     * while its particleLife is above zero.
     */
    public int particleCursor;
    public int particleCount;
    public int[] particleColors;
    public int[] particleX;
    public int[] particleY;
    public int[] particleVelX;
    public int[] particleVelY;
    public int[] particleLife;

    /**
     * When deferredStatePending is set, the next enterState shows screen 7, keeps the requested
     * screen here and clears the flag. update() enters the stored screen after a few ticks.
     */
    private int pendingScreen;
    private boolean deferredStatePending;

    /**
     * Small font: two glyph images plus per-code tables. Each character code has an advance in
     * pixels and the y offset of its glyph, because the glyphs are stacked vertically one line
     * height apart.
     */
    private Image smallFontImage1;
    private Image smallFontImage2;
    private byte[] smallAdvances;
    private byte smallSpaceWidth;
    private byte lineHeight;
    private short[] smallSheetOffsets;

    /**
     * The same data for the large font, which drawText uses for styles 0 to 4.
     */
    private Image largeFontImage1;
    private Image largeFontImage2;
    private byte[] largeAdvances;
    private short[] largeSheetOffsets;
    private byte largeSpaceWidth;
    private byte largeLineHeight;

    /**
     * String table indexed by id, filled by loadText. textFormats holds each string's packed
     * alignment, style and letter spacing, which drawTextById and wrapTextById use.
     */
    private String[] textStrings;
    private int[] textFormats;
    private DataFile textFile;

    private Image logoImage;
    private Image backImage;
    private Image starImage;
    private Image flagImage;

    /**
     * Race rules chosen in the menus: 0 to 3 come from the mode menu, 4 is the cup series and 5
     * the challenges. Mode 2 counts the clock down from a time limit, and mode 3 keeps a score
     * instead of lap records.
     */
    private int gameMode;

    /**
     * Interface colours read from bundle C in loading step 3. Their reading order is fixed and
     * must match the bundle.
     */
    private int bgColor;
    private int backColor;
    private int highlightBase;
    private int lineColor;
    private int outlineColor;
    private int frameColor;
    private int selectionColor;
    private int gaugeColor;
    private int logoBgColor;

    /**
     * Cursor of the current screen's list, or the first visible line of a scrolled text.
     * enterState resets it to 0.
     */
    private int selectedIndex;
    /**
     * Ticks since the screen was entered, advanced once per update(). The race screen starts it at
     * -37, so negative values cover the intro panel and the start count, and a pause holds it
     * still.
     */
    private int countdown;
    /**
     * Loading step run by update() on screen 1. render draws the loading bar from it.
     */
    private int initStep;

    /**
     * Soft-key bar at the bottom. render draws it when hasBottomBar is true, showing the left and
     * right hints or the single centred hint that setHints prepared.
     */
    private int bottomBarHeight;
    private String hintLeft;
    private String hintRight;
    private String hintCenter;
    private boolean hasBottomBar;

    /**
     * Player name, always five characters, saved as values 49 to 53.
     */
    private StringBuffer nameBuffer;
    /**
     * Points in mode 3. Changed by bonus spots, airtime, crashes and the finishing place.
     */
    public int score;

    /**
     * High-score row that blinks on screen 10, or -1 for none. selectionRestored asks render once
     * to scroll back so that rows above the marked one are visible.
     */
    private int markedIndex;
    private boolean selectionRestored;
    private String[] textLines;

    /**
     * Race map. Besides drawing and scrolling it answers the cell attribute queries that serve as
     * tile types throughout the race code.
     */
    private TileMap tileMap;

    /**
     * Track in play, 1-based, from 1 to trackCount. Track records use (trackNumber - 1) * 4 as
     * their slot among the saved values.
     */
    private int trackNumber;
    /**
     * Laps to drive, rivals, and total cars (rivals plus the player). carCount is fixed at race
     * setup and bounds every per-car loop.
     */
    private int lapCount;
    private int opponentCount;
    private int carCount;
    /**
     * Frame size of a car sprite. Render centres the sprite on the car's x and puts its bottom at
     * the car's y.
     */
    private int motorWidth;
    private int motorHeight;
    /**
     * Car slot steered by the keys. Race setup sets it to 0.
     */
    private int playerIndex;
    /**
     * Ticks of boost left per car. Set to 125 when a car takes the bonus spot outside mode 3, and
     * cleared when the car crashes.
     */
    private int[] boostTimer;

    /**
     * Race position from 1 to carCount, recomputed every tick until the race finishes.
     */
    private int playerPlace;
    /**
     * Ticks the lap banner stays up after the player completes a lap, outside mode 0.
     */
    private int lapMessageTimer;

    /**
     * Per-car position in world pixels with 8 fraction bits. >> 8 gives pixels and >> 11 gives the
     * 8-pixel map cell.
     */
    private int[] posX;
    private int[] posY;
    /**
     * Push from car collisions, cleared and rebuilt each tick before updateCar adds it to the
     * velocity. Any positive component also forces that car to brake.
     */
    private int[] impulseX;
    private int[] impulseY;
    /**
     * Height above the road, in the units of groundHeight, where one ramp level is 1536. render
     * lifts the sprite by altitude * 3 / 2 >> 8 pixels.
     */
    private int[] altitude;
    /**
     * Random vertical shake in pixels added while driving on rough ground.
     */
    private int[] bumpOffset;
    /**
     * Road height under the car from the ramp level and its place on a ramp cell. Altitude never
     * falls below it.
     */
    private int[] groundHeight;
    /**
     * Ramp steps climbed, kept in 0..2.
     */
    private int[] rampLevel;
    private int[] motorStall;
    /**
     * Last horizontal step of the car. Used to notice a change of direction while on ramp tiles.
     */
    private int[] lastDirX;
    /**
     * -1 for a normal car, 0..19 while the crash animation runs. On respawn it is set to -32 and
     * counts back up to -1; meanwhile the car blinks and cannot start a collision check.
     */
    private int[] crashTimer;
    /**
     * 0 or 1, choosing one of two airborne frame sets for the current jump.
     */
    private int[] airFrame;
    /**
     * Track sector the car was last found in. The sector search starts here.
     */
    private int[] sectorIndex;
    /**
     * Speed along the heading in 8.8 pixels per tick, and the per-car limits set at race setup.
     */
    private int[] speed;
    /**
     * Strength of the jump in progress; 0 means on the ground. It drains 384 per tick.
     */
    private int[] jumpPower;
    private int[] acceleration;
    private int[] maxSpeed;
    /**
     * Direction from 0 to 1023 for a full turn. heading * 360 >> 10 converts it to degrees for
     * sin.
     */
    private int[] heading;
    private int[] turnRate;
    /**
     * Distance, in 8.8 units, ahead of a computer car where the tile steering it is read. It is
     * random per car.
     */
    private int[] lookAhead;
    /**
     * Scratch arrays for sorting cars by y before drawing.
     */
    private int[] sortOrder;
    private int[] sortedY;
    /**
     * Distance along the centre line since the start of the lap. Used for placings and for
     * deciding which car a collision favours.
     */
    private int[] sectorProgress;
    /**
     * Current lap number. It starts at 1, so a value above lapCount means that car has finished.
     */
    private int[] lapsDone;
    /**
     * Point on the centre line nearest the car, in pixels. The sector search refreshes it and a
     * crash respawns the car there.
     */
    private int[] trackX;
    private int[] trackY;
    /**
     * True while the car drives against its tile's direction. Shown to the player and used to
     * start the sector search one sector back.
     */
    private boolean[] wrongWay;

    private Sprite[] sprites;
    /**
     * Per car, the sectors entered since the last finish-line crossing. A lap counts only when all
     * of them are set.
     */
    private boolean[][] sectorsVisited;

    /**
     * Set when the race ends. finishCounter then counts ticks of the finish sequence in tick().
     */
    private boolean raceFinished;
    private int finishCounter;
    /**
     * 0..3 read from the track data. It sets the start heading (768, 256, 0 or 512), the road tile
     * that stands in for start tile 13, and the axis the grid spreads along.
     */
    private int startDirection;

    /**
     * Large bike shown on the bike screen. It draws through frameBuffer and takes its sheet from
     * bikeSheet.
     */
    private Sprite bikeSprite;

    private PixelLayer bikeSheet;
    private int bikeSpriteWidth;
    private int bikeSpriteHeight;
    private PixelLayer motorSheet;
    /**
     * One pixel layer shared as the renderer of every bike sprite. Its size (125 x 145) is that of
     * the bike-screen sprite.
     */
    private PixelLayer frameBuffer;
    /**
     * True when loading step 10 could build a second bike variant. Only then do bikes and rivals
     * get recoloured sheets.
     */
    private boolean recolorEnabled;

    private Image iconImage;
    private Image meterBack;
    private Image meterFront;

    /**
     * Digit strip images. Glyph n is drawn at y - n * height under a one-glyph clip; the small
     * strip holds 14 rows and the big one 6.
     */
    private Image digitSheet;
    private int digitHeight;

    private Image bigDigitSheet;
    private int bigDigitHeight;

    /**
     * Per-screen images whose meaning depends on currentScreen. enterState releases all of them.
     */
    private Image screenImage1;
    private Image screenImage2;

    private Image screenImage3;
    private Image screenImage4;
    private Image markerImage;

    /**
     * Bonus spot. bonusSpotX/Y are its candidate positions from the track data and bonusIndex is
     * the one shown. bonusDelay counts ticks until the spot moves or, once taken, until it
     * returns.
     */
    private boolean bonusActive;
    private int bonusIndex;
    private int bonusSpotCount;
    private int bonusDelay;
    private int[] bonusSpotX;
    private int[] bonusSpotY;

    /**
     * Race clock at 20 ticks per second. In mode 2 it counts down from the time limit.
     */
    private int clockMinutes;
    private int clockSeconds;
    private int clockTicks;
    /**
     * Lap time of a new track record, shown in place of the clock while recordFlashTimer runs.
     */
    private int recordMinutes;
    private int recordSeconds;
    private int recordTicks;
    /**
     * Time of the lap in progress, reset each time a lap is counted.
     */
    private int lapMinutes;
    private int lapSeconds;
    private int lapTicks;
    /**
     * Best lap of this race, -1 until the first lap is counted. Shown on screen 26.
     */
    private int bestLapMinutes;
    private int bestLapSeconds;
    private int bestLapTicks;

    /**
     * Centre line from race setup. There are waypointCount segments, each with its tile type, its
     * length and its end points, plus the side points outerX/Y and edgeX/Y at every waypoint.
     * Index waypointCount repeats the first point.
     */
    private int waypointCount;
    private int[] waypointTile;
    private int[] waypointX;
    private int[] waypointY;
    private int[] segmentLength;
    private boolean[] sectorFlipped;
    private int[] outerX;
    private int[] outerY;
    private int[] edgeX;
    private int[] edgeY;

    /**
     * Speed lines drawn while the player boosts: rayCount streaks, each with a position and
     * length. A length of -1 would hide a streak.
     */
    private int dustIndex;
    private int rayCount;
    private int[] rayX;
    private int[] rayY;
    private int[] rayLength;

    /**
     * Ticks left for the record flash on the HUD.
     */
    private int recordFlashTimer;
    /**
     * Text id of a short message (from 40 after a jump) and how long it has been shown. messageId
     * is -1 when there is none.
     */
    private int messageId;
    private int messageTimer;
    /**
     * Bike colour chosen on screen 14, 0..3. Recoloured sheets use variant bikeIndex + 1.
     */
    private int bikeIndex;

    /**
     * Engine, handling and suspension values from 0 to 255, set on the bike screen. Race setup
     * turns them into acceleration, top speed and turn rate.
     */
    private int barWidthA;
    private int barWidthB;
    private int barWidthC;

    /**
     * Choices on the bike screen: suspension 0..2 and engine 0..4, both wrapping. The engine is
     * playable only below the limit set by the unlock level.
     */
    private int suspensionIndex;
    private int engineIndex;
    private int maxSuspensionIndex;
    private int maxEngineIndex;
    /**
     * Bike screen animation. Negative values count up to 0 while the panels appear; positive
     * values count up to 12 while the bike slides out.
     */
    private int animTimer;

    /**
     * On the bike screen, the direction of the slide and of the bike change.
     */
    private boolean turnRight;
    /**
     * Race paused. tick() then only waits for a soft key, and render shows the pause text.
     */
    private boolean paused;

    /**
     * Help screen: the highlighted topic, and whether the topic list or a topic's text is shown.
     */
    private int helpTopic;
    private boolean topicListShown;
    /**
     * Set after a cup race: true when the placing was good enough to go on.
     */
    private boolean canContinue;

    /**
     * Names in the four rows of the results table on screen 17.
     */
    private String firstPlaceName;
    private String secondPlaceName;
    private String thirdPlaceName;
    private String fourthPlaceName;

    /**
     * Challenge result, new-record flag, and whether passing the last challenge raised the unlock
     * level.
     */
    private boolean challengePassed;
    private boolean newRecord;
    private boolean bikeUpgraded;
    /**
     * Laps finished in first place, counted only for challenge level 3.
     */
    private int lapsLed;
    /**
     * Time gap shown when the player and a rival cross the line one after the other. gapState is 0
     * when idle, 1 after the player crossed first, 2 after a rival crossed first, and 3 while
     * waiting for every car to reach gapLap. mark* hold the first crossing time and gap* the
     * result.
     */
    private int gapDisplayTimer;
    private int gapState;
    private int gapLap;
    private boolean gapPlayerFirst;
    private int markMinutes;
    private int markSeconds;
    private int markTicks;

    private int gapMinutes;
    private int gapSeconds;
    private int gapTicks;

    /**
     * Track count found at setup, and the first track number after each cup. The first cup is
     * tracks 1 to firstCupEnd - 1, and so on.
     */
    private int trackCount;
    private int firstCupEnd;
    private int secondCupEnd;
    private int thirdCupEnd;

    /**
     * Sizes the track list from the track bundles present, allocates every per-car and per-effect
     * array at a fixed capacity, and enters the loading screen. It must run before anything reads
     * those arrays.
     */
    public void setup() {
        trackCount = 8;
        firstCupEnd = 4;
        secondCupEnd = 6;
        thirdCupEnd = 8;
        // Track data bundles are named "L" + number + "C", as the race setup loads them. With no
        // bundle for track 8 the game drops to 7 tracks, and with none for track 7 to 6, each
        // count with its own cup ends.
        if (findBundle("L8C") == null) {
            if (findBundle("L7C") == null) {
                trackCount = 6;
                firstCupEnd = 3;
                secondCupEnd = 4;
                thirdCupEnd = 6;
            } else {
                trackCount = 7;
                firstCupEnd = 3;
                secondCupEnd = 5;
                thirdCupEnd = 7;
            }
        }

        // Room for 128 waypoints. The trace in race setup stores one per tile change and also
        // writes index waypointCount, so a track has to stay below that.
        waypointTile = new int[128];
        segmentLength = new int[128];
        waypointX = new int[128];
        waypointY = new int[128];
        sectorFlipped = new boolean[128];
        outerX = new int[128];
        outerY = new int[128];
        edgeX = new int[128];
        edgeY = new int[128];

        rayCount = 15;
        rayX = new int[rayCount];
        rayY = new int[rayCount];
        rayLength = new int[rayCount];

        lineCount = 100;
        lineColors = new int[lineCount];
        lineX1 = new int[lineCount];
        lineY1 = new int[lineCount];
        lineX2 = new int[lineCount];
        lineY2 = new int[lineCount];

        particleCount = 200;
        particleColors = new int[particleCount];
        particleX = new int[particleCount];
        particleY = new int[particleCount];
        particleVelX = new int[particleCount];
        particleVelY = new int[particleCount];
        particleLife = new int[particleCount];

        // Four slots: the player plus at most three rivals.
        posX = new int[4];
        posY = new int[4];
        altitude = new int[4];
        bumpOffset = new int[4];
        groundHeight = new int[4];
        rampLevel = new int[4];
        motorStall = new int[4];
        impulseX = new int[4];
        impulseY = new int[4];
        lastDirX = new int[4];
        crashTimer = new int[4];
        airFrame = new int[4];
        jumpPower = new int[4];
        sectorIndex = new int[4];
        speed = new int[4];
        acceleration = new int[4];
        maxSpeed = new int[4];
        lookAhead = new int[4];
        heading = new int[4];
        turnRate = new int[4];
        sortOrder = new int[4];
        sortedY = new int[4];
        sprites = new Sprite[4];
        wrongWay = new boolean[4];
        sectorProgress = new int[4];
        lapsDone = new int[4];
        trackX = new int[4];
        trackY = new int[4];
        boostTimer = new int[4];

        bikeSpriteWidth = 125;
        bikeSpriteHeight = 145;
        // The frame buffer is made once here and reused by the bike-screen sprite and every race
        // sprite.
        frameBuffer = getSprite(bikeSpriteWidth, bikeSpriteHeight, true, "buf");

        // Full stats until the bike screen computes real ones.
        barWidthA = 255;
        barWidthB = 255;
        barWidthC = 255;
        // No tune playing yet; playMusic compares its slot against this.
        currentMusic = -1;
        // Screen 1 is the loading screen that update() steps through.
        enterState(1);
    }

    /**
     * Looks up the bottom-bar hint texts, where -1 leaves a hint empty. A centre hint leaves left
     * and right untouched, but render draws only the centre one while it is set. Example:
     * setHints(4, 6, -1) shows texts 4 and 6 at the two sides.
     */
    public void setHints(int left, int right, int center) {
        if (center == -1) {
            hintCenter = "";
            if (left == -1) {
                hintLeft = "";
            } else {
                hintLeft = getText(left);
            }

            if (right == -1) {
                hintRight = "";
            } else {
                hintRight = getText(right);
            }
        } else {
            hintCenter = getText(center);
        }
    }

    /**
     * Loads both fonts, each from an image pair and a metrics bundle. A bundle starts with the
     * space width and line height, then code/advance byte pairs until a 0xFF byte. Glyphs sit in
     * the image in listing order, so the n-th listed glyph gets offset n * line height.
     */
    private void loadFonts() {
        smallFontImage1 = loadImage("FS1");
        smallFontImage2 = loadImageVariant("FS1", "FS2");

        DataFile fontData = findBundle("FS");
        smallSpaceWidth = fontData.readByte();
        lineHeight = fontData.readByte();

        // Codes that are not listed keep advance 0 and offset 0.
        smallAdvances = new byte[256];
        smallSheetOffsets = new short[256];
        for (int index = 0; index < 256; index++) {
            smallAdvances[index] = 0;
        }

        int code = 0;
        int offset = 0;
        // The byte read before each pair ends the list: 0xFF reads as -1 and breaks the loop.
        while (code != -1) {
            byte value = fontData.readByte();
            if (value == -1) {
                break;
            }

            // Masking makes codes above 127 index the table as unsigned values.
            code = value & 0xff;
            smallAdvances[code] = fontData.readByte();
            smallSheetOffsets[code] = (short)offset;
            offset += lineHeight;
        }

        // The space takes its advance from the header and an offset of 8000, which shifts the
        // image 8000 pixels up. That leaves no glyph row inside the one-row clip for any font
        // image shorter than that, so the space draws nothing.
        final int spaceCode = 32;
        smallAdvances[spaceCode] = smallSpaceWidth;
        smallSheetOffsets[spaceCode] = 8000 /*0x1f40*/;

        largeFontImage1 = loadImage("FB1");
        largeFontImage2 = loadImageVariant("FB1", "FB2");

        // Same layout for the large font. Its offsets step by the large line height.
        DataFile largeFontData = findBundle("FB");
        largeSpaceWidth = largeFontData.readByte();
        largeLineHeight = largeFontData.readByte();

        largeAdvances = new byte[256];
        largeSheetOffsets = new short[256];
        for (int index2 = 0; index2 < 256; index2++) {
            largeAdvances[index2] = 0;
        }

        int largeCode = 0;
        int largeOffset = 0;
        while (largeCode != -1) {
            byte value = largeFontData.readByte();
            if (value == -1) {
                break;
            }

            largeCode = value & 0xff;
            largeAdvances[largeCode] = largeFontData.readByte();
            largeSheetOffsets[largeCode] = (short)largeOffset;
            largeOffset += largeLineHeight;
        }

        final int spaceCode2 = 32;
        largeAdvances[spaceCode2] = largeSpaceWidth;
        largeSheetOffsets[spaceCode2] = 8000 /*0x1f40*/;
    }

    /**
     * Reads the string table bundle T_EN into textStrings and textFormats by id. allocate is true
     * on the first load and creates both arrays; later calls refill the existing arrays.
     */
    private void loadText(boolean allocate) {
        if (allocate) {
            textStrings = new String[256];
            textFormats = new int[256];
        } else {
            textFile = null;
        }

        textFile = findBundle("T_EN");
        // First byte is the record count, 0..255.
        int count = textFile.readByte() & 0xff;

        // Each record: low byte of the format word, string id, high byte, then the string.
        for (int entry = 0; entry < count; entry++) {
            int low = textFile.readByte() & 0xff;
            int id = textFile.readByte() & 0xff;
            // Format word: the low byte holds alignment in bits 0-1 and style in bits 2-7, the
            // high byte holds letter spacing. Example: 0x0211 gives align 1, style 16, spacing 2.
            textFormats[id] = (textFile.readByte() & 0xff) << 8 | low;
            textStrings[id] = textFile.readString();

            // Only string 203 has the version tag expanded at load. wrapText expands the tag again
            // in any text it wraps.
            if (id == 203) {
                // Replace the <VER> tag with the version string.
                String raw = textStrings[id];
                String built = "";
                for (int k = 0; k < raw.length(); k++) {
                    char ch = raw.charAt(k);
                    if (ch == '<') {
                        // A '<' that starts the five characters <VER> is replaced by the version
                        // text, and k += 4 plus the loop step skips the rest of the tag. Any other
                        // '<' is copied.
                        if (raw.charAt(k + 1) == 'V' && raw.charAt(k + 2) == 'E'
                        && raw.charAt(k + 3) == 'R'
                        && raw.charAt(k + 4) == '>') {
                            built = new StringBuffer().append(built).append(version).toString();
                            k += 4;
                        } else {
                            built = new StringBuffer().append(built).append(ch).toString();
                        }
                    } else {
                        built = new StringBuffer().append(built).append(ch).toString();
                    }
                }

                textStrings[id] = built;
            }
        }
    }

    /**
     * Returns the string for an id; an id never loaded gives null.
     */
    public String getText(int id) {
        return textStrings[id];
    }

    /**
     * Draws text glyph by glyph from a font strip. Style 4 or below uses the large font (0 its
     * first image, others its second); above 4 uses the small font (12 and 20 its second image).
     * Align 0 draws at x, 1 adds fullWidth / 2, 2 adds fullWidth, and 3 spreads fullWidth over the
     * gaps. Callers pass screen width minus text width as fullWidth to centre or right-align. The
     * clip is left on the text row.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int spacing, int style,
                         int align, int fullWidth) {
        Image font = smallFontImage1;
        byte rowHeight = lineHeight;
        byte[] advances = smallAdvances;
        short[] sheetOffsets = smallSheetOffsets;

        int length = text.length();
        if (length <= 0) {
            return;
        }

        if (style > 4) {
            if (style == 12 || style == 20) {
                font = smallFontImage2;
            }
        } else {
            rowHeight = largeLineHeight;
            advances = largeAdvances;
            sheetOffsets = largeSheetOffsets;

            if (style == 0) {
                font = largeFontImage1;
            } else {
                font = largeFontImage2;
            }
        }

        // Pen position and tracking use fixed point with 12 fraction bits.
        int tracking = spacing << 12;
        // Example: width 176 and a 100-pixel text give fullWidth 76, so align 1 moves x by 38 and
        // the text ends up centred.
        if (align == 1) {
            x += fullWidth >> 1;
        } else if (align == 2) {
            x += fullWidth;
        } else if (align == 3 && length > 1) {
            tracking += (fullWidth << 12) / (length - 1);
            if (tracking < 0) {
                tracking = 0;
            }
        }

        int penX = x << 12;
        // The clip is one line tall, so only the wanted row of the vertical glyph strip shows.
        graphics.setClip(0, y, width, rowHeight);

        for (int index = 0; index < length; index++) {
            int code = text.charAt(index) & 0xff;
            // Shifting the image up by the glyph's offset brings its row into the clip; anchor 20
            // is TOP | LEFT.
            graphics.drawImage(font, penX >> 12, y - sheetOffsets[code], 20);
            // Advance and tracking are added in 12-bit fixed point, so fractional justify spacing
            // builds up without drift before >> 12 rounds to pixels.
            penX += (advances[code] << 12) + tracking;
        }
    }

    /**
     * Draws a table string with its stored format, where style -1 means the stored style. For a
     * non-zero alignment it measures the string and passes width - total, so drawText places it
     * across the full screen width.
     */
    public void drawTextById(Graphics graphics, int id, int x, int y, int style) {
        int encoded = textFormats[id];
        int align = encoded & 3;

        if (style == -1) {
            style = encoded & 252 /*0xfc*/;
        }

        int spacing = encoded >> 8;
        byte[] advances = smallAdvances;
        String text = textStrings[id];

        // Styles below 8 measure with the large font's advances.
        if (style < 8) {
            advances = largeAdvances;
        }

        if (align == 0) {
            drawText(graphics, text, x, y, spacing, style, 0, 0);
        } else {
            int length = text.length();
            // Width = sum of glyph advances plus spacing between characters. Example: three glyphs
            // of 6 with spacing 1 give 20.
            int total = spacing * (length - 1);

            for (int k = 0; k < length; k++) {
                total += advances[text.charAt(k) & 0xff];
            }

            drawText(graphics, text, x, y, spacing, style, align, width - total);
        }
    }

    /**
     * Wraps a table string with its stored spacing; style -1 takes the stored style.
     */
    public String[] wrapTextById(int id, int maxWidth, int style) {
        int encoded = textFormats[id];
        int align = encoded & 3;

        if (style == -1) {
            style = encoded & 252 /*0xfc*/;
        }

        return wrapText(textStrings[id], maxWidth, style, align, encoded >> 8);
    }

    /**
     * Splits text into lines no wider than maxWidth where a space allows, and also breaks at the
     * two-character sequence backslash N. Two passes apply identical rules: the first only counts
     * lines so the array can be sized, the second builds the strings. A word longer than maxWidth
     * with no earlier space stays on one line.
     */
    public String[] wrapText(String text, int maxWidth, int style, int align, int spacing) {
        byte[] advances = smallAdvances;

        if (style < 8) {
            advances = largeAdvances;
        }

        // Replace the <VER> tag with the version string.
        String expanded = "";
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '<') {
                if (text.charAt(k + 1) == 'V' && text.charAt(k + 2) == 'E' && text.charAt(k + 3) == 'R'
                    && text.charAt(k + 4) == '>') {
                    expanded = new StringBuffer().append(expanded).append(version).toString();
                    k += 4;
                } else {
                    expanded = new StringBuffer().append(expanded).append(ch).toString();
                }
            } else {
                expanded = new StringBuffer().append(expanded).append(ch).toString();
            }
        }

        int length = expanded.length();

        // Line width sums each glyph's advance plus the spacing after it, starting again at 0
        // after every break.
        int lineWidth = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineTotal = 0;
        int breakFlag = 0;

        // First pass counts the lines, the second pass fills them.
        for (int pos = 0; pos < length; pos++) {
            char ch = expanded.charAt(pos);
            byte advance = advances[ch & 0xff];

            // A space only records a break point together with the width up to it. The break is
            // taken when a later space or the last character finds the line already too wide; pos
            // then rewinds to the recorded space, so the next line starts after it.
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakFlag = 1;
                        pos = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = lineWidth;
                }
            } else if (pos == length - 1) {
                if (lastSpace != -1 && lineWidth + advance > maxWidth) {
                    breakFlag = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && pos < length - 1 && expanded.charAt(pos + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakFlag = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakFlag = 1;
                    pos++;
                    lastSpace = -1;
                }
            }

            int nextWidth;
            // A break or the last character counts a line and restarts the width at 0.
            if (breakFlag == 0 && pos != length - 1) {
                nextWidth = lineWidth + advance;
            } else {
                lineTotal++;

                nextWidth = 0;
                breakFlag = 0;
            }

            lineWidth = nextWidth + spacing;
        }

        // The array holds exactly the counted lines. The second pass repeats every decision of the
        // first, so written ends at lineTotal.
        String[] lines = new String[lineTotal];

        // lineStart is where the current line began in expanded, so substring can cut the
        // collected characters back to just before the break space. restStart is where the
        // following line begins.
        int lineWidth2 = 0;
        int lineStart = 0;
        int restStart = 0;
        int lastSpace2 = -1;
        int widthAtSpace2 = 0;
        int written = 0;
        int breakFlag2 = 0;
        String current = "";

        for (int pos2 = 0; pos2 < length; pos2++) {
            char ch = expanded.charAt(pos2);
            byte advance = advances[ch & 0xff];

            if (ch == ' ') {
                if (lastSpace2 != -1) {
                    if (lineWidth2 > maxWidth) {
                        breakFlag2 = 1;
                        // Example: a line began at 10 and the last space is at 18. breakAt 17
                        // keeps characters 10..17, eight characters, and the next line starts at
                        // 19.
                        int breakAt = lastSpace2 - 1;
                        restStart = lastSpace2 + 1;
                        pos2 = lastSpace2;
                        lineWidth2 = widthAtSpace2;
                        lastSpace2 = -1;
                        current = current.substring(0, breakAt - lineStart + 1);
                    } else {
                        lastSpace2 = pos2;
                        widthAtSpace2 = lineWidth2;
                    }
                } else {
                    lastSpace2 = pos2;
                    widthAtSpace2 = lineWidth2;
                }
            } else if (pos2 == length - 1) {
                if (lastSpace2 != -1 && lineWidth2 + advance > maxWidth) {
                    breakFlag2 = 1;
                    int breakAt = lastSpace2 - 1;
                    restStart = lastSpace2 + 1;
                    pos2 = lastSpace2;
                    lineWidth2 = widthAtSpace2;
                    lastSpace2 = -1;
                    current = current.substring(0, breakAt - lineStart + 1);
                }
            } else if (ch == '\\' && pos2 < length - 1 && expanded.charAt(pos2 + 1) == 'N') {
                if (lineWidth2 > maxWidth && lastSpace2 != -1) {
                    breakFlag2 = 1;
                    int breakAt = lastSpace2 - 1;
                    restStart = lastSpace2 + 1;
                    pos2 = lastSpace2;
                    lineWidth2 = widthAtSpace2;
                    lastSpace2 = -1;
                    current = current.substring(0, breakAt - lineStart + 1);
                } else {
                    breakFlag2 = 1;
                    // Forced break: the next line starts after the backslash and the N, and
                    // neither character is added to any line.
                    restStart = pos2 + 2;
                    pos2++;
                    lastSpace2 = -1;
                }
            }

            int nextWidth2;
            if (breakFlag2 == 0 && pos2 != length - 1) {
                // Characters are appended only while no break is pending, so a break character
                // itself is dropped. The last character is appended before its line is stored.
                current = new StringBuffer().append(current).append(ch).toString();
                nextWidth2 = lineWidth2 + advance;
            } else {
                if (breakFlag2 == 0) {
                    current = new StringBuffer().append(current).append(ch).toString();
                }

                lines[written] = current;
                written++;

                nextWidth2 = 0;
                breakFlag2 = 0;
                lineStart = restStart;
                current = "";
            }

            lineWidth2 = nextWidth2 + spacing;
        }

        return lines;
    }

    /**
     * Width in pixels of text in one font: glyph advances plus spacing between characters.
     * Example: glyphs of 6 and 7 with spacing 1 give 14; an empty string gives -spacing.
     */
    public int measureText(String text, int spacing, boolean large) {
        int length = text.length();
        int total = (length - 1) * spacing;
        if (large) {
            for (int k = 0; k < length; k++) {
                total += largeAdvances[text.charAt(k) & 0xff];
            }
        } else {
            for (int k = 0; k < length; k++) {
                total += smallAdvances[text.charAt(k) & 0xff];
            }
        }

        return total;
    }

    private short[] shortTable;
    private int[] intTable;

    // the particles of the previous screen
    private void removeAllObjectsFromScene() {
      clearParticles();
    }

    // the skid lines of the previous race
    private void resetRaceState() {
      clearLines();
    }

    // a crash before the first sector is found respawns on the grid
    private void startRace() {
      for (int i = 0; i < carCount; i++) {
        // >> 8 turns the 8.8 grid position into the pixel units trackX and trackY use, so a car
        // that crashes before any sector is found returns to its grid slot.
        trackX[i] = posX[i] >> 8;
        trackY[i] = posY[i] >> 8;
      }
    }

    /**
     * Switches to a screen: drops the old screen's images, sprites and map, collects garbage, then
     * loads and sets up what the new screen needs. running stays false until the new screen's
     * state is complete.
     */
    public void enterState(int state) {
      running = false;
      currentScreen = state;

      // release the resources of the previous screen
      screenImage1 = null;
      screenImage2 = null;
      screenImage3 = null;
      screenImage4 = null;
      backImage = null;
      starImage = null;
      flagImage = null;
      motorSheet = null;
      bikeSheet = null;
      iconImage = null;
      meterBack = null;
      meterFront = null;
      digitSheet = null;
      bigDigitSheet = null;

      // The bike sprite's sheet reference is cleared before the sprite itself is dropped.
      if (bikeSprite != null) {
        bikeSprite.atlas = null;
      }
      bikeSprite = null;
      markerImage = null;
      sectorsVisited = null;
      bonusSpotX = null;
      bonusSpotY = null;

      for (int i = 0; i < carCount; i++) {
        if (sprites[i] != null) {
          sprites[i] = null;
        }
      }

      tileMap = null;

      // Keys still held from the old screen must not act on the new one.
      clearKeys();

      // Two collections with a short sleep between them release the old images before the new ones
      // load.
      Runtime runtime = Runtime.getRuntime();
      runtime.gc();
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {}
      runtime.gc();

      // Defaults for every screen; the branches below override them.
      hasBottomBar = true;
      countdown = 0;
      initStep = 0;
      selectedIndex = 0;

      // show state 7 first and remember the requested one
      if (deferredStatePending) {
        deferredStatePending = false;
        pendingScreen = state;
        currentScreen = 7;
        setHints(-1, -1, 11);
        running = true;
        return;
      }

      // Particles are cleared for every real screen, so menu debris starts fresh.
      removeAllObjectsFromScene();
      if (currentScreen == 1) {
        hasBottomBar = false;
        logoImage = loadImage("L1");
      } else if (currentScreen == 6) {
        // Value 3 holds the sound mode. 0 means it was never set, so it becomes 1.
        if (getValue(3) == 0) {
          soundMode = 1;
          setValue(3, soundMode);
        } else {
          soundMode = getValue(3);
        }
        // Box text for the sound dialog, wrapped to the dialog width and drawn by render's
        // screen-6 branch.
        textLines = wrapTextById(0, width - 40, 16);
        hasBottomBar = false;
      } else if (currentScreen == 5) {
        backImage = loadImage("LG");
        hasBottomBar = false;
        playMusic(0);
      } else if (currentScreen == 8) {
        backImage = loadImage("BACK1");
        starImage = loadImage("B_STAR");
        hasBottomBar = false;
        playMusic(0);
      } else if (currentScreen == 17) {
        backImage = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");

        firstPlaceName = "";
        secondPlaceName = "";
        thirdPlaceName = "";
        fourthPlaceName = "";

        // The player's name goes into the row of the place reached; any place beyond 3 lands in
        // the fourth row.
        if (playerPlace == 1) {
          firstPlaceName = nameBuffer.toString();
        } else if (playerPlace == 2) {
          secondPlaceName = nameBuffer.toString();
        } else if (playerPlace == 3) {
          thirdPlaceName = nameBuffer.toString();
        } else {
          fourthPlaceName = nameBuffer.toString();
        }

        // pick three different opponent names (texts stored at values 9..11)
        int nameSlot1 = 9 + nextRandom(3);
        int nameSlot2 = 9 + nextRandom(3);
        if (nameSlot1 == nameSlot2) {
          nameSlot2++;
          if (nameSlot2 > 11) {
            nameSlot2 = 9;
          }
        }

        // The third slot starts at 9 and steps past both other slots, wrapping after 11; two
        // rounds cover every order. Example: slots 9 and 10 make it 9, then 10, then 11.
        int nameSlot3 = 9;
        if (nameSlot3 == nameSlot1) {
          nameSlot3++;
        }
        if (nameSlot3 > 11) {
          nameSlot3 = 9;
        }
        if (nameSlot3 == nameSlot2) {
          nameSlot3++;
        }
        if (nameSlot3 > 11) {
          nameSlot3 = 9;
        }
        if (nameSlot3 == nameSlot1) {
          nameSlot3++;
        }
        if (nameSlot3 > 11) {
          nameSlot3 = 9;
        }
        if (nameSlot3 == nameSlot2) {
          nameSlot3++;
        }
        if (nameSlot3 > 11) {
          nameSlot3 = 9;
        }

        // Empty rows take the names in slot order. The slots shift after each use, so each rival
        // name appears once.
        if (firstPlaceName == "") {
          firstPlaceName = getText(getValue(nameSlot1));
          nameSlot1 = nameSlot2;
          nameSlot2 = nameSlot3;
        }
        if (secondPlaceName == "") {
          secondPlaceName = getText(getValue(nameSlot1));
          nameSlot1 = nameSlot2;
          nameSlot2 = nameSlot3;
        }
        if (thirdPlaceName == "") {
          thirdPlaceName = getText(getValue(nameSlot1));
          nameSlot1 = nameSlot2;
        }
        if (fourthPlaceName == "") {
          fourthPlaceName = getText(getValue(nameSlot1));
        }

        // Left hint text 4 when the cup may go on, 97 otherwise. update() reacts to the left key
        // in both cases, choosing the next screen from canContinue.
        if (canContinue) {
          setHints(4, 96, -1);
        } else {
          setHints(97, 96, -1);
        }
      } else if (currentScreen == 26) {
        backImage = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");

        String text = getText(170);

        // Place text 171 to 174 for first to fourth; any place beyond 3 uses 174.
        int n = 174;
        if (playerPlace == 3) {
          n = 173;
        }
        if (playerPlace == 2) {
          n = 172;
        }
        if (playerPlace == 1) {
          n = 171;
        }

        // Backslash N in the built text makes wrapText break, giving the place, a blank line, then
        // label 67 and the best lap.
        text = text + " " + getText(n) + "\\N\\N";
        text = text + getText(67) + "\\N";
        // Best lap as m:ss:tt, with seconds and ticks padded to two digits.
        text = text + bestLapMinutes + ":";
        if (bestLapSeconds < 10) {
          text = text + "0";
        }
        text = text + bestLapSeconds + ":";
        if (bestLapTicks < 10) {
          text = text + "0";
        }
        textLines = wrapText(text + bestLapTicks, width - 10, 0, 0, 0);

        setHints(-1, 96, -1);
      } else if (currentScreen == 25) {
        backImage = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");

        // tick() raises value 6 before entering this screen when a challenge is passed, so value 6
        // above 4 means the last challenge was just won. Unlock level 4 then becomes 5 and
        // bikeUpgraded shows the extra lines.
        if (challengePassed) {
          bikeUpgraded = false;
          if (getValue(6) <= 4) {
            textLines = wrapTextById(186, width - 10, 0);
          } else {
            textLines = wrapTextById(184, width - 10, 0);
            if (getValue(12) == 4) {
              setValue(12, 5);
              saveRecords();
              bikeUpgraded = true;
            }
          }
          setHints(4, 96, -1);
        } else {
          textLines = wrapTextById(185, width - 10, 0);
          setHints(97, 96, -1);
        }
      } else if (currentScreen == 16) {
        backImage = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");
        // tick() has already advanced trackNumber, so it equals a cup end right after that cup's
        // last track. Each cup end picks its own variant of the cup image.
        if (trackNumber == firstCupEnd) {
          screenImage1 = loadImageVariant("CUP0", "CUP3");
        } else if (trackNumber == secondCupEnd) {
          screenImage1 = loadImageVariant("CUP0", "CUP2");
        } else if (trackNumber == thirdCupEnd) {
          screenImage1 = loadImageVariant("CUP0", "CUP1");
        } else {
          screenImage1 = loadImage("CUP0");
        }

        textLines = wrapTextById(183, width - 10, 0);
        setHints(4, 96, -1);
      } else if (currentScreen == 15) {
        backImage = loadImage("BACK1");
        screenImage1 = loadImage("TRACKS");
        screenImage2 = loadImage("LOCK");
        screenImage3 = null;

        // Defaults: modes 4 and 5 override the track, and mode 5 also the lap and rival counts.
        trackNumber = 1;
        lapCount = 4;
        opponentCount = 3;
        if (gameMode == 2) {
          lapCount = 4;
        } else if (gameMode == 4) {
          // Cup mode resumes at the saved track in value 5. The cup image beside the preview shows
          // which cup that track belongs to.
          trackNumber = getValue(5);
          if (trackNumber < firstCupEnd) {
            screenImage3 = loadImageVariant("CUP0", "CUP3");
          } else if (trackNumber < secondCupEnd) {
            screenImage3 = loadImageVariant("CUP0", "CUP2");
          } else if (trackNumber < thirdCupEnd) {
            screenImage3 = loadImageVariant("CUP0", "CUP1");
          } else {
            screenImage3 = loadImage("CUP0");
          }
          lapCount = 4;
        }

        // Challenge mode draws a track from those unlocked by value 12, using firstCupEnd - 1,
        // secondCupEnd - 1 or thirdCupEnd - 1 as the bound, or all tracks from level 3 up. Value 7
        // overrides this once a track was stored for the current challenge.
        if (gameMode == 5) {
          int level = getValue(12);
          if (level == 0) {
            trackNumber = 1 + nextRandom(firstCupEnd - 1);
          } else if (level == 1) {
            trackNumber = 1 + nextRandom(secondCupEnd - 1);
          } else if (level == 2) {
            trackNumber = 1 + nextRandom(thirdCupEnd - 1);
          } else {
            trackNumber = 1 + nextRandom(trackCount);
          }

          if (getValue(7) != -1) {
            trackNumber = getValue(7);
          }

          // The challenge level in value 6 sets the race: level 2 is a single lap with no rivals,
          // levels 1, 3 and 4 are three laps against three rivals.
          if (getValue(6) == 1) {
            lapCount = 3;
            opponentCount = 3;
          } else if (getValue(6) == 2) {
            lapCount = 1;
            opponentCount = 0;
          } else if (getValue(6) == 3) {
            lapCount = 3;
            opponentCount = 3;
          } else if (getValue(6) == 4) {
            lapCount = 3;
            opponentCount = 3;
          }
        }

        // Storing the track keeps the same challenge track if the player backs out and returns.
        setValue(7, trackNumber);
        saveRecords();
        setHints(4, 6, -1);
      } else if (currentScreen == 14) {
        // Unlock levels 0 and 1 allow 1 engine, levels 2 to 4 allow that many, and 5 or more allow
        // all five. The cursor starts on the best allowed engine.
        int level = getValue(12);
        int unlocked;
        if (level == 0) {
          unlocked = 1;
        } else if (level == 1) {
          unlocked = 1;
        } else if (level == 2) {
          unlocked = 2;
        } else if (level == 3) {
          unlocked = 3;
        } else if (level == 4) {
          unlocked = 4;
        } else {
          unlocked = 5;
        }

        bikeIndex = 0;
        suspensionIndex = 1;
        engineIndex = unlocked - 1;
        maxSuspensionIndex = 2;
        maxEngineIndex = 4;
        // Stat bars start at 0 and animTimer at -8, so render reveals the panels one by one as the
        // timer climbs.
        barWidthA = 0;
        barWidthB = 0;
        barWidthC = 0;
        animTimer = -8;

        backImage = loadImage("BACK1");
        screenImage1 = loadImage("B_ENGINE");
        screenImage2 = loadImage("B_BAR");
        screenImage3 = loadImage("B_SUSPENSION");
        screenImage4 = loadImage("LOCK");

        // The big bike draws through the shared frame buffer with the sheet chosen below.
        bikeSprite = newSprite("BIKE", 0, 0, bikeSpriteWidth, bikeSpriteHeight, 1);
        bikeSprite.setDirection(true);
        bikeSprite.renderer = frameBuffer;

        // Without recolour support every bike uses the first sheet; otherwise the sheet matches
        // bikeIndex.
        if (!recolorEnabled) {
          bikeSheet = loadSprite("BIKE1");
        } else {
          bikeSheet = loadIndexedSprite("BIKE1", "BIKE" + (bikeIndex + 1));
        }
        bikeSprite.atlas = bikeSheet;

        if (gameMode == 1 || gameMode == 2 || gameMode == 3) {
          setHints(4, 6, -1);
        }
      } else if (currentScreen == 12) {
        backImage = loadImage("BACK1");
        setHints(4, 6, -1);
      } else if (currentScreen == 10) {
        backImage = loadImage("BACK1");
        if (markedIndex != -1) {
          selectedIndex = markedIndex;
          selectionRestored = true;
        } else {
          selectionRestored = false;
        }
        setHints(-1, 96, -1);
      } else if (currentScreen == 19) {
        backImage = loadImage("BACK1");
        setHints(4, 6, -1);
        topicListShown = true;
        helpTopic = 0;
      } else if (currentScreen == 18) {
        backImage = loadImage("BACK1");
        setHints(-1, 6, -1);
        textLines = wrapTextById(150, width - 10, 16);
      } else if (currentScreen == 23) {
        backImage = loadImage("BACK1");
        setHints(4, 6, -1);

        String text = getText(190 + getValue(6) - 1);

        if (getValue(6) == 2 || getValue(6) == 4) {
          text = text + "\\N\\N" + getText(66) + "\\N";

          // best time of the track: four values per track, stored after value 12
          int recordSlot = (trackNumber - 1) * 4;

          int minutes = getValue(15 + recordSlot);
          if (minutes < 10) {
            text = text + "0" + minutes + ":";
          } else {
            text = text + "" + minutes + ":";
          }

          int seconds = getValue(14 + recordSlot);
          if (seconds < 10) {
            text = text + "0" + seconds + ":";
          } else {
            text = text + "" + seconds + ":";
          }

          int ticks = getValue(13 + recordSlot);
          if (ticks < 10) {
            text = text + "0" + ticks;
          } else {
            text = text + "" + ticks;
          }
        }

        textLines = wrapText(text, width - 10, 16, 0, 0);
      } else if (currentScreen == 24) {
        backImage = loadImage("BACK1");
        setHints(-1, 96, -1);
        textLines = wrapTextById(194, width - 10, 16);
      } else if (currentScreen == 20) {
        backImage = loadImage("BACK1");
        setHints(4, 6, -1);
        textLines = wrapTextById(154, width - 10, 16);
      } else if (currentScreen == 11) {
        backImage = loadImage("BACK1");
        setHints(4, 6, -1);
      } else if (currentScreen == 9) {
        backImage = loadImage("BACK1");
        setHints(-1, 96, -1);
      } else if (currentScreen == 13) { // race screen
        // Removes the skid lines of the previous race.
        resetRaceState();
        challengePassed = false;
        newRecord = false;
        lapsLed = 0;

        backImage = loadImage("TILES");
        tileMap = new TileMap(this, "L" + trackNumber, width, height, backImage);

        hasBottomBar = false;
        score = 0;
        gapDisplayTimer = 0;
        gapPlayerFirst = false;
        gapState = 0;
        markMinutes = 0;
        markSeconds = 0;
        markTicks = 0;
        gapMinutes = 0;
        gapSeconds = 0;
        gapTicks = 0;
        // -37 makes update's increment land on -36, where tick() waits for a key before the start
        // count.
        countdown = -37;

        setHints(1, 2, -1);

        if (!recolorEnabled) {
          motorSheet = loadSprite("MOTOR1");
        } else {
          motorSheet = loadIndexedSprite("MOTOR1", "MOTOR" + (bikeIndex + 1));
        }

        if (gameMode == 3) {
          markerImage = loadImage("B_POINTS");
        } else {
          markerImage = loadImage("B_SPEED");
        }

        iconImage = loadImage("I_ICONS");
        meterBack = loadImage("I_PANEL");
        meterFront = loadImage("I_PANEL2");
        digitSheet = loadImage("FIS");
        bigDigitSheet = loadImage("FIB");
        // The strips hold 6 and 14 glyph rows, so one row's height is the image height divided by
        // that count.
        bigDigitHeight = bigDigitSheet.getHeight() / 6;
        digitHeight = digitSheet.getHeight() / 14;
        screenImage1 = loadImage("GO");
        screenImage2 = loadImage("I_FLAG");

        // Track data: start position in pixels, start direction, grid spacing, then the bonus spot
        // count and positions.
        DataFile reader = findBundle("L" + trackNumber + "C");
        short startX = reader.readShort();
        short startY = reader.readShort();
        startDirection = reader.readByte();
        int racerSpacing = reader.readByte();
        bonusSpotCount = reader.readByte();

        if (bonusSpotCount == 0) {
          bonusActive = false;
          bonusDelay = 0;
        } else {
          bonusSpotX = new int[bonusSpotCount];
          bonusSpotY = new int[bonusSpotCount];
          bonusActive = true;
          for (int i = 0; i < bonusSpotCount; i++) {
            bonusSpotX[i] = reader.readShort();
            bonusSpotY[i] = reader.readShort();
          }
          if (bonusSpotCount > 1) {
            bonusIndex = nextRandom(bonusSpotCount);
          } else {
            bonusIndex = 0;
          }
          // The first bonus move comes after 300 ticks plus nextRandom(150).
          bonusDelay = 300 + nextRandom(150);
        }

        // road tile that replaces the start tile (13), by start direction
        int startTile = 0;
        if (startDirection == 0) {
          startTile = 42;
        }
        if (startDirection == 1) {
          startTile = 38;
        }
        if (startDirection == 2) {
          startTile = 44;
        }
        if (startDirection == 3) {
          startTile = 40;
        }

        // follow the road from the start cell and record a waypoint at every change of tile
        waypointCount = 0;
        // Cells are 8 pixels, so >> 3 turns pixels into cells and (cell << 3) + 4 gives a cell's
        // centre.
        int startCellX = startX >> 3;
        int startCellY = startY >> 3;
        int cellX = startCellX;
        int cellY = startCellY;
        waypointX[waypointCount] = (startCellX << 3) + 4;
        waypointY[waypointCount] = (startCellY << 3) + 4;

        // 4096 steps bound the walk if it never gets back to the start cell.
        for (int step = 0; step < 4096; step++) {
          int topLeft = tileMap.getCellAttribute(cellX - 1, cellY - 1);
          int left = tileMap.getCellAttribute(cellX - 1, cellY);
          int bottomLeft = tileMap.getCellAttribute(cellX - 1, cellY + 1);
          int top = tileMap.getCellAttribute(cellX, cellY - 1);
          int center = tileMap.getCellAttribute(cellX, cellY);
          int bottom = tileMap.getCellAttribute(cellX, cellY + 1);
          int topRight = tileMap.getCellAttribute(cellX + 1, cellY - 1);
          int right = tileMap.getCellAttribute(cellX + 1, cellY);
          int bottomRight = tileMap.getCellAttribute(cellX + 1, cellY + 1);

          // The start cell is treated as the straight road tile for the start direction.
          if (center == 13) {
            center = startTile;
          }

          int prevCellX = cellX;
          int prevCellY = cellY;

          // Neighbouring start tiles count as road only after the first three steps. Before that
          // they stay 13, below the road range, so the walk cannot step straight back onto the
          // start.
          if (step > 2) {
            if (left == 13) {
              left = startTile;
            }
            if (top == 13) {
              top = startTile;
            }
            if (bottom == 13) {
              bottom = startTile;
            }
            if (right == 13) {
              right = startTile;
            }
          }

          // Road tiles 38..45 are eight directions 128 heading units apart: 38 points right, 40
          // down, 42 left, 44 up, and the odd ones diagonally. Neighbours are tried clockwise from
          // the right, and each is skipped when the centre tile points away from it, so the walk
          // never turns back.
          if (right >= 38 && center != 41 && center != 42 && center != 43) {
            cellX++;
          } else if (bottomRight >= 38 && center != 42 && center != 43 && center != 44) {
            cellX++;
            cellY++;
          } else if (bottom >= 38 && center != 43 && center != 44 && center != 45) {
            cellY++;
          } else if (bottomLeft >= 38 && center != 44 && center != 45 && center != 38) {
            cellX--;
            cellY++;
          } else if (left >= 38 && center != 45 && center != 38 && center != 39) {
            cellX--;
          } else if (topLeft >= 38 && center != 38 && center != 39 && center != 40) {
            cellX--;
            cellY--;
          } else if (top >= 38 && center != 41 && center != 40 && center != 39) {
            cellY--;
          } else if (topRight >= 38 && center != 42 && center != 41 && center != 40) {
            cellX++;
            cellY--;
          }

          // A waypoint is written at every change of tile. A new straight tile (38, 40, 42 or 44)
          // puts it on the new cell; any other change puts it on the cell just left.
          int nextTile = tileMap.getCellAttribute(cellX, cellY);
          if (nextTile != center) {
            waypointTile[waypointCount] = center;
            waypointCount++;
            if (nextTile != 38 && nextTile != 42 && nextTile != 44 && nextTile != 40) {
              waypointX[waypointCount] = (prevCellX << 3) + 4;
              waypointY[waypointCount] = (prevCellY << 3) + 4;
            } else {
              waypointX[waypointCount] = (cellX << 3) + 4;
              waypointY[waypointCount] = (cellY << 3) + 4;
            }
          }

          // Back at the start the loop closes: the final waypoint copies the first, so the last
          // segment ends where segment 0 begins.
          if (cellX == startCellX && cellY == startCellY) {
            waypointX[waypointCount] = waypointX[0];
            waypointY[waypointCount] = waypointY[0];
            break;
          }
        }

        // half width of the road on this track
        int sideOffset = 80;
        if (trackNumber == 1) {
          sideOffset = 60;
        }
        if (trackNumber == 2) {
          sideOffset = 80;
        }
        if (trackNumber == 3) {
          sideOffset = 60;
        }
        if (trackNumber == 4) {
          sideOffset = 55;
        }
        if (trackNumber == 5) {
          sideOffset = 50;
        }
        if (trackNumber == 6) {
          sideOffset = 60;
        }
        if (trackNumber == 7) {
          sideOffset = 50;
        }
        if (trackNumber == 8) {
          sideOffset = 60;
        }

        // diagonal component: sideOffset / sqrt(2)
        int diagonalOffset = sideOffset * 181 / 256;

        // Example: sideOffset 60 gives diagonalOffset 42. A waypoint's side offset is the sum of
        // the offsets of the segment before and after it, so after tile 38 and before tile 40 it
        // is (60, -60), pushed out at the corner.
        for (int waypoint = 0; waypoint <= waypointCount; waypoint++) {
          int px = 0;
          int py = 0;

          if (waypoint != 0) {
            // Offset for the segment that ends here. Rightward tile 38 puts the outer side above
            // (y - sideOffset), and each other direction rotates that by 45 degrees per step.
            switch (waypointTile[waypoint - 1]) {
              case 38:
                py = -sideOffset;
                break;
              case 39:
                px = diagonalOffset;
                py = -diagonalOffset;
                break;
              case 40:
                px = sideOffset;
                break;
              case 41:
                px = diagonalOffset;
                py = diagonalOffset;
                break;
              case 42:
                py = sideOffset;
                break;
              case 43:
                px = -diagonalOffset;
                py = diagonalOffset;
                break;
              case 44:
                px = -sideOffset;
                break;
              case 45:
                px = -diagonalOffset;
                py = -diagonalOffset;
                break;
              default:
                break;
            }
          }

          if (waypoint != waypointCount) {
            // Segment length in pixels by integer square root; points 24 and 32 apart give 40.
            int dx = waypointX[waypoint + 1] - waypointX[waypoint];
            int dy = waypointY[waypoint + 1] - waypointY[waypoint];
            int distance = dx * dx + dy * dy;
            if (distance != 0) {
              distance = isqrt(distance);
            }
            segmentLength[waypoint] = distance;

            switch (waypointTile[waypoint]) {
              case 38:
                py += -sideOffset;
                break;
              case 39:
                px += diagonalOffset;
                py += -diagonalOffset;
                break;
              case 40:
                px += sideOffset;
                break;
              case 41:
                px += diagonalOffset;
                py += diagonalOffset;
                break;
              case 42:
                py += sideOffset;
                break;
              case 43:
                px += -diagonalOffset;
                py += diagonalOffset;
                break;
              case 44:
                px += -sideOffset;
                break;
              case 45:
                px += -diagonalOffset;
                py += -diagonalOffset;
                break;
              default:
                break;
            }
          }

          // The first and last waypoints have only one segment, so an axis offset is lengthened by
          // diagonalOffset to match the width at corners. Example: (0, -60) becomes (0, -102).
          if (waypoint == 0 || waypoint == waypointCount) {
            if (px == 0) {
              if (py < 0) {
                py -= diagonalOffset;
              } else {
                py += diagonalOffset;
              }
            } else if (py == 0) {
              if (px < 0) {
                px -= diagonalOffset;
              } else {
                px += diagonalOffset;
              }
            }
          }

          // Outer points lie on the offset side and edge points opposite; each sector's
          // quadrilateral spans both.
          outerX[waypoint] = waypointX[waypoint] + px;
          outerY[waypoint] = waypointY[waypoint] + py;
          edgeX[waypoint] = waypointX[waypoint] - px;
          edgeY[waypoint] = waypointY[waypoint] - py;
        }

        // Orders each sector's corners. If the diagonals edge[s+1]-outer[s] and edge[s]-outer[s+1]
        // cross, the corners edge[s+1], edge[s], outer[s], outer[s+1] form a simple quadrilateral;
        // otherwise updateCar swaps the two edge corners.
        for (int sector = 0; sector < waypointCount; sector++) {
          int nextRightX = edgeX[sector + 1];
          int nextRightY = edgeY[sector + 1];
          int rightX = edgeX[sector];
          int rightY = edgeY[sector];
          if (segmentsIntersect(nextRightX, nextRightY, outerX[sector], outerY[sector],
              rightX, rightY, outerX[sector + 1], outerY[sector + 1])) {
            sectorFlipped[sector] = false;
          } else {
            sectorFlipped[sector] = true;
          }
        }

        lapMessageTimer = 0;
        motorWidth = 40;
        motorHeight = 64;
        recordFlashTimer = 0;
        messageId = -1;
        messageTimer = 0;
        clockMinutes = 0;
        clockSeconds = 0;
        clockTicks = 0;
        recordMinutes = 0;
        recordSeconds = 0;
        recordTicks = 0;
        lapMinutes = 0;
        lapSeconds = 0;
        lapTicks = 0;
        bestLapMinutes = -1;
        bestLapSeconds = -1;
        bestLapTicks = -1;

        if (gameMode == 2) {
          // time limit from the best time plus five seconds per lap
          int recordSlot = (trackNumber - 1) * 4;
          clockMinutes = getValue(15 + recordSlot);
          clockSeconds = getValue(14 + recordSlot);
          clockTicks = 0;
          // With no saved record (-1 minutes), the limit is one minute per lap.
          if (clockMinutes == -1) {
            clockMinutes = 1 * lapCount;
            clockSeconds = 0;
          } else {
            // Example: a record of 1:20 over 3 laps gives 25 * 3 = 75 seconds and 3 minutes, which
            // normalise to 4:15.
            clockSeconds += 5;
            clockSeconds *= lapCount;
            clockMinutes *= lapCount;
            clockMinutes += clockSeconds / 60;
            clockSeconds %= 60;
          }
        }

        paused = false;
        raceFinished = false;
        finishCounter = 0;
        // The player is car 0 and starts counted as last.
        carCount = opponentCount + 1;
        playerIndex = 0;
        playerPlace = carCount;

        // place the racers on the grid behind each other
        int gridOffset = 3 * racerSpacing >> 1;
        // Example: spacing 16 gives gridOffset 24, so four cars sit 24 and 8 pixels either side of
        // the start. For directions 1 and 3 the offset and spacing flip sign. Directions 0 and 1
        // spread the cars along y, 2 and 3 along x.
        int gridX = startX;
        int gridY = startY;
        if (startDirection <= 1) {
          if (startDirection == 0) {
            gridY -= gridOffset;
          } else {
            gridY += gridOffset;
            racerSpacing = -racerSpacing;
          }
        } else if (startDirection == 2) {
          gridX -= gridOffset;
        } else {
          gridX += gridOffset;
          racerSpacing = -racerSpacing;
        }

        sectorsVisited = new boolean[carCount][waypointCount];
        for (int i = 0; i < carCount; i++) {
          boostTimer[i] = 0;
          for (int j = 0; j < waypointCount; j++) {
            sectorsVisited[i][j] = false;
          }

          sprites[i] = newSprite("MOTOR", 0, 0, motorWidth, motorHeight, 1);
          if (i != playerIndex && recolorEnabled) {
            // Rival colours follow the player's choice: rival i gets variant ((bikeIndex + i) & 3)
            // + 1, which for i from 1 to 3 always differs from the player's bikeIndex + 1.
            int color = (bikeIndex + i & 3) + 1;
            sprites[i].atlas = recolorSprite(motorSheet, "MOTOR" + color);
          } else {
            sprites[i].atlas = motorSheet;
          }
          sprites[i].renderer = frameBuffer;
          // Only layer 0 shows; the player's sprite also gets layer 1 after the loop.
          for (int j = 0; j < 10; j++) {
            sprites[i].setLayerVisible(j, false);
          }
          sprites[i].setLayerVisible(0, true);
          sprites[i].setDirection(true);

          jumpPower[i] = 0;
          speed[i] = 0;

          int engine = barWidthA;
          int handling = barWidthB;
          int suspension = barWidthC;
          if (i != playerIndex) {
            // opponents get stronger on later tracks
            int base = trackNumber * 128 / (trackCount - 1);
            if (trackNumber < 2) {
              engine = base + (nextRandom(28) + 12);
            } else if (trackNumber < 4) {
              engine = base + (nextRandom(34) + 12);
            } else if (trackNumber < 5) {
              engine = base + (nextRandom(38) + 12);
            } else {
              engine = base + (nextRandom(40) + 12);
            }
            if (engine < 32) {
              engine = 32;
            }
            if (engine > 255) {
              engine = 255;
            }

            int base2 = trackNumber * 128 / (trackCount - 1);
            if (trackNumber < 2) {
              handling = base2 + (nextRandom(28) + 12);
            } else if (trackNumber < 4) {
              handling = base2 + (nextRandom(34) + 15);
            } else if (trackNumber < 5) {
              handling = base2 + (nextRandom(38) + 17);
            } else {
              handling = base2 + (nextRandom(40) + 20);
            }
            if (handling < 32) {
              handling = 32;
            }
            if (handling > 255) {
              handling = 255;
            }

            int base3 = trackNumber * 128 / (trackCount - 1);
            if (trackNumber < 2) {
              suspension = base3 + (nextRandom(28) + 12);
            } else if (trackNumber < 4) {
              suspension = base3 + (nextRandom(34) + 15);
            } else if (trackNumber < 5) {
              suspension = base3 + (nextRandom(38) + 17);
            } else {
              suspension = base3 + (nextRandom(40) + 20);
            }
            if (suspension < 32) {
              suspension = 32;
            }
            if (suspension > 255) {
              suspension = 255;
            }
          }

          // Stats 0..255 map to acceleration 14..20, top speed 1536..1792 and turn rate 12..17.
          // Example: 255, 128 and 128 give 20, 1664 and 14.
          acceleration[i] = 14 + 6 * engine / 255;
          maxSpeed[i] = 1536 + 256 * handling / 255;
          lookAhead[i] = 512 + nextRandom(4608);
          turnRate[i] = 12 + 5 * suspension / 255;
          if (i != playerIndex) {
            // Rivals also gain 10/60 per track after the first; track 4 multiplies acceleration
            // and turn rate by 90/60.
            int bonus = (trackNumber - 1) * 10;
            acceleration[i] = (60 + bonus) * acceleration[i] / 60;
            turnRate[i] = (60 + bonus) * turnRate[i] / 60;
          }
          if (maxSpeed[i] > 1792) {
            maxSpeed[i] = 1792;
          }

          // Start heading and sprite frame per direction. Frames cover one half of the turn, and
          // flippedX mirrors them for the other.
          if (startDirection == 0) {
            heading[i] = 768;
            sprites[i].frameIndex = 4;
            sprites[i].flippedX = true;
          } else if (startDirection == 1) {
            heading[i] = 256;
            sprites[i].frameIndex = 4;
            sprites[i].flippedX = false;
          } else if (startDirection == 2) {
            heading[i] = 0;
            sprites[i].frameIndex = 0;
            sprites[i].flippedX = false;
          } else {
            heading[i] = 512;
            sprites[i].frameIndex = 8;
            sprites[i].flippedX = false;
          }
          sprites[i].advance();

          airFrame[i] = 0;
          posX[i] = gridX << 8;
          posY[i] = gridY << 8;
          altitude[i] = 0;
          bumpOffset[i] = 0;
          groundHeight[i] = 0;
          rampLevel[i] = 0;
          motorStall[i] = 0;
          lastDirX[i] = 0;
          crashTimer[i] = -1;
          impulseX[i] = 0;
          impulseY[i] = 0;
          sectorIndex[i] = 0;
          // The lap counter starts at 1 and rises on each full tour, so it shows the lap being
          // driven.
          lapsDone[i] = 1;
          sectorProgress[i] = 0;

          if (startDirection <= 1) {
            gridY += racerSpacing;
          } else {
            gridX += racerSpacing;
          }
        }
        sprites[playerIndex].setLayerVisible(1, true);
        // Sets every respawn point to the car's grid position before any sector is found.
        startRace();

        int size = width;
        if (size < height) {
          size = height;
        }
        dustIndex = 0;
        // Speed-line streaks get length size / 16 plus nextRandom(size / 16), at random spots in a
        // square of the screen's larger side.
        for (int i = 0; i < rayCount; i++) {
          int minSize = size >> 4;
          rayLength[i] = minSize + nextRandom(minSize);
          rayX[i] = nextRandom(size);
          rayY[i] = nextRandom(size);
        }

        // The camera starts centred on the player's car.
        tileMap.setPosition((posX[playerIndex] >> 8) - (width >> 1), (posY[playerIndex] >> 8) - (height >> 1));

        // Intro text over the start panel: the time limit in mode 2, otherwise text 160 plus
        // nextRandom(3).
        if (gameMode == 2) {
          String limitText = getText(175);
          limitText = limitText + " " + clockMinutes + ":";
          if (clockSeconds < 10) {
            limitText = limitText + "0";
          }
          limitText = limitText + clockSeconds + ":";
          if (clockTicks < 10) {
            limitText = limitText + "0";
          }
          textLines = wrapText(limitText + clockTicks, width - 26, 16, 0, 0);
        } else {
          textLines = wrapTextById(160 + nextRandom(3), width - 26, 16);
        }

        playMusic(3);
      }
      running = true;
    }

	
	/**
	 * Stops the current tune, if any, and records that none is playing.
	 */
	private void stopMusic() {
		if(currentMusic != -1) {
			musicPlayers[currentMusic].stopAndDetach();
			currentMusic = -1;
		}
	}
	
	/**
	 * Starts the tune in a slot unless it is already playing, stopping any other tune first. A
	 * tune starts only with sound on in music mode, so in effects mode or with sound off the call
	 * just stops the music. Slots 0 and 3 are passed -1 and slots 1 and 2 are passed 1.
	 */
	private void playMusic(int slot) {
		// Slot -1 never matches here, so it always reaches stopMusic.
		if(slot == currentMusic && slot != -1) {
			return;
		}
		
		stopMusic();
		
		if(currentMusic == -1) {
			if(soundMode == 1 && slot != -1 && soundOn) {
				if(slot != 0 && slot != 3) {
					musicPlayers[slot].playLooped(1);
				} else {
					musicPlayers[slot].playLooped(-1);
				}
				
				currentMusic = slot;
			}
		}
	}

	// Particles (positions and velocities in 8.8 fixed point)
	

	public void stepParticles() {
		// Moves each live particle by its velocity and shortens its life; at life 0 it stops and
		// is no longer drawn.
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				particleX[particle] += particleVelX[particle];
				particleY[particle] += particleVelY[particle];
				particleLife[particle]--;
			}
		}
	}
	
	/**
	 * Like stepParticles, but adds 48 to the vertical speed each tick, 0.1875 pixel per tick
	 * squared in 8.8, so menu debris falls.
	 */
	public void stepParticlesWithGravity() {
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				particleX[particle] += particleVelX[particle];
				particleY[particle] += particleVelY[particle];
				particleVelY[particle] += 48;
				particleLife[particle]--;
			}
		}
	}
	
	/**
	 * Draws each live particle as one pixel in screen coordinates, without scroll.
	 */
	public void paintParticles(Graphics g) {
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				g.setColor(particleColors[particle]);
				g.fillRect(particleX[particle] >> 8, particleY[particle] >> 8, 1, 1);
			}
		}
	}
	
	/**
	 * Draws skid lines and particles in world coordinates shifted by the map scroll, so they stay
	 * fixed to the road.
	 */
	public void paintWithOffset(Graphics g, int offsetX, int offsetY) {
		g.setClip(0, 0, width, height);
		
		for(int line = 0; line < lineCount; ++line) {
			if(lineX1[line] != -1) {
				g.setColor(lineColors[line]);
				g.drawLine(lineX1[line] - offsetX, lineY1[line] - offsetY, lineX2[line] - offsetX, lineY2[line] - offsetY);
			}
		}
		
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				g.setColor(particleColors[particle]);
				g.fillRect((particleX[particle] >> 8) - offsetX, (particleY[particle] >> 8) - offsetY, 1, 1);
			}
		}
	}
	
	/**
	 * Empties every skid slot by setting its coordinates to -1, the marker paintWithOffset skips.
	 */
	public void clearLines() {
		lineCursor = 0;
		for(int line = 0; line < lineCount; ++line) {
			lineColors[line] = baseColor;
			lineX1[line] = -1;
			lineY1[line] = -1;
			lineX2[line] = -1;
			lineY2[line] = -1;
		}
	}
	
	/**
	 * Kills every particle by setting its life to 0 and restarts the write cursor.
	 */
	public void clearParticles() {
		particleCursor = 0;
		for(int particle = 0; particle < particleCount; ++particle) {
			particleColors[particle] = baseColor;
			particleLife[particle] = 0;
			particleX[particle] = -1;
			particleY[particle] = -1;
			particleVelX[particle] = -1;
			particleVelY[particle] = -1;
		}
	}
	
	/**
	 * Writes two particles into the ring at particleCursor, overwriting the oldest once full. Each
	 * gets a random colour from the chosen set and a position within about two pixels of the
	 * point. Its velocity is the given one plus nextRandom of it in the same direction, divided by
	 * 7. Lifetime is 5 plus nextRandom(10) for dust, 15 plus nextRandom(20) for the alternate set.
	 */
	public void emitParticles(int worldX, int worldY, int velX, int velY, boolean altColor, boolean redPreset) {
		// 6 << 8 raises the source 6 pixels in 8.8 units.
		worldY = worldY - (6 << 8);
		
		int baseColor = this.baseColor;
		int color1 = this.color1;
		int color2 = this.color2;
		int color3 = this.color3;
		int minLife = 5;
		int lifeSpread = 10;
		
		if(altColor) {
			baseColor = this.altBaseColor;
			color1 = this.altColor1;
			color2 = this.altColor2;
			color3 = this.altColor3;
			minLife = 15;
			lifeSpread = 20;
		}
		
		// The red preset overrides either colour set; updateCar uses it for boosting cars.
		if(redPreset) {
			baseColor = 0xff0000;
			color1 = 0xff8000;
			color2 = 0xff4020;
			color3 = 0xffff00;
		}
		
		for(int count = 2; count > 0; --count) {
			int randColor = nextRandom(256);
			if(randColor < 64) {
				particleColors[particleCursor] = baseColor;
			} else if(randColor < 128) {
				particleColors[particleCursor] = color1;
			} else if(randColor < 192) {
				particleColors[particleCursor] = color2;
			} else {
				particleColors[particleCursor] = color3;
			}
			
			// 4 << 8 and 2 << 8 are 4 and 2 pixels in 8.8 units.
			particleX[particleCursor] = worldX + nextRandom(4 << 8) - (2 << 8);
			particleY[particleCursor] = worldY + nextRandom(4 << 8) - (2 << 8);
			
			int randVelX = nextRandom(velX);
			int newVelX;
			if(velX > 0) {
				newVelX = velX + randVelX;
			} else {
				newVelX = velX - randVelX;
			}
			
			particleVelX[particleCursor] = newVelX / 7;
			
			int randVelY = nextRandom(velY);
			int newVelY;
			if(velY > 0) {
				newVelY = velY + randVelY;
			} else {
				newVelY = velY - randVelY;
			}
			// The vertical part loses an eighth before the division; e.g. 800 becomes 700 and then
			// 100 after / 7.
			newVelY -= newVelY >> 3;
			
			particleVelY[particleCursor] = newVelY / 7;
			particleLife[particleCursor] = minLife + nextRandom(lifeSpread);
			
			particleCursor++;
			if(particleCursor >= particleCount) {
				particleCursor = 0;
			}
		}
	}
	
	/**
	 * Adds a skid line between two pixel points with a random one of the four base colours, each
	 * end jittered by a couple of pixels. Once all lineCount slots are used, the oldest line is
	 * overwritten.
	 */
	public void addLine(int x1, int y1, int x2, int y2) {
		int random = nextRandom(256);
		if(random < 64) {
			lineColors[lineCursor] = baseColor;
		} else if(random < 128) {
			lineColors[lineCursor] = color1;
		} else if(random < 192) {
			lineColors[lineCursor] = color2;
		} else {
			lineColors[lineCursor] = color3;
		}
		
		lineX1[lineCursor] = x1 + nextRandom(4) - 2;
		lineY1[lineCursor] = y1 + nextRandom(4) - 2;
		lineX2[lineCursor] = x2 + nextRandom(4) - 2;
		lineY2[lineCursor] = y2 + nextRandom(4) - 2;
		
		lineCursor++;
		if(lineCursor >= lineCount) {
			lineCursor = 0;
		}
	}
	
	/**
	 * Orientation test comparing the two terms of the cross product of (p2 - p1) and (p3 - p2);
	 * collinear points give false. Example: (0,0), (1,0), (1,1) gives 0 < 1, true.
	 */
	public static boolean isCounterClockwise(int x1, int y1, int x2, int y2, int x3, int y3) {
		if((y2 - y1)*(x3 - x2) < (y3 - y2)*(x2 - x1)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Segments p1-p2 and p3-p4 cross when each segment's end points lie on different sides of the
	 * other's line. Race setup uses it to order sector corners.
	 */
	public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return(isCounterClockwise(x1, y1, x2, y2, x3, y3) != isCounterClockwise(x1, y1, x2, y2, x4, y4) &&
				isCounterClockwise(x3, y3, x4, y4, x1, y1) != isCounterClockwise(x3, y3, x4, y4, x2, y2));
	}
	
	/**
	 * Drops keys held while the canvas was away.
	 */
	public void onResume() {
		clearKeys();
	}
	
	/**
	 * Pauses the race when the canvas is hidden and shows the bottom bar; other screens keep
	 * running as they were.
	 */
	public void onHide() {
		if(currentScreen == 13) {
			clearKeys();
			paused = hasBottomBar = true;
		}
	}

    private short[] sectorTable;

    // The race is over: 1 plays the lose tune, 2 the win tune.
    private void endRace(int result) {
        // Cars brake from their next updateCar, and tick() then runs the finish sequence.
        raceFinished = true;
        if (currentScreen == 13) {
            playMusic(result);
        }
    }

    // Moves one car for one tick; returns false while the car is in its crash animation.
    private boolean updateCar(int car) {
        // In the air, jumpPower drains 384 per tick and lifts altitude by four times half of it,
        // at most 8192 per tick. Example: 1600 becomes 1216 and adds 2432. The landing follows
        // when altitude falls back to groundHeight.
        if (jumpPower[car] > 0) {
            jumpPower[car] -= 384;
            if (jumpPower[car] <= 0) {
                jumpPower[car] = 0;
            }
            int lift = jumpPower[car] >> 1;
            if (lift > 2048) {
                lift = 2048;
            }
            altitude[car] += lift * 4;
        } else {
            // The crash animation advances on even countdown ticks only, showing frames 28..33,
            // and after 20 steps the car respawns.
            if (crashTimer[car] > -1) {
                if ((countdown & 1) == 0) {
                    sprites[car].ticksLeft = 2;
                    if (crashTimer[car] >= 6) {
                        sprites[car].frameIndex = 33;
                    } else {
                        sprites[car].frameIndex = 28 + crashTimer[car];
                    }
                    crashTimer[car]++;
                    if (crashTimer[car] >= 20) {
                        // put the car back on the track
                        crashTimer[car] = -32;
                        // On a ramp the x position is kept and only y resets.
                        if (rampLevel[car] <= 0) {
                            posX[car] = trackX[car] << 8;
                        }
                        posY[car] = trackY[car] << 8;
                        // The car respawns at a quarter of its top speed, facing along the road
                        // tile under the respawn point.
                        speed[car] = maxSpeed[car] >> 2;
                        switch (tileMap.getCellAttribute(trackX[car] >> 3, trackY[car] >> 3)) {
                            case 38:
                                heading[car] = 256;
                                break;
                            case 39:
                                heading[car] = 384;
                                break;
                            case 40:
                                heading[car] = 512;
                                break;
                            case 41:
                                heading[car] = 640;
                                break;
                            case 42:
                                heading[car] = 768;
                                break;
                            case 43:
                                heading[car] = 896;
                                break;
                            case 44:
                                heading[car] = 0;
                                break;
                            case 45:
                                heading[car] = 128;
                                break;
                            default:
                                break;
                        }
                        // Sprite frame from heading: adding 32 rounds to the nearest of 16
                        // directions, 64 units each. Directions 0..8 use the frame directly and
                        // 9..15 mirror frame 16 - direction. Example: heading 768 gives 12, frame
                        // 4 mirrored.
                        int respawnHeading = heading[car];
                        respawnHeading += 32;
                        int direction = respawnHeading >> 6;
                        if (direction < 9) {
                            sprites[car].frameIndex = direction;
                            sprites[car].flippedX = false;
                        } else {
                            sprites[car].frameIndex = 16 - direction;
                            sprites[car].flippedX = true;
                        }
                        if (car == playerIndex && !raceFinished) {
                            tileMap.setPosition(trackX[car] - (width >> 1), trackY[car] - (height >> 1));
                        }
                    }
                    sprites[car].advance();
                }
                // false tells tick() the player did not move, so the camera skips following this
                // tick.
                return false;
            }
            // Grace counter of a respawned car climbs back to -1.
            if (crashTimer[car] < -1) {
                crashTimer[car]++;
            }
        }
        boolean goingWrongWay = false;
        int turnStep = 0;
        boolean turnLeft = false;
        boolean turnRight = false;
        int spriteOverride = -1;
        // Movement below uses the speed from before this tick's throttle changes it.
        int moveSpeed = speed[car];
        if (jumpPower[car] == 0) {
            boolean accelerate;
            boolean brake;
            if (car == playerIndex) {
                turnLeft = leftHeld;
                turnRight = rightHeld;
                // During a boost the player's throttle is forced on and the held-key flags are
                // rewritten to match.
                if (boostTimer[car] <= 0) {
                    accelerate = upHeld;
                    brake = downHeld;
                } else {
                    upHeld = true;
                    downHeld = false;
                    accelerate = true;
                    brake = false;
                }
            } else {
                // computer car: steer towards the direction of the tile ahead
                int degrees = heading[car] * 360 >> 10;
                int sinX = sin(degrees);
                int sinY = sin(degrees - 90);
                int aheadX = sinX * lookAhead[car] >> 8;
                int aheadY = sinY * lookAhead[car] >> 8;
                // >> 11 turns the 8.8 point ahead into a map cell. The point lies lookAhead units
                // along sin(degrees) and sin(degrees - 90).
                int aheadTile = tileMap.getCellAttribute(posX[car] + aheadX >> 11, posY[car] + aheadY >> 11);
                int currentHeading = heading[car];
                int targetHeading = currentHeading;
                // Tile families 1..8, 14..21, 22..29, 30..37 and 38..45 each list the eight
                // headings in order, 128 apart. Ramp tiles 9 and 11 count as rightward, 10 and 12
                // as leftward.
                switch (aheadTile) {
                    case 1:
                    case 9:
                    case 11:
                    case 14:
                    case 22:
                    case 30:
                    case 38:
                        targetHeading = 256;
                        break;
                    case 2:
                    case 15:
                    case 23:
                    case 31:
                    case 39:
                        targetHeading = 384;
                        break;
                    case 3:
                    case 16:
                    case 24:
                    case 32:
                    case 40:
                        targetHeading = 512;
                        break;
                    case 4:
                    case 17:
                    case 25:
                    case 33:
                    case 41:
                        targetHeading = 640;
                        break;
                    case 5:
                    case 10:
                    case 12:
                    case 18:
                    case 26:
                    case 34:
                    case 42:
                        targetHeading = 768;
                        break;
                    case 6:
                    case 19:
                    case 27:
                    case 35:
                    case 43:
                        targetHeading = 896;
                        break;
                    case 7:
                    case 20:
                    case 28:
                    case 36:
                    case 44:
                        targetHeading = 0;
                        break;
                    case 8:
                    case 21:
                    case 29:
                    case 37:
                    case 45:
                        targetHeading = 128;
                        break;
                    case 13:
                        if (startDirection == 0) {
                            targetHeading = 768;
                        } else if (startDirection == 1) {
                            targetHeading = 256;
                        } else if (startDirection == 2) {
                            targetHeading = 0;
                        } else {
                            targetHeading = 512;
                        }
                        break;
                    default:
                        break;
                }
                turnLeft = false;
                turnRight = false;
                accelerate = false;
                brake = false;
                // Turns toward the target the short way round. A difference under 512 is turned
                // directly, a larger one the other way across the 0/1023 wrap. Example: heading
                // 100 and target 896 give -796, so the car turns left and wraps down through 1023.
                int difference = currentHeading - targetHeading;
                int distance = difference;
                if (distance < 0) {
                    distance = -distance;
                }
                // Within 15 units a computer car drives straight at full throttle. For larger
                // differences it accelerates under 128, brakes above 256, coasts in between, and
                // always accelerates while slower than 256.
                if (distance > 15) {
                    if (distance < 512) {
                        if (difference > 0) {
                            turnLeft = true;
                        } else {
                            turnRight = true;
                        }
                    } else if (difference < 0) {
                        turnLeft = true;
                    } else {
                        turnRight = true;
                    }
                    if (distance < 128) {
                        accelerate = true;
                    } else if (distance >= 192 && distance > 256) {
                        brake = true;
                    }
                    if (speed[car] < 256) {
                        accelerate = true;
                    }
                } else {
                    accelerate = true;
                }
            }
            // After the finish every car, the player's too, only brakes.
            if (raceFinished) {
                turnLeft = false;
                turnRight = false;
                accelerate = false;
                brake = true;
            }
            // Steering needs motion and altitude below 3328. The step scales with speed but is at
            // least half the turn rate; rate 16 at half top speed gives 8, the minimum. & 0x3ff
            // wraps the heading into 0..1023.
            if (((turnLeft || turnRight) & (altitude[car] < 3328)) && speed[car] > 0) {
                turnStep = turnRate[car] * speed[car] / maxSpeed[car];
                int minStep = turnRate[car] / 2;
                if (minStep < 1) {
                    minStep = 1;
                }
                if (turnStep < minStep) {
                    turnStep = minStep;
                }
                if (turnLeft) {
                    heading[car] -= turnStep;
                }
                if (turnRight) {
                    heading[car] += turnStep;
                }
                heading[car] &= 0x3ff;
            }
            // A collision push this tick forces braking. Otherwise value 4 set to 1 makes the
            // player accelerate whenever not braking.
            if (impulseX[car] <= 0 && impulseY[car] <= 0) {
                if (car == playerIndex && getValue(4) == 1 && !brake) {
                    accelerate = true;
                }
            } else {
                accelerate = false;
                brake = true;
            }
            // Boost gives four times the acceleration, up to 5/4 of top speed.
            if (boostTimer[car] > 0) {
                if (!accelerate && car != playerIndex) {
                    if (brake) {
                        speed[car] -= acceleration[car] << 1;
                    }
                } else {
                    speed[car] += acceleration[car] << 2;
                }
                if (speed[car] > maxSpeed[car] * 5 / 4) {
                    speed[car] = maxSpeed[car] * 5 / 4;
                }
            } else {
                if (accelerate) {
                    speed[car] += acceleration[car];
                } else if (brake) {
                    speed[car] -= acceleration[car] << 1;
                }
                int topSpeed = maxSpeed[car];
                // Computer cars are held to 6/8 of top speed for the first 200 ticks after the
                // start.
                if (car != playerIndex && countdown < 200) {
                    topSpeed = topSpeed * 6 >> 3;
                }
                if (speed[car] > topSpeed) {
                    speed[car] = topSpeed;
                }
            }
            if (speed[car] < 0) {
                speed[car] = 0;
            }
        }
        // Collision impulses can move a car that is standing still.
        if (moveSpeed > 0 || impulseX[car] > 0 || impulseY[car] > 0) {
            int movingHeading = heading[car];
            int degrees = movingHeading * 360 >> 10;
            int sinX = sin(degrees);
            int sinY = sin(degrees - 90);
            int x = posX[car];
            int y = posY[car];
            // Velocity in 8.8 pixels per tick: the speed along the heading plus the collision
            // push.
            int velocityX = (sinX * moveSpeed >> 8) + impulseX[car];
            int velocityY = (sinY * moveSpeed >> 8) + impulseY[car];
            if (bonusActive && !raceFinished) {
                // Pickup box around the spot, which is drawn with its top-left corner there: 14
                // pixels either side and from 4 above to 28 below. The first car in takes it; mode
                // 3 gives the player 100 points, other modes boost that car for 125 ticks.
                int bonusDx = (x >> 8) - bonusSpotX[bonusIndex];
                int bonusDy = (y >> 8) - bonusSpotY[bonusIndex];
                if (bonusDx > -14 && bonusDx < 14 && bonusDy > -4 && bonusDy < 28) {
                    bonusActive = false;
                    if (gameMode == 3) {
                        if (playerIndex == car) {
                            score += 100;
                        }
                    } else {
                        boostTimer[car] = 125;
                    }
                }
            }
            // Dust trails the car on the ground; a boosting car adds three red sets at one, two
            // and three times the backward speed.
            if (jumpPower[car] == 0) {
                emitParticles(x, y, -velocityX, -velocityY, false, false);
                if (boostTimer[car] > 0) {
                    emitParticles(x, y, -velocityX, -velocityY, false, true);
                    emitParticles(x, y, -velocityX * 2, -velocityY * 2, false, true);
                    emitParticles(x, y, -velocityX * 3, -velocityY * 3, false, true);
                }
            }
            // driving against the direction of the tile
            switch (tileMap.getCellAttribute(x >> 11, y >> 11)) {
                case 1:
                case 9:
                case 11:
                case 14:
                case 38:
                    // Each direction family is wrong way when the heading lies in the opposite
                    // half-turn; on a rightward tile (heading 256) any heading above 512 counts.
                    if (movingHeading > 512) {
                        goingWrongWay = true;
                    }
                    break;
                case 2:
                case 15:
                case 39:
                    if (movingHeading < 128 || movingHeading > 640) {
                        goingWrongWay = true;
                    }
                    break;
                case 3:
                case 16:
                case 40:
                    if (movingHeading < 256 || movingHeading > 768) {
                        goingWrongWay = true;
                    }
                    break;
                case 4:
                case 17:
                case 41:
                    if (movingHeading < 384 || movingHeading > 896) {
                        goingWrongWay = true;
                    }
                    break;
                case 5:
                case 10:
                case 12:
                case 18:
                case 42:
                    if (movingHeading < 512) {
                        goingWrongWay = true;
                    }
                    break;
                case 6:
                case 19:
                case 43:
                    if (movingHeading < 640 && movingHeading > 128) {
                        goingWrongWay = true;
                    }
                    break;
                case 7:
                case 20:
                case 44:
                    if (movingHeading < 768 && movingHeading > 256) {
                        goingWrongWay = true;
                    }
                    break;
                case 8:
                case 21:
                case 45:
                    if (movingHeading < 896 && movingHeading > 384) {
                        goingWrongWay = true;
                    }
                    break;
                case 13:
                    if (startDirection == 0 && movingHeading < 512) {
                        goingWrongWay = true;
                    }
                    if (startDirection == 1 && movingHeading > 512) {
                        goingWrongWay = true;
                    }
                    if (startDirection == 2 && movingHeading > 256 && movingHeading < 768) {
                        goingWrongWay = true;
                    }
                    if (startDirection == 3 && (movingHeading < 256 || movingHeading > 768)) {
                        goingWrongWay = true;
                    }
                    break;
                default:
                    break;
            }
            // The shake is cleared and rebuilt in every step below.
            bumpOffset[car] = 0;
            // The length is taken on velocity >> 4 and shifted back, keeping the squares inside
            // int range.
            int stepX = velocityX >> 4;
            int stepY = velocityY >> 4;
            int remaining = isqrt(stepX * stepX + stepY * stepY) << 4;
            int totalLength = remaining;
            // move in steps of at most one tile
            while (remaining > 0) {
                // 1792 is 7 pixels, less than one 8-pixel cell, so no cell is jumped over.
                // Example: velocity (3000, 0) has length 2992 and moves in steps of 1796 and 1203.
                int stepLength = remaining;
                if (stepLength > 1792) {
                    stepLength = 1792;
                }
                int moveX = velocityX * stepLength / totalLength;
                int moveY = velocityY * stepLength / totalLength;
                remaining -= 1792;
                int fromX = posX[car];
                int fromY = posY[car];
                int fromTile = tileMap.getCellAttribute(fromX >> 11, fromY >> 11);
                // On the ground every step shakes the sprite by 0 or 1 pixel, and tiles 14..21
                // shake it by up to 7.
                if (jumpPower[car] == 0) {
                    bumpOffset[car] = nextRandom(speed[car] >> 4) & 1;
                    if (fromTile >= 14 && fromTile < 38) {
                        if (fromTile >= 14 && fromTile <= 21) {
                            bumpOffset[car] = nextRandom(speed[car] >> 4) & 7;
                        }
                        // Tiles 30..37 block one or both directions. A step into the blocked side
                        // is reversed to a sixteenth of its size, and the car crashes.
                        switch (fromTile) {
                            case 30:
                                if (moveX < 0) {
                                    moveX = -moveX >> 4;
                                }
                                break;
                            case 31:
                                if (moveX < 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY < 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 32:
                                if (moveY < 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 33:
                                if (moveX > 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY < 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 34:
                                if (moveX > 0) {
                                    moveX = -moveX >> 4;
                                }
                                break;
                            case 35:
                                if (moveX > 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY > 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 36:
                                if (moveY > 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 37:
                                if (moveX < 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY > 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            default:
                                break;
                        }
                        // Crashing on tiles 30..37 costs the player 25 points in mode 3, never
                        // below 0.
                        if (fromTile >= 30 && fromTile <= 37) {
                            crashTimer[car] = 0;
                            speed[car] = 0;
                            if (car == playerIndex && soundMode == 2 && soundOn && currentScreen == 13) {
                                crashEffect.play();
                            }
                            if (gameMode == 3 && playerIndex == car) {
                                score -= 25;
                                if (score < 0) {
                                    score = 0;
                                }
                            }
                        }
                        // Rough tiles 14..37 take an eighth of top speed off each step while the
                        // car is faster than half its top speed.
                        int slowLimit = maxSpeed[car] / 2;
                        if (slowLimit < 1) {
                            slowLimit = 1;
                        }
                        if (speed[car] > slowLimit) {
                            int slowdown = maxSpeed[car] >> 3;
                            if (slowdown < 1) {
                                slowdown = 1;
                            }
                            speed[car] -= slowdown;
                        }
                    }
                    // Hard turns above half speed leave a skid line along the step.
                    if (speed[car] > maxSpeed[car] >> 1 && turnStep > turnRate[car] >> 1) {
                        addLine(fromX >> 8, fromY >> 8, (fromX + moveX) >> 8, (fromY + moveY) >> 8);
                    }
                } else {
                    spriteOverride = 34;
                }
                // Directional road tiles are replaced by the tile one cell below when ramps are
                // tested.
                int sourceTile = fromTile;
                if (sourceTile >= 38 && sourceTile <= 45) {
                    sourceTile = tileMap.getCellAttribute(fromX >> 11, (fromY >> 11) + 1);
                }
                int toTile = tileMap.getCellAttribute((fromX + moveX) >> 11, (fromY + moveY) >> 11);
                if (toTile >= 38 && toTile <= 45) {
                    toTile = tileMap.getCellAttribute((fromX + moveX) >> 11, ((fromY + moveY) >> 11) + 1);
                }
                // Ramp tiles 9 and 12 rise toward the right and 10 and 11 toward the left. A
                // reversal of horizontal direction on a ramp first adjusts the level, raising it
                // for a ramp that now rises ahead and lowering it otherwise, within 0..2.
                if (moveX != 0) {
                    if (moveX < 0 && lastDirX[car] > 0) {
                        if (toTile != 9 && toTile != 12) {
                            if (toTile == 11 || toTile == 10) {
                                rampLevel[car]--;
                                if (rampLevel[car] < 0) {
                                    rampLevel[car] = 0;
                                }
                            }
                        } else {
                            rampLevel[car]++;
                            if (rampLevel[car] > 2) {
                                rampLevel[car] = 2;
                            }
                        }
                    } else if (moveX > 0 && lastDirX[car] < 0) {
                        if (toTile != 9 && toTile != 12) {
                            if (toTile == 11 || toTile == 10) {
                                rampLevel[car]++;
                                if (rampLevel[car] > 2) {
                                    rampLevel[car] = 2;
                                }
                            }
                        } else {
                            rampLevel[car]--;
                            if (rampLevel[car] < 0) {
                                rampLevel[car] = 0;
                            }
                        }
                    }
                    lastDirX[car] = moveX;
                    if (moveX > 0) {
                        // Moving right: leaving a rising cell across its top edge raises rampLevel
                        // and, above half top speed, starts a jump; leaving a falling cell lowers
                        // it.
                        if (sourceTile != 9 && sourceTile != 11 && toTile != 9 && toTile != 11) {
                            if ((sourceTile == 10 || sourceTile == 12 || toTile == 10 || toTile == 12)
                                    && (fromX >> 11) != ((fromX + moveX) >> 11)) {
                                if (sourceTile == 12) {
                                    rampLevel[car]++;
                                    if (rampLevel[car] > 2) {
                                        rampLevel[car] = 2;
                                    }
                                    if (toTile != 12 && speed[car] > maxSpeed[car] >> 1) {
                                        // Jump strength is the current speed, and the heading
                                        // snaps straight right or left to match the sprite's
                                        // mirroring.
                                        jumpPower[car] = speed[car];
                                        airFrame[car] = nextRandom(2);
                                        spriteOverride = 34;
                                        if (!sprites[car].flippedX) {
                                            heading[car] = 256;
                                        } else {
                                            heading[car] = 768;
                                        }
                                    }
                                } else if (sourceTile == 10) {
                                    rampLevel[car]--;
                                    if (rampLevel[car] < 0) {
                                        rampLevel[car] = 0;
                                    }
                                }
                            }
                        } else if ((fromX >> 11) != ((fromX + moveX) >> 11)) {
                            if (sourceTile == 9) {
                                rampLevel[car]++;
                                if (rampLevel[car] > 2) {
                                    rampLevel[car] = 2;
                                }
                                if (toTile != 9 && speed[car] > maxSpeed[car] >> 1) {
                                    jumpPower[car] = speed[car];
                                    airFrame[car] = nextRandom(2);
                                    spriteOverride = 34;
                                    if (!sprites[car].flippedX) {
                                        heading[car] = 256;
                                    } else {
                                        heading[car] = 768;
                                    }
                                    // Fast player jumps show message 40 plus nextRandom(5). If
                                    // that repeats the last message it moves on by one, wrapping
                                    // past 44 back to 40.
                                    if (car == playerIndex && speed[car] > maxSpeed[car] * 3 >> 2) {
                                        int message = 40 + nextRandom(5);
                                        if (message == messageId && ++message > 44) {
                                            message = 40;
                                        }
                                        messageId = message;
                                        messageTimer = 0;
                                    }
                                }
                            } else if (sourceTile == 11) {
                                rampLevel[car]--;
                                if (rampLevel[car] < 0) {
                                    rampLevel[car] = 0;
                                }
                            }
                        }
                        // Ground height is 1536 per ramp level plus the climb inside the ramp
                        // cell. (x & 0x700) is the position in the 8-pixel cell, 0..1792, and * 6
                        // >> 3 scales it to 0..1344. Example: 4 pixels in gives 1024 and then 768.
                        groundHeight[car] = (rampLevel[car] << 8) * 6;
                        if (toTile == 9) {
                            groundHeight[car] += ((fromX + moveX) & 0x700) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 11) {
                            spriteOverride = 34;
                            groundHeight[car] -= ((fromX + moveX) & 0x700) * 6 >> 3;
                        } else if (toTile == 10) {
                            groundHeight[car] -= ((fromX + moveX) & 0x700) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 12) {
                            spriteOverride = 34;
                            groundHeight[car] += ((fromX + moveX) & 0x700) * 6 >> 3;
                        }
                    } else {
                        // Moving left mirrors the rules: tiles 10 and 11 now rise and 9 and 12
                        // fall, and the climb is measured from the cell's right edge.
                        if (sourceTile != 9 && sourceTile != 11 && toTile != 9 && toTile != 11) {
                            if ((sourceTile == 10 || sourceTile == 12 || toTile == 10 || toTile == 12)
                                    && (fromX >> 11) != ((fromX + moveX) >> 11)) {
                                if (sourceTile == 10) {
                                    rampLevel[car]++;
                                    if (rampLevel[car] > 2) {
                                        rampLevel[car] = 2;
                                    }
                                    if (toTile != 10 && speed[car] > maxSpeed[car] >> 1) {
                                        jumpPower[car] = speed[car];
                                        airFrame[car] = nextRandom(2);
                                        spriteOverride = 34;
                                        if (!sprites[car].flippedX) {
                                            heading[car] = 256;
                                        } else {
                                            heading[car] = 768;
                                        }
                                        if (car == playerIndex) {
                                            int message = 40 + nextRandom(5);
                                            if (message == messageId && ++message > 44) {
                                                message = 40;
                                            }
                                            messageId = message;
                                            messageTimer = 0;
                                        }
                                    }
                                } else if (sourceTile == 12) {
                                    rampLevel[car]--;
                                    if (rampLevel[car] < 0) {
                                        rampLevel[car] = 0;
                                    }
                                }
                            }
                        } else if ((fromX >> 11) != ((fromX + moveX) >> 11)) {
                            if (sourceTile == 11) {
                                rampLevel[car]++;
                                if (rampLevel[car] > 2) {
                                    rampLevel[car] = 2;
                                }
                                if (toTile != 11 && speed[car] > maxSpeed[car] >> 1) {
                                    jumpPower[car] = speed[car];
                                    airFrame[car] = nextRandom(2);
                                    spriteOverride = 34;
                                    if (!sprites[car].flippedX) {
                                        heading[car] = 256;
                                    } else {
                                        heading[car] = 768;
                                    }
                                }
                            } else if (sourceTile == 9) {
                                rampLevel[car]--;
                                if (rampLevel[car] < 0) {
                                    rampLevel[car] = 0;
                                }
                            }
                        }
                        groundHeight[car] = (rampLevel[car] << 8) * 6;
                        if (toTile == 11) {
                            groundHeight[car] += (1792 - ((fromX + moveX) & 0x700)) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 9) {
                            spriteOverride = 34;
                            groundHeight[car] += (((fromX + moveX) & 0x700) - 1792) * 6 >> 3;
                        } else if (toTile == 12) {
                            groundHeight[car] += (((fromX + moveX) & 0x700) - 1792) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 10) {
                            spriteOverride = 34;
                            groundHeight[car] += (1792 - ((fromX + moveX) & 0x700)) * 6 >> 3;
                        }
                    }
                }
                x = fromX + moveX;
                y = fromY + moveY;
                posX[car] = x;
                posY[car] = y;
            }
            // Altitude falls 512 per tick down to the ground height. While it is still above, the
            // airborne frame 35 is chosen.
            altitude[car] -= 512;
            if (altitude[car] < groundHeight[car]) {
                altitude[car] = groundHeight[car];
            }
            if (altitude[car] > groundHeight[car]) {
                spriteOverride = 35;
            }
            int pixelX = x >> 8;
            int pixelY = y >> 8;
            // The sector search starts at the car's sector, one earlier when going the wrong way,
            // and tries each sector once around the loop.
            int sector = sectorIndex[car];
            if (goingWrongWay) {
                sector--;
            }
            if (sector < 0) {
                sector = 0;
            }
            // find the track sector (a quadrilateral) that holds the car
            for (int checkedSectors = 0; checkedSectors < waypointCount; checkedSectors++) {
                int p1x;
                int p1y;
                int p2x;
                int p2y;
                if (!sectorFlipped[sector]) {
                    p1x = edgeX[sector + 1];
                    p1y = edgeY[sector + 1];
                    p2x = edgeX[sector];
                    p2y = edgeY[sector];
                } else {
                    p1x = edgeX[sector];
                    p1y = edgeY[sector];
                    p2x = edgeX[sector + 1];
                    p2y = edgeY[sector + 1];
                }
                int p3x = outerX[sector];
                int p3y = outerY[sector];
                int p4x = outerX[sector + 1];
                int p4y = outerY[sector + 1];
                // The point is inside when all four edge cross products share side1's sign; a zero
                // result on edges 2 to 4 counts with the positive side.
                int side1 = (p2x - p1x) * (pixelY - p1y) - (p2y - p1y) * (pixelX - p1x);
                int side2 = (p3x - p2x) * (pixelY - p2y) - (p3y - p2y) * (pixelX - p2x);
                if (side2 >= 0 && side1 > 0 || side2 < 0 && side1 < 0) {
                    int side3 = (p4x - p3x) * (pixelY - p3y) - (p4y - p3y) * (pixelX - p3x);
                    if (side3 >= 0 && side1 > 0 || side3 < 0 && side1 < 0) {
                        int side4 = (p1x - p4x) * (pixelY - p4y) - (p1y - p4y) * (pixelX - p4x);
                        if (side4 >= 0 && side1 > 0 || side4 < 0 && side1 < 0) {
                            int baseX = edgeX[sector + 1];
                            int baseY = edgeY[sector + 1];
                            int edgeEndX = edgeX[sector];
                            int edgeEndY = edgeY[sector];
                            // Progress is the length of all earlier segments plus the distance
                            // covered along this one.
                            int progress = 0;
                            for (int previous = 0; previous < sector; previous++) {
                                progress += segmentLength[previous];
                            }
                            int tileType = waypointTile[sector];
                            // Horizontal sector: ratio is how far the point lies from the edge
                            // side toward the outer side, in 1/256. nearX and farX are the
                            // sector's two cross edges at that depth, and across is the point's
                            // fraction between them. Example: nearX 100, farX 140 and pixel 110
                            // give across 64, a quarter along the segment.
                            if (tileType == 42 || tileType == 38) {
                                int ratio = (pixelY - baseY << 8) / (p4y - baseY);
                                int farX = baseX + ((p4x - baseX) * ratio >> 8);
                                int nearX = edgeEndX + ((p3x - edgeEndX) * ratio >> 8);
                                int across = farX - nearX;
                                if (across != 0) {
                                    across = (pixelX - nearX << 8) / across;
                                }
                                int pointX = waypointX[sector] + ((waypointX[sector + 1] - waypointX[sector]) * across >> 8);
                                trackX[car] = pointX;
                                trackY[car] = waypointY[sector];
                                int along = waypointX[sector] - pointX;
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            } else if (tileType == 44 || tileType == 40) {
                                // Vertical sector: the same projection with x and y swapped.
                                int ratio = (pixelX - baseX << 8) / (p4x - baseX);
                                int farY = baseY + ((p4y - baseY) * ratio >> 8);
                                int nearY = edgeEndY + ((p3y - edgeEndY) * ratio >> 8);
                                int across = farY - nearY;
                                if (across != 0) {
                                    across = (pixelY - nearY << 8) / across;
                                }
                                int pointY = waypointY[sector] + ((waypointY[sector + 1] - waypointY[sector]) * across >> 8);
                                trackX[car] = waypointX[sector];
                                trackY[car] = pointY;
                                int along = pointY - waypointY[sector];
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            } else if (tileType == 41 || tileType == 45) {
                                // diagonal sector: rotate by 45 degrees (181 / 256 = cos 45)
                                int edgeDx = edgeEndX - baseX;
                                int edgeDy = edgeEndY - baseY;
                                int outerDx = p3x - baseX;
                                int outerDy = p3y - baseY;
                                int farDx = p4x - baseX;
                                int farDy = p4y - baseY;
                                int relX = pixelX - baseX;
                                int relY = pixelY - baseY;
                                int edgeRotX = 181 * edgeDx >> 8;
                                int edgeRotY = 181 * edgeDy >> 8;
                                int edgeU = edgeRotX - edgeRotY;
                                int outerRotX = 181 * outerDx >> 8;
                                int outerRotY = 181 * outerDy >> 8;
                                int outerU = outerRotX - outerRotY;
                                int outerV = outerRotX + outerRotY;
                                int farU = (181 * farDx >> 8) - (181 * farDy >> 8);
                                int relRotX = 181 * relX >> 8;
                                int relRotY = 181 * relY >> 8;
                                int relU = relRotX - relRotY;
                                // In the rotated frame u runs along the diagonal road and v across
                                // it. depth is the point's v as a fraction of the outer corner's,
                                // the fraction along u follows the straight case, and the
                                // projected point is rotated back into pixels.
                                int depth = (relRotX + relRotY << 8) / outerV;
                                int farAtDepth = farU * depth >> 8;
                                int nearAtDepth = edgeU + ((outerU - edgeU) * depth >> 8);
                                int across = farAtDepth - nearAtDepth;
                                if (across != 0) {
                                    across = (relU - nearAtDepth << 8) / across;
                                }
                                int midDx = waypointX[sector] - baseX;
                                int midDy = waypointY[sector] - baseY;
                                int midRotX = 181 * midDx >> 8;
                                int midRotY = 181 * midDy >> 8;
                                int midU = midRotX - midRotY;
                                int midV = midRotX + midRotY;
                                int along = ((181 * (waypointX[sector + 1] - baseX) >> 8) - (181 * (waypointY[sector + 1] - baseY) >> 8)
                                        - midU) * across >> 8;
                                int pointU = along + midU;
                                int pointV = midV;
                                int pointRotU = 181 * pointU >> 8;
                                int pointRotV = 181 * pointV >> 8;
                                int rotatedX = pointRotU + pointRotV;
                                int rotatedY = -pointRotU + pointRotV;
                                int pointX = rotatedX + baseX;
                                int pointY = rotatedY + baseY;
                                trackX[car] = pointX;
                                trackY[car] = pointY;
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            } else if (tileType == 43 || tileType == 39) {
                                // diagonal sector: rotate by 45 degrees (181 / 256 = cos 45)
                                int edgeDx = edgeEndX - baseX;
                                int edgeDy = edgeEndY - baseY;
                                int outerDx = p3x - baseX;
                                int outerDy = p3y - baseY;
                                int farDx = p4x - baseX;
                                int farDy = p4y - baseY;
                                int relX = pixelX - baseX;
                                int relY = pixelY - baseY;
                                int edgeRotX = 181 * edgeDx >> 8;
                                int edgeRotY = 181 * edgeDy >> 8;
                                int edgeU = edgeRotX + edgeRotY;
                                int outerRotX = 181 * outerDx >> 8;
                                int outerRotY = 181 * outerDy >> 8;
                                int outerU = outerRotX + outerRotY;
                                int outerV = -outerRotX + outerRotY;
                                int farU = (181 * farDx >> 8) + (181 * farDy >> 8);
                                int relRotX = 181 * relX >> 8;
                                int relRotY = 181 * relY >> 8;
                                int relU = relRotX + relRotY;
                                // Same steps for the other diagonal, with the signs of the
                                // rotation swapped.
                                int depth = (-relRotX + relRotY << 8) / outerV;
                                int farAtDepth = farU * depth >> 8;
                                int nearAtDepth = edgeU + ((outerU - edgeU) * depth >> 8);
                                int across = farAtDepth - nearAtDepth;
                                if (across != 0) {
                                    across = (relU - nearAtDepth << 8) / across;
                                }
                                int midDx = waypointX[sector] - baseX;
                                int midDy = waypointY[sector] - baseY;
                                int midRotX = 181 * midDx >> 8;
                                int midRotY = 181 * midDy >> 8;
                                int midU = midRotX + midRotY;
                                int midV = -midRotX + midRotY;
                                int along = ((181 * (waypointX[sector + 1] - baseX) >> 8)
                                        + (181 * (waypointY[sector + 1] - baseY) >> 8) - midU) * across >> 8;
                                int pointU = along + midU;
                                int pointV = midV;
                                int pointRotU = 181 * pointU >> 8;
                                int pointRotV = 181 * pointV >> 8;
                                int rotatedX = pointRotU - pointRotV;
                                int rotatedY = pointRotU + pointRotV;
                                int pointX = rotatedX + baseX;
                                int pointY = rotatedY + baseY;
                                trackX[car] = pointX;
                                trackY[car] = pointY;
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            }
                            // Stored for placings and collision rules in tick().
                            sectorProgress[car] = progress;
                            if (sectorIndex[car] != sector) {
                                sectorsVisited[car][sector] = true;
                                sectorsVisited[car][sectorIndex[car]] = true;
                                // Stepping from the last sector into sector 0 is a finish-line
                                // crossing.
                                if (sector == 0 && sectorIndex[car] == waypointCount - 1) {
                                    // crossed the finish line: the lap counts only if every sector was visited
                                    boolean allVisited = true;
                                    for (int visited = 0; visited < waypointCount; visited++) {
                                        if (!sectorsVisited[car][visited]) {
                                            allVisited = false;
                                        }
                                        // Visited flags are cleared at every crossing, so backing
                                        // over the line starts the tally again.
                                        sectorsVisited[car][visited] = false;
                                    }
                                    if (allVisited) {
                                        lapsDone[car]++;
                                        if (car == playerIndex) {
                                            if (soundMode == 2 && soundOn && currentScreen == 13) {
                                                lapEffect.play();
                                            }
                                            if (gameMode != 0) {
                                                lapMessageTimer = 12;
                                            }
                                            // Track record in values 13..15 + slot (ticks,
                                            // seconds, minutes) falls to a strictly shorter lap,
                                            // compared minutes first. Minutes -1 means there is no
                                            // record yet.
                                            boolean recordBeaten = false;
                                            int recordSlot = (trackNumber - 1) * 4;
                                            int savedMinutes = getValue(15 + recordSlot);
                                            if (savedMinutes != -1) {
                                                if (savedMinutes >= lapMinutes) {
                                                    if (savedMinutes == lapMinutes) {
                                                        int savedSeconds = getValue(14 + recordSlot);
                                                        if (savedSeconds >= lapSeconds) {
                                                            if (savedSeconds == lapSeconds) {
                                                                if (getValue(13 + recordSlot) > lapTicks) {
                                                                    recordBeaten = true;
                                                                }
                                                            } else {
                                                                recordBeaten = true;
                                                            }
                                                        }
                                                    } else {
                                                        recordBeaten = true;
                                                    }
                                                }
                                            } else {
                                                recordBeaten = true;
                                            }
                                            // Mode 3 never saves lap records.
                                            if (gameMode == 3) {
                                                recordBeaten = false;
                                            }
                                            // Challenge level 3 counts laps finished while
                                            // leading.
                                            if (gameMode == 5 && getValue(6) == 3 && playerPlace <= 1) {
                                                lapsLed++;
                                            }
                                            if (recordBeaten) {
                                                recordFlashTimer = 32;
                                                recordMinutes = lapMinutes;
                                                recordSeconds = lapSeconds;
                                                recordTicks = lapTicks;
                                                setValue(15 + recordSlot, lapMinutes);
                                                setValue(14 + recordSlot, lapSeconds);
                                                setValue(13 + recordSlot, lapTicks);
                                                newRecord = true;
                                            }
                                            // Same comparison for the best lap of this race, where
                                            // -1 ticks means no lap yet.
                                            boolean bestLapBeaten = false;
                                            if (bestLapTicks != -1) {
                                                if (bestLapMinutes >= lapMinutes) {
                                                    if (bestLapMinutes == lapMinutes) {
                                                        if (bestLapSeconds >= lapSeconds) {
                                                            if (bestLapSeconds == lapSeconds) {
                                                                if (bestLapTicks > lapTicks) {
                                                                    bestLapBeaten = true;
                                                                }
                                                            } else {
                                                                bestLapBeaten = true;
                                                            }
                                                        }
                                                    } else {
                                                        bestLapBeaten = true;
                                                    }
                                                }
                                            } else {
                                                bestLapBeaten = true;
                                            }
                                            if (bestLapBeaten) {
                                                bestLapTicks = lapTicks;
                                                bestLapSeconds = lapSeconds;
                                                bestLapMinutes = lapMinutes;
                                            }
                                            lapTicks = 0;
                                            lapSeconds = 0;
                                            lapMinutes = 0;
                                            // A lap counter past lapCount finishes the race,
                                            // except in mode 0 where it is only clamped.
                                            if (lapsDone[car] > lapCount) {
                                                lapsDone[car] = lapCount;
                                                if (gameMode != 0) {
                                                    raceFinished = true;
                                                    if (gameMode == 4) {
                                                        // Placing needed in the cup: 3rd on the first cup's
                                                        // tracks, 2nd on the second cup's, 1st after that.
                                                        // tick() applies the same rule when it moves to the
                                                        // next track.
                                                        int requiredPosition = 1;
                                                        if (trackNumber >= 1 && trackNumber < firstCupEnd) {
                                                            requiredPosition = 3;
                                                        } else if (trackNumber >= firstCupEnd && trackNumber < secondCupEnd) {
                                                            requiredPosition = 2;
                                                        }
                                                        if (playerPlace <= requiredPosition) {
                                                            endRace(2);
                                                        } else {
                                                            endRace(1);
                                                        }
                                                    } else if (gameMode == 5) {
                                                        // Challenge levels: 1 needs a top-two finish, 2 a
                                                        // new track record, 3 first place on every lap, and
                                                        // 4 a record together with first place.
                                                        boolean challengeMet = false;
                                                        if (getValue(6) == 1) {
                                                            if (playerPlace <= 2) {
                                                                challengeMet = true;
                                                            }
                                                        } else if (getValue(6) == 2) {
                                                            if (newRecord) {
                                                                challengeMet = true;
                                                            }
                                                        } else if (getValue(6) == 3) {
                                                            if (lapsLed == lapCount) {
                                                                challengeMet = true;
                                                            }
                                                        } else if (getValue(6) == 4 && newRecord && playerPlace == 1) {
                                                            challengeMet = true;
                                                        }
                                                        if (challengeMet) {
                                                            endRace(2);
                                                        } else {
                                                            endRace(1);
                                                        }
                                                    } else if (playerPlace == 1) {
                                                        endRace(2);
                                                    } else {
                                                        endRace(1);
                                                    }
                                                    // Mode 3 bonus is 100 per car beaten, e.g. 200 for
                                                    // 2nd of 4. Value 16 + slot keeps the best score of
                                                    // the track.
                                                    if (gameMode == 3) {
                                                        score += 100 * (carCount - playerPlace);
                                                        if (getValue(16 + recordSlot) < score) {
                                                            setValue(16 + recordSlot, score);
                                                        }
                                                    }
                                                }
                                            }
                                            // time gap between the player and the other cars at the line
                                            if (gapState == 0) {
                                                // A player crossing that finds nothing pending marks
                                                // the clock. The gap appears when a rival reaches
                                                // the line. State 3 holds while any car is still
                                                // below gapLap, so later crossings of that lap are
                                                // ignored.
                                                gapState = 1;
                                                gapLap = lapsDone[car];
                                                markMinutes = clockMinutes;
                                                markSeconds = clockSeconds;
                                                markTicks = clockTicks;
                                                gapPlayerFirst = true;
                                            }
                                            if (gapState == 2) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                                gapDisplayTimer = 32;
                                                // Times in ticks at 20 per second: m * 1200 + s * 20
                                                // + t. Example: a gap of 47 is 0 min, 2 s, 7 ticks,
                                                // which the HUD shows as 35 hundredths. Mode 2
                                                // counts down, so the subtraction is reversed, and
                                                // gaps of ten minutes or more are not shown.
                                                int currentTime = clockMinutes * 60 * 20 + clockSeconds * 20 + clockTicks;
                                                int markedTime = markMinutes * 60 * 20 + markSeconds * 20 + markTicks;
                                                int gap;
                                                if (gameMode == 2) {
                                                    gap = markedTime - currentTime;
                                                } else {
                                                    gap = currentTime - markedTime;
                                                }
                                                gapMinutes = gap / 1200;
                                                gapSeconds = gap / 20 % 60;
                                                gapTicks = gap % 20;
                                                if (gapMinutes > 9) {
                                                    gapDisplayTimer = 0;
                                                }
                                            }
                                            if (gapState == 3) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            // A rival crossing either completes a gap the player
                                            // started or starts one the player will complete.
                                            if (gapState == 1) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                                gapDisplayTimer = 32;
                                                int currentTime = clockMinutes * 60 * 20 + clockSeconds * 20 + clockTicks;
                                                int markedTime = markMinutes * 60 * 20 + markSeconds * 20 + markTicks;
                                                int gap;
                                                if (gameMode == 2) {
                                                    gap = markedTime - currentTime;
                                                } else {
                                                    gap = currentTime - markedTime;
                                                }
                                                gapMinutes = gap / 1200;
                                                gapSeconds = gap / 20 % 60;
                                                gapTicks = gap % 20;
                                                if (gapMinutes > 9) {
                                                    gapDisplayTimer = 0;
                                                }
                                            }
                                            if (gapState == 0) {
                                                gapState = 2;
                                                gapLap = lapsDone[car];
                                                markMinutes = clockMinutes;
                                                markSeconds = clockSeconds;
                                                markTicks = clockTicks;
                                                gapPlayerFirst = false;
                                            }
                                            if (gapState == 3) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            sectorIndex[car] = sector;
                            break;
                        }
                    }
                }
                sector++;
                if (sector >= waypointCount) {
                    sector = 0;
                }
            }
        }
        wrongWay[car] = goingWrongWay;
        int jumpThreshold = 3328;
        int minJumpSpeed = 1024;
        // High in the air at speed, frames 36 or 37 plus airFrame are used. Mode 3 adds 5 points
        // every tick the player spends above 3840.
        if (altitude[car] > jumpThreshold && speed[car] > minJumpSpeed) {
            sprites[car].ticksLeft = 2;
            if (altitude[car] > jumpThreshold + 512) {
                if (playerIndex == car && gameMode == 3) {
                    score += 5;
                }
                sprites[car].frameIndex = 37 + airFrame[car];
            } else {
                sprites[car].frameIndex = 36 + airFrame[car];
            }
            sprites[car].advance();
        } else {
            // On the ground one of 16 direction frames is used, and turning adds 9 or 18 for the
            // leaning sets, swapped on the mirrored side. Straight right (4) and straight left
            // (12) show the ramp frame instead when one was chosen.
            int spriteHeading = heading[car];
            spriteHeading += 32;
            int direction = spriteHeading >> 6;
            if (direction < 0) {
                direction = 0;
            }
            if (direction > 15) {
                direction = 15;
            }
            sprites[car].ticksLeft = 2;
            if (direction < 9) {
                if (direction == 4 && spriteOverride != -1) {
                    direction = spriteOverride;
                } else {
                    if (turnLeft) {
                        direction += 18;
                    }
                    if (turnRight) {
                        direction += 9;
                    }
                }
                if (direction < 0) {
                    direction = 0;
                }
                sprites[car].frameIndex = direction;
                sprites[car].flippedX = false;
                sprites[car].advance();
            } else {
                int frame;
                if (direction == 12 && spriteOverride != -1) {
                    frame = spriteOverride;
                } else {
                    frame = 16 - direction;
                    if (turnLeft) {
                        frame += 9;
                    }
                    if (turnRight) {
                        frame += 18;
                    }
                }
                if (frame < 0) {
                    frame = 0;
                }
                sprites[car].frameIndex = frame;
                sprites[car].flippedX = true;
                sprites[car].advance();
            }
        }
        return true;
    }

    private int lapTimes [];

    /**
     * One race tick. It handles pause and the start count, then either runs the race or plays out
     * the finish. The running order is timers, bonus spot, boost, clocks, particles, collision
     * pushes, car moves, placing, camera; the pushes come first because updateCar applies them.
     */
    private void tick() {
        if (paused) {
            // update() adds 1 each tick, so this holds countdown still while paused.
            countdown--;
            // Left soft key leaves the race for the main menu; right soft key resumes.
            if (softLeftHeld && currentScreen == 13) {
                if (soundMode == 2 && soundOn) {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(8);
            } else if (softRightHeld && currentScreen == 13) {
                if (soundMode == 2 && soundOn) {
                    selectSfx.play();
                }
                clearKeys();
                paused = false;
                hasBottomBar = false;
            }
        } else if (countdown < 0) {
            // Held at -36 until fire or 5: setting -37 makes the next update return here, and
            // render keeps the intro panel meanwhile.
            if (countdown == -36) {
                if (fireHeld || key5Held) {
                    if (soundMode == 2 && soundOn && currentScreen == 13) {
                        countdownSfx.play();
                    }
                } else {
                    countdown = -37;
                }
            } else {
                // Start beeps where -countdown % 12 is 1, at -25 and -13, then the go sound at -1.
                // render shows 3, 2 and 1 over -35..-24, -23..-12 and -11..-1.
                if (countdown == -1) {
                    if (soundMode == 2 && soundOn && currentScreen == 13) {
                        goSfx.play();
                    }
                } else if ((-countdown) % 12 == 1 && soundMode == 2 && soundOn && currentScreen == 13) {
                    countdownSfx.play();
                }
                if ((softLeftHeld || softRightHeld) && currentScreen == 13) {
                    if (soundMode == 2 && soundOn) {
                        selectSfx.play();
                    }
                    clearKeys();
                    paused = true;
                    hasBottomBar = true;
                }
            }
        } else {
            if ((softLeftHeld || softRightHeld) && currentScreen == 13) {
                if (soundMode == 2 && soundOn) {
                    selectSfx.play();
                }
                clearKeys();
                paused = true;
                hasBottomBar = true;
                return;
            }
            // Display timers run only while the race runs.
            if (recordFlashTimer > 0) {
                recordFlashTimer--;
            }
            if (gapDisplayTimer > 0) {
                gapDisplayTimer--;
            }
            // Finish sequence: for 50 ticks the cars keep moving under brakes. After tick 125 the
            // records are saved and the next screen is chosen by mode.
            if (raceFinished && currentScreen == 13) {
                finishCounter++;
                for (int i = 0; i < carCount; i++) {
                    boostTimer[i] = 0;
                }
                if (finishCounter < 50) {
                    for (int i = 0; i < carCount; i++) {
                        updateCar(i);
                    }
                }
                if (finishCounter <= (100 + 25)) {
                    return;
                }
                saveRecords();
                deferredStatePending = true;
                stopMusic();
                if (gameMode == 3) {
                    // insertScore gives the new table row, or -1 when the score did not get in.
                    this.markedIndex = insertScore(this.score, nameBuffer.toString(), 0);
                    if (this.markedIndex == -1) {
                        enterState(8);
                    } else {
                        enterState(10);
                    }
                } else if (gameMode == 1) {
                    enterState(26);
                } else if (gameMode == 0 || gameMode == 2) {
                    enterState(8);
                } else if (gameMode == 4) {
                    // A good enough placing moves to the next track. Reaching a cup end raises the
                    // unlock level in value 12 to at least 1, 2 or 3, and passing the last track
                    // wraps to 1 with level 4. Example, 8 tracks: winning track 3 makes
                    // trackNumber 4, the first cup end, so the level becomes 1.
                    int maxRank = 1;
                    if (trackNumber >= 1 && trackNumber < firstCupEnd) {
                        maxRank = 3;
                    } else if (trackNumber >= firstCupEnd && trackNumber < secondCupEnd) {
                        maxRank = 2;
                    }
                    if (playerPlace <= maxRank) {
                        int value = getValue(12);
                        trackNumber++;
                        if (trackNumber == firstCupEnd) {
                            if (value < 1) {
                                value = 1;
                            }
                        } else if (trackNumber == secondCupEnd) {
                            if (value < 2) {
                                value = 2;
                            }
                        } else if (trackNumber == thirdCupEnd) {
                            if (value < 3) {
                                value = 3;
                            }
                        } else if (trackNumber > trackCount) {
                            trackNumber = 1;
                            if (value < 4) {
                                value = 4;
                            }
                        }
                        setValue(12, value);
                        setValue(5, trackNumber);
                        saveRecords();
                        canContinue = true;
                    } else {
                        canContinue = false;
                        enterState(17);
                    }
                    enterState(17);
                } else if (gameMode == 5) {
                    challengePassed = false;
                    if (getValue(6) == 1) {
                        if (playerPlace <= 2) {
                            challengePassed = true;
                        }
                    } else if (getValue(6) == 2) {
                        if (newRecord) {
                            challengePassed = true;
                        }
                    } else if (getValue(6) == 3) {
                        if (lapsLed == lapCount) {
                            challengePassed = true;
                        }
                    } else if (getValue(6) == 4 && newRecord && playerPlace == 1) {
                        challengePassed = true;
                    }
                    if (challengePassed) {
                        int value2 = getValue(6);
                        value2++;
                        setValue(6, value2);
                        setValue(7, -1);
                        saveRecords();
                    }
                    enterState(25);
                }
            } else {
                // Bonus timer: while the spot is shown it moves at 0; once taken it returns when
                // the timer reaches -300. Example: taken at 100, it is back 400 ticks later.
                this.bonusDelay--;
                if (!this.bonusActive) {
                    if (this.bonusDelay <= -300 && this.bonusSpotCount > 0) {
                        this.bonusActive = true;
                        if (this.bonusSpotCount > 1) {
                            this.bonusIndex = nextRandom(this.bonusSpotCount);
                        } else {
                            this.bonusIndex = 0;
                        }
                        this.bonusDelay = 300 + nextRandom(300 / 2);
                    }
                } else if (this.bonusDelay <= 0) {
                    if (this.bonusSpotCount > 1) {
                        this.bonusIndex = nextRandom(this.bonusSpotCount);
                    } else {
                        this.bonusIndex = 0;
                    }
                    this.bonusDelay = 300 + nextRandom(300 / 2);
                }
                // Speed lines rise by 4 pixels plus speed >> 8 each tick, and restart below the
                // field once they pass the top.
                if (boostTimer[playerIndex] > 0) {
                    int screenSize = this.width;
                    if (screenSize < height) {
                        screenSize = height;
                    }
                    int rayFieldSize = screenSize + (screenSize >> 2);
                    for (int ray = 0; ray < rayCount; ray++) {
                        if (rayLength[ray] != -1) {
                            rayY[ray] = rayY[ray] - (4 + (speed[playerIndex] >> 8));
                            if (rayY[ray] < 0) {
                                // Respawn the ray below the screen with a new random length and column
                                int minLength = rayFieldSize >> 4;
                                rayLength[ray] = minLength + nextRandom(minLength);
                                rayY[ray] = rayFieldSize;
                                rayX[ray] = nextRandom(rayFieldSize);
                            }
                        }
                    }
                }
                // When a boost runs out, speed is cut to half of top speed.
                for (int car = 0; car < carCount; car++) {
                    if (boostTimer[car] > 0) {
                        boostTimer[car] = boostTimer[car] - 1;
                        if (boostTimer[car] <= 0 && speed[car] > (maxSpeed[car] >> 1)) {
                            speed[car] = maxSpeed[car] >> 1;
                        }
                    }
                }
                // Mode 2 counts down. Going below zero ends the race as a loss, with the clock
                // held at 0:00:00.
                if (gameMode == 2) {
                    this.clockTicks--;
                    if (this.clockTicks < 0) {
                        this.clockTicks = 19;
                        this.clockSeconds--;
                        if (this.clockSeconds < 0) {
                            this.clockSeconds = 59;
                            this.clockMinutes--;
                            if (this.clockMinutes < 0) {
                                endRace(1);
                                this.clockTicks = 0;
                                this.clockSeconds = 0;
                                this.clockMinutes = 0;
                            }
                        }
                    }
                } else {
                    this.clockTicks++;
                    if (this.clockTicks >= 20) {
                        this.clockTicks = 0;
                        this.clockSeconds++;
                        if (this.clockSeconds > 59) {
                            this.clockSeconds = 0;
                            this.clockMinutes++;
                        }
                    }
                }
                // The lap clock always counts up and is reset at each counted lap.
                this.lapTicks++;
                if (this.lapTicks >= 20) {
                    this.lapTicks = 0;
                    this.lapSeconds++;
                    if (this.lapSeconds > 59) {
                        this.lapSeconds = 0;
                        this.lapMinutes++;
                    }
                }
                if (lapMessageTimer > 0) {
                    lapMessageTimer--;
                }
                stepParticles();
                // Collision pushes are rebuilt from nothing every tick.
                for (int car = 0; car < carCount; car++) {
                    impulseX[car] = 0;
                    impulseY[car] = 0;
                }
                // Resolve collisions between every pair of cars
                for (int car = 0; car < carCount; car++) {
                    // Only a car with crashTimer -1 starts a check. The other may be in its crash
                    // animation but not in respawn grace, and only a car at -1 is pushed.
                    if (crashTimer[car] == -1) {
                        int carX = posX[car] >> 8;
                        int carY = posY[car] >> 8;
                        int carAngle = heading[car];
                        int carSpeed = speed[car];
                        for (int other = car + 1; other < carCount; other++) {
                            if (crashTimer[other] >= -1) {
                                int otherX = posX[other] >> 8;
                                int otherY = posY[other] >> 8;
                                int dx = otherX - carX;
                                int dy = otherY - carY;
                                int distance = isqrt((dx * dx) + (dy * dy));
                                // Cars closer than 12 pixels are pushed apart by the overlap, half
                                // each. Example: 6 pixels apart along x gives push = 6 * 256 / 12
                                // = 128 and a half-share of 6 * 128 / 2 = 384, 1.5 pixels each
                                // way.
                                int minDistance = 0 + 12;
                                int overlap = distance - minDistance;
                                if (overlap < 0) {
                                    int push = (-(overlap << 8)) / minDistance;
                                    int pushX = dx * push;
                                    int pushY = dy * push;
                                    int halfPushX = pushX >> 1;
                                    int halfPushY = pushY >> 1;
                                    impulseX[car] = impulseX[car] - halfPushX;
                                    impulseY[car] = impulseY[car] - halfPushY;
                                    if (crashTimer[other] == -1) {
                                        impulseX[other] = impulseX[other] + halfPushX;
                                        impulseY[other] = impulseY[other] + halfPushY;
                                    }
                                    int angleDiff = carAngle - heading [other];
                                    if (angleDiff < 0) {
                                        angleDiff = -angleDiff;
                                    }
                                    int speedDiff = carSpeed - speed [other];
                                    if (speedDiff < 0) {
                                        speedDiff = -speedDiff;
                                    }
                                    // Headings more than 164 units apart (about 58 degrees) or
                                    // speeds more than 1024 apart crash both cars, except a
                                    // boosting player. Otherwise the car with more progress gains
                                    // 19/16 speed and the other drops to 3/4.
                                    if (angleDiff > 164 || speedDiff > 1024) {
                                        if (boostTimer[car] <= 0 || car != playerIndex) {
                                            if (car == playerIndex && soundMode == 2 && soundOn && currentScreen == 13) {
                                                crashEffect.play();
                                            }
                                            boostTimer[car] = 0;
                                            crashTimer[car] = 0;
                                            speed[car] = 0;
                                            if (gameMode == 3 && playerIndex == car) {
                                                this.score -= 100;
                                                if (this.score < 0) {
                                                    this.score = 0;
                                                }
                                            }
                                        }
                                        if (crashTimer[other] == -1 && (boostTimer[other] <= 0 || other != playerIndex)) {
                                            if (gameMode == 3 && playerIndex == other) {
                                                this.score -= 100;
                                                if (this.score < 0) {
                                                    this.score = 0;
                                                }
                                            }
                                            if (other == playerIndex && soundMode == 2 && soundOn && currentScreen == 13) {
                                                crashEffect.play();
                                            }
                                            boostTimer[other] = 0;
                                            crashTimer[other] = 0;
                                            speed[other] = 0;
                                        }
                                    } else if (sectorProgress [car] > sectorProgress[other]) {
                                        if (crashTimer[other] == -1) {
                                            speed[other] = (speed[other] * 3) >> 2;
                                        }
                                        speed[car] = (speed[car] * 19) >> 4;
                                    } else {
                                        speed[car] = (speed[car] * 3) >> 2;
                                        if (crashTimer[other] == -1) {
                                            speed[other] = (speed[other] * 19) >> 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Player position before the move, for the camera lead below.
                int oldPlayerX = posX[playerIndex];
                int oldPlayerY = posY[playerIndex];
                boolean playerUpdated = true;
                for (int car = 0; car < carCount; car++) {
                    if (!updateCar(car) && car == playerIndex) {
                        playerUpdated = false;
                    }
                }
                if (!raceFinished) {
                    // Place is carCount minus the cars with fewer laps, or equal laps and less
                    // progress. Example: 4 cars with one of them behind gives 3.
                    this.playerPlace = carCount;
                    int playerLaps = lapsDone[playerIndex];
                    int playerProgress = sectorProgress[playerIndex];
                    for (int car = 0; car < carCount; car++) {
                        if (car != playerIndex) {
                            if (lapsDone[car] < playerLaps) {
                                this.playerPlace--;
                            } else if (lapsDone[car] == playerLaps && sectorProgress[car] < playerProgress) {
                                this.playerPlace--;
                            }
                        }
                    }
                }
                if (playerUpdated) {
                    // Scroll the camera towards a point ahead of the player's movement
                    int aheadX = oldPlayerX + ((posX[playerIndex] - oldPlayerX) << 3);
                    int aheadY = oldPlayerY + ((posY[playerIndex] - oldPlayerY) << 3);
                    int pixelX = aheadX >> 8;
                    int pixelY = aheadY >> 8;
                    int offsetX = pixelX - (tileMap.scrollX + (this.width >> 1));
                    int offsetY = pixelY - (tileMap.scrollY + (height >> 1));
                    int stepX = offsetX >> 1;
                    int stepY = offsetY >> 1;
                    if (stepX != 0) {
                        tileMap.scrollHorizontal(stepX);
                    }
                    if (stepY != 0) {
                        tileMap.scrollVertical(stepY);
                    }
                }
                if (softRightHeld && currentScreen == 13) {
                    if (soundMode == 2 && soundOn) {
                        selectSfx.play();
                    }
                    deferredStatePending = true;
                    enterState(14);
                }
            }
        }
    }

    /**
     * Per-tick logic by screen. It counts countdown, runs the loading steps, handles menu input
     * and calls tick() for the race. Where a screen must react once per press, it clears the key
     * flag itself.
     */
    public void update()
    {
        countdown++;
        if (currentScreen == 1)
        {
            // Loading advances one step every third update; render draws the bar from initStep.
            if (countdown > 2)
            {
                countdown = 0;
                if (initStep == 0)
                {
                    nameBuffer = new StringBuffer("A");
                    // setLength(5) pads with NUL characters, which are then replaced by spaces or
                    // by the saved letters.
                    nameBuffer.setLength(5);
                    // First run (value 0 still 0): seeds the settings and five high scores, sets
                    // the name "A" with four spaces, empties the track records (-1 times, score
                    // 0), sets unlock level 0 and cup track 1, picks three rival name ids, then
                    // saves.
                    if (getValue(0) == 0)
                    {
                        setValue(0, 1);
                        setValue(4, 1);
                        setValue(6, 1);
                        setValue(7, -1);
                        insertScore(1000, "RIDER", 0);
                        insertScore(750, "MOTO ", 0);
                        insertScore(500, "ZOOM ", 0);
                        insertScore(250, "SPEED", 0);
                        insertScore(100, "DASH ", 0);
                        for (int i = 1; i < 5; i++)
                        {
                            nameBuffer.setCharAt(i, ' ');
                        }
                        for (int i = 0; i < 5; i++)
                        {
                            setValue(49 + i, nameBuffer.charAt(i));
                        }
                        for (int i = 0; i < trackCount; i++)
                        {
                            int recordSlot = i * 4;
                            setValue(13 + recordSlot, -1);
                            setValue(13 + recordSlot + 1, -1);
                            setValue(13 + recordSlot + 2, -1);
                            setValue(13 + recordSlot + 3, 0);
                        }
                        setValue(12, 0);
                        setValue(5, 1);
                        setValue(9, 200 + nextRandom(4));
                        setValue(10, 204 + nextRandom(4));
                        setValue(11, 208 + nextRandom(4));
                        saveRecords();
                    }
                    else
                    {
                        for (int i = 0; i < 5; i++)
                        {
                            nameBuffer.setCharAt(i, (char)getValue(49 + i));
                        }
                    }
                }
                if (initStep == 1)
                {
                    loadFonts();
                }
                if (initStep == 2)
                {
                    loadText(true);
                }
                if (initStep == 3)
                {
                    // The colour bundle must hold these 17 ints in this order.
                    DataFile bundle = findBundle("C");
                    frameColor = bundle.readInt();
                    outlineColor = bundle.readInt();
                    lineColor = bundle.readInt();
                    selectionColor = bundle.readInt();
                    logoBgColor = bundle.readInt();
                    baseColor = bundle.readInt();
                    color1 = bundle.readInt();
                    color2 = bundle.readInt();
                    color3 = bundle.readInt();
                    altBaseColor = bundle.readInt();
                    altColor1 = bundle.readInt();
                    altColor2 = bundle.readInt();
                    altColor3 = bundle.readInt();
                    gaugeColor = bundle.readInt();
                    bgColor = bundle.readInt();
                    backColor = bundle.readInt();
                    highlightBase = bundle.readInt();
                }
                if (initStep == 4)
                {
                    setHints(-1, -1, -1);
                }
                if (initStep == 5)
                {
                    bottomBarHeight = 13;
                }
                if (initStep == 6)
                {
                    musicPlayers = new MidiPlayer[4];
                    musicPlayers[0] = newMidiPlayer("MMENU");
                    musicPlayers[1] = newMidiPlayer("MLOSE");
                    musicPlayers[2] = newMidiPlayer("MWIN");
                    musicPlayers[3] = newMidiPlayer("MRACE");
                }
                if (initStep == 7)
                {
                    selectSfx = newSoundEffect("WSEL", 0);
                    changeSfx = newSoundEffect("WCHAN", 0);
                }
                if (initStep == 8)
                {
                    countdownSfx = newSoundEffect("W321", 0);
                    goSfx = newSoundEffect("WGO", 0);
                }
                if (initStep == 9)
                {
                    lapEffect = newSoundEffect("WLAP", 0);
                    crashEffect = newSoundEffect("WCRASH", 0);
                }
                if (initStep == 10)
                {
                    // Recolouring is enabled when a second bike variant can be built from the
                    // first sheet.
                    if (loadIndexedSprite("BIKE1", "BIKE2") == null)
                    {
                        recolorEnabled = false;
                    }
                    else
                    {
                        recolorEnabled = true;
                    }
                }
                // Step 11 does nothing; step 12 moves on to the sound dialog.
                if (initStep == 12)
                {
                    logoImage = null;
                    enterState(6);
                }
                initStep++;
            }
        }
        else if (currentScreen == 6)
        {
            // Right soft key starts with sound off; left or fire starts with sound on.
            if (softLeftHeld || fireHeld || softRightHeld)
            {
                if (softRightHeld)
                {
                    soundOn = false;
                }
                else
                {
                    soundOn = true;
                }
                deferredStatePending = true;
                enterState(5);
            }
        }
        else if (currentScreen == 5)
        {
            // The logo stays for 70 ticks or until a key.
            if (softLeftHeld || fireHeld || key5Held || countdown > 70)
            {
                enterState(8);
            }
        }
        else if (currentScreen == 7)
        {
            // Screen 7 is a short stop between screens; after five ticks the stored screen is
            // entered, this time directly.
            if (countdown > 4)
            {
                enterState(pendingScreen);
            }
        }
        else if (currentScreen == 10)
        {
            updateSideParticles();
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 11)
        {
            updateSideParticles();
            // The cursor wraps over the five letters.
            if (leftHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                leftHeld = false;
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = 4;
                }
            }
            if (rightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                rightHeld = false;
                selectedIndex++;
                if (selectedIndex >= 5)
                {
                    selectedIndex = 0;
                }
            }
            char chr = nameBuffer.charAt(selectedIndex);
            if (upHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                upHeld = false;
                // Letters cycle through A..Z. Past Z or before A, the first letter wraps round,
                // while later letters pass through a space that leads on to A (up) or Z (down).
                if (chr == ' ')
                {
                    chr = 'A';
                }
                else
                {
                    chr++;
                    if (chr > 'Z')
                    {
                        if (selectedIndex == 0)
                        {
                            chr = 'A';
                        }
                        else
                        {
                            chr = ' ';
                        }
                    }
                }
            }
            if (downHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                downHeld = false;
                if (chr == ' ')
                {
                    chr = 'Z';
                }
                else
                {
                    chr--;
                    if (chr < 'A')
                    {
                        if (selectedIndex == 0)
                        {
                            chr = 'Z';
                        }
                        else
                        {
                            chr = ' ';
                        }
                    }
                }
            }
            nameBuffer.setCharAt(selectedIndex, chr);
            if (softLeftHeld || fireHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                // The name is saved as values 49 to 53 before the track screen.
                for (int i = 0; i < 5; i++)
                {
                    setValue(49 + i, nameBuffer.charAt(i));
                }
                saveRecords();
                deferredStatePending = true;
                enterState(15);
            }
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 8)
        {
            updateSideParticles();
            // The main menu cursor stops at items 0 and 7 without wrapping.
            if (upHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                upHeld = false;
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = 0;
                }
            }
            if (downHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                downHeld = false;
                selectedIndex++;
                if (selectedIndex >= 8)
                {
                    selectedIndex = 7;
                }
            }
            if (fireHeld || softLeftHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                fireHeld = false;
                softLeftHeld = false;

                if (selectedIndex == 0)
                {
                    deferredStatePending = true;
                    enterState(12);
                }
                else if (selectedIndex == 1)
                {
                    // Cup: with a cup in progress (value 5 not 1), screen 21 asks whether to
                    // continue. It is set up here directly without enterState, so the loaded
                    // background stays.
                    gameMode = 4;
                    if (getValue(5) != 1)
                    {
                        currentScreen = 21;
                        textLines = wrapTextById(107, width - 10, 16);
                        setHints(109, 108, -1);
                        hasBottomBar = true;
                        selectedIndex = 0;
                        starImage = null;
                    }
                    else
                    {
                        deferredStatePending = true;
                        enterState(11);
                    }
                }
                else if (selectedIndex == 2)
                {
                    // Challenges open at unlock level 4; before that screen 24 shows a message.
                    int unlockLevel = getValue(12);
                    deferredStatePending = true;
                    if (unlockLevel >= 4)
                    {
                        gameMode = 5;
                        if (getValue(6) != 1)
                        {
                            currentScreen = 22;
                            textLines = wrapTextById(112, width - 10, 16);
                            setHints(109, 108, -1);
                            hasBottomBar = true;
                            selectedIndex = 0;
                            starImage = null;
                        }
                        else
                        {
                            enterState(15);
                        }
                    }
                    else
                    {
                        enterState(24);
                    }
                }
                else if (selectedIndex == 3)
                {
                    deferredStatePending = true;
                    markedIndex = -1;
                    enterState(10);
                }
                else if (selectedIndex == 4)
                {
                    deferredStatePending = true;
                    enterState(9);
                }
                else if (selectedIndex == 5)
                {
                    deferredStatePending = true;
                    enterState(19);
                }
                else if (selectedIndex == 6)
                {
                    deferredStatePending = true;
                    enterState(18);
                }
                else if (selectedIndex == 7)
                {
                    // Records are saved before quitting.
                    saveRecords();
                    quit();
                }
                return;
            }
        }
        else if (currentScreen == 21)
        {
            // Screen 21 left continues the cup. Right restarts it at track 1 with new rival names
            // and asks for the name again.
            deferredStatePending = true;
            if (softLeftHeld)
            {
                enterState(15);
            }
            else if (softRightHeld)
            {
                setValue(9, 200 + nextRandom(4));
                setValue(10, 204 + nextRandom(4));
                setValue(11, 208 + nextRandom(4));
                setValue(5, 1);
                saveRecords();
                enterState(11);
            }
        }
        else if (currentScreen == 22)
        {
            // Screen 22 right resets the challenges to level 1 with no stored track.
            deferredStatePending = true;
            if (softLeftHeld)
            {
                enterState(15);
            }
            else if (softRightHeld)
            {
                setValue(6, 1);
                setValue(7, -1);
                saveRecords();
                enterState(15);
            }
        }
        else if (currentScreen == 17)
        {
            updateSideParticles();
            if (softLeftHeld || fireHeld)
            {
                deferredStatePending = true;
                // After a cup race, a good placing at a cup end, or at the wrap to track 1, shows
                // the cup screen; otherwise the track screen for the next or the same track.
                if (canContinue)
                {
                    if (trackNumber == firstCupEnd)
                    {
                        enterState(16);
                    }
                    else if (trackNumber == secondCupEnd)
                    {
                        enterState(16);
                    }
                    else if (trackNumber == thirdCupEnd)
                    {
                        enterState(16);
                    }
                    else if (trackNumber == 1)
                    {
                        enterState(16);
                    }
                    else
                    {
                        enterState(15);
                    }
                }
                else
                {
                    enterState(15);
                }
            }
            else if (softRightHeld)
            {
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 26)
        {
            updateSideParticles();
            if (softRightHeld)
            {
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 25)
        {
            updateSideParticles();
            if (softLeftHeld || fireHeld)
            {
                deferredStatePending = true;
                // With all four challenges done, the level resets to 1 and the game returns to the
                // menu.
                if (getValue(6) >= 5)
                {
                    setValue(6, 1);
                    setValue(7, -1);
                    saveRecords();
                    enterState(8);
                }
                else
                {
                    enterState(15);
                }
            }
            else if (softRightHeld)
            {
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 16)
        {
            updateSideParticles();
            if (softLeftHeld || fireHeld)
            {
                deferredStatePending = true;
                // Track 1 here means the whole series was finished.
                if (trackNumber == 1)
                {
                    enterState(8);
                }
                else
                {
                    enterState(15);
                }
            }
            else if (softRightHeld)
            {
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 15)
        {
            updateSideParticles();

            // Mode 0 only changes the track. Modes 1 to 3 have track, lap and rival rows, though
            // mode 3 keeps the cursor on the track row. Modes 4 and 5 change nothing here.
            if (gameMode == 0)
            {
                if (rightHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    rightHeld = false;
                    trackNumber++;
                    if (trackNumber > trackCount)
                    {
                        trackNumber = 1;
                    }
                }
                if (leftHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    leftHeld = false;
                    trackNumber--;
                    if (trackNumber < 1)
                    {
                        trackNumber = trackCount;
                    }
                }
            }
            else if (gameMode != 4 && gameMode != 5)
            {
                if (gameMode != 3)
                { // Row selection (not in mode 3)
                    if (upHeld)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            changeSfx.play();
                        }
                        upHeld = false;
                        selectedIndex--;
                        if (selectedIndex < 0)
                        {
                            selectedIndex = 2;
                        }
                    }
                    if (downHeld)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            changeSfx.play();
                        }
                        downHeld = false;
                        selectedIndex++;
                        if (selectedIndex > 2)
                        {
                            selectedIndex = 0;
                        }
                    }
                }
                if (rightHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    rightHeld = false;
                    if (selectedIndex == 0)
                    {
                        trackNumber++;
                        if (trackNumber > trackCount)
                        {
                            trackNumber = 1;
                        }
                    }
                    else if (selectedIndex == 1)
                    {
                        // Laps wrap within 1..5 and rivals within 1..3.
                        lapCount++;
                        if (lapCount > 5)
                        {
                            lapCount = 1;
                        }
                    }
                    else
                    {
                        opponentCount++;
                        if (opponentCount > 3)
                        {
                            opponentCount = 1;
                        }
                    }
                }
                if (leftHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    leftHeld = false;
                    if (selectedIndex == 0)
                    {
                        trackNumber--;
                        if (trackNumber < 1)
                        {
                            trackNumber = trackCount;
                        }
                    }
                    else if (selectedIndex == 1)
                    {
                        lapCount--;
                        if (lapCount < 1)
                        {
                            lapCount = 5;
                        }
                    }
                    else
                    {
                        opponentCount--;
                        if (opponentCount < 1)
                        {
                            opponentCount = 3;
                        }
                    }
                }
            }

            // Tracks from trackLimit up are locked: unlock level 0 allows tracks below
            // firstCupEnd, 1 below secondCupEnd, 2 below thirdCupEnd, higher levels all. Example
            // with 8 tracks at level 0: tracks 1 to 3.
            int trackLimit;
            int unlockLevel = getValue(12);
            if (unlockLevel == 0)
            {
                trackLimit = firstCupEnd;
            }
            else if (unlockLevel == 1)
            {
                trackLimit = secondCupEnd;
            }
            else if (unlockLevel == 2)
            {
                trackLimit = thirdCupEnd;
            }
            else
            {
                trackLimit = trackCount + 1;
            }

            if (trackNumber < trackLimit)
            {
                setHints(4, 6, -1);
                if (softLeftHeld || fireHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSfx.play();
                    }
                    deferredStatePending = true;
                    // Mode 3 races always have 3 laps and 3 rivals.
                    if (gameMode == 3)
                    {
                        lapCount = 3;
                        opponentCount = 3;
                    }
                    enterState(14);
                }
            }
            else
            {
                setHints(-1, 6, -1);
            }

            if (softRightHeld)
            {
                if (gameMode == 1 || gameMode == 2 || gameMode == 0)
                {
                    enterState(12);
                }
                else if (gameMode == 3)
                {
                    enterState(11);
                }
                else if (gameMode == 4)
                {
                    if (getValue(5) == 1)
                    {
                        enterState(11);
                    }
                    else
                    {
                        enterState(8);
                    }
                }
                else if (gameMode == 5)
                {
                    enterState(8);
                }
            }
        }
        else if (currentScreen == 14)
        {
            updateSideParticles();

            // Negative animTimer counts up to 0, when the hints return. A positive one counts to
            // 12, switches the bike, rebuilds its recoloured sheet and restarts at -16 so the new
            // bike slides in.
            if (animTimer < 0)
            {
                animTimer++;
                if (animTimer == 0)
                {
                    setHints(4, 6, -1);
                }
            }

            if (animTimer > 0)
            {
                animTimer++;
                if (animTimer > 12)
                {
                    if (turnRight)
                    {
                        bikeIndex++;
                    }
                    else
                    {
                        bikeIndex--;
                    }
                    bikeIndex &= 3;

                    if (recolorEnabled == true)
                    {
                        bikeSheet = recolorSprite(bikeSheet, "BIKE" + (bikeIndex + 1));
                        bikeSprite.atlas = bikeSheet;
                        Runtime.getRuntime().gc();
                    }

                    animTimer = -16;
                }
            }
            else if (animTimer == 0)
            {
                if (softRightHeld)
                {
                    enterState(15);
                    return;
                }

                int engineLimit;
                int unlockLevel = getValue(12);
                if (unlockLevel == 0)
                {
                    engineLimit = 1;
                }
                else if (unlockLevel == 1)
                {
                    engineLimit = 1;
                }
                else if (unlockLevel == 2)
                {
                    engineLimit = 2;
                }
                else if (unlockLevel == 3)
                {
                    engineLimit = 3;
                }
                else if (unlockLevel == 4)
                {
                    engineLimit = 4;
                }
                else
                {
                    engineLimit = 5;
                }

                // A locked engine removes the confirm hint and ignores the confirm keys.
                if (engineIndex < engineLimit)
                {
                    setHints(4, 6, -1);
                    if (softLeftHeld || fireHeld)
                    {
                        if (soundMode == 2 && soundOn)
                        {
                            selectSfx.play();
                        }
                        deferredStatePending = true;
                        // Challenges show their description (screen 23) and mode 0 shows screen 20
                        // before the race; other modes start at once.
                        if (gameMode == 5)
                        {
                            enterState(23);
                        }
                        else if (gameMode == 0)
                        {
                            enterState(20);
                        }
                        else
                        {
                            enterState(13);
                        }
                        return;
                    }
                }
                else
                {
                    setHints(-1, 6, -1);
                }

                if (upHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    upHeld = false;
                    selectedIndex--;
                    if (selectedIndex < 0)
                    {
                        selectedIndex = 2;
                    }
                }
                if (downHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    downHeld = false;
                    selectedIndex++;
                    if (selectedIndex > 2)
                    {
                        selectedIndex = 0;
                    }
                }

                // Row 0 changes the bike, animated when recolouring is on; rows 1 and 2 step
                // suspension and engine with wrap-around.
                if (leftHeld || rightHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }

                    if (selectedIndex == 0)
                    {
                        if (leftHeld)
                        {
                            turnRight = false;
                        }
                        if (rightHeld)
                        {
                            turnRight = true;
                        }

                        if (recolorEnabled == true)
                        {
                            animTimer = 1;
                            setHints(-1, -1, 11);
                        }
                        else
                        {
                            if (rightHeld)
                            {
                                bikeIndex++;
                            }
                            if (leftHeld)
                            {
                                bikeIndex--;
                            }
                            bikeIndex &= 3;
                        }
                    }
                    else if (selectedIndex == 1)
                    {
                        if (leftHeld)
                        {
                            suspensionIndex--;
                        }
                        if (rightHeld)
                        {
                            suspensionIndex++;
                        }
                        if (suspensionIndex > maxSuspensionIndex)
                        {
                            suspensionIndex = 0;
                        }
                        if (suspensionIndex < 0)
                        {
                            suspensionIndex = maxSuspensionIndex;
                        }
                    }
                    else if (selectedIndex == 2)
                    {
                        if (leftHeld)
                        {
                            engineIndex--;
                        }
                        if (rightHeld)
                        {
                            engineIndex++;
                        }
                        if (engineIndex > maxEngineIndex)
                        {
                            engineIndex = 0;
                        }
                        if (engineIndex < 0)
                        {
                            engineIndex = maxEngineIndex;
                        }
                    }

                    leftHeld = false;
                    rightHeld = false;
                }

                // Update stat bars
                barWidthA = (engineIndex * 200) / 5;
                barWidthB = (engineIndex * 200) / 5;
                barWidthC = (engineIndex * 200) / 4;

                if (barWidthA > 170)
                {
                    barWidthA = 170;
                }
                if (barWidthB > 170)
                {
                    barWidthB = 170;
                }
                if (barWidthC > 170)
                {
                    barWidthC = 170;
                }

                // Each bike (bikeIndex 0-3) weights suspensionIndex differently on bars A, B and C.
                if (bikeIndex == 0)
                {
                    barWidthA -= (suspensionIndex - 1) * 20;
                    barWidthB += (suspensionIndex - 1) * 10;
                    barWidthC -= (suspensionIndex - 1) * 18;
                }
                else if (bikeIndex == 1)
                {
                    barWidthA += (suspensionIndex - 1) * 15;
                    barWidthB -= (suspensionIndex - 1) * 19;
                    barWidthC -= (suspensionIndex - 1) * 8;
                }
                else if (bikeIndex == 2)
                {
                    barWidthA -= (suspensionIndex - 1) * 12;
                    barWidthB -= (suspensionIndex - 1) * 8;
                    barWidthC += (suspensionIndex - 1) * 20;
                }
                else if (bikeIndex == 3)
                {
                    barWidthA += (suspensionIndex - 1) * 10;
                    barWidthB += (suspensionIndex - 1) * 19;
                    barWidthC -= (suspensionIndex - 1) * 14;
                }

                // 86 is added after the caps, then each bar is capped at 255. Example: engine 2,
                // bike 0, suspension 2 gives A = 80 - 20 + 86 = 146, B = 80 + 10 + 86 = 176, C =
                // 100 - 18 + 86 = 168.
                barWidthA += 0x56;
                barWidthB += 0x56;
                barWidthC += 0x56;

                if (barWidthA > 255)
                {
                    barWidthA = 255;
                }
                if (barWidthB > 255)
                {
                    barWidthB = 255;
                }
                if (barWidthC > 255)
                {
                    barWidthC = 255;
                }
            }
        }
        else if (currentScreen == 12)
        {
            updateSideParticles();
            if (upHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                upHeld = false;
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = 0;
                }
            }
            if (downHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                downHeld = false;
                selectedIndex++;
                // The mode menu cursor stops at items 0 and 3.
                if (selectedIndex >= 4)
                {
                    selectedIndex = 3;
                }
            }
            if (fireHeld || softLeftHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                // Items 0 to 2 set modes 0 to 2 and open the track screen; item 3 sets mode 3 and
                // asks for a name first.
                if (selectedIndex == 0)
                {
                    gameMode = 0;
                    enterState(15);
                }
                else if (selectedIndex == 1)
                {
                    gameMode = 1;
                    enterState(15);
                }
                else if (selectedIndex == 2)
                {
                    gameMode = 2;
                    enterState(15);
                }
                else if (selectedIndex == 3)
                {
                    gameMode = 3;
                    enterState(11);
                }
                return;
            }
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 9)
        {
            updateSideParticles();
            if (upHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                upHeld = false;
                selectedIndex--;
                if (selectedIndex < 0)
                {
                    selectedIndex = 0;
                }
            }
            if (downHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    changeSfx.play();
                }
                downHeld = false;
                selectedIndex++;
                if (selectedIndex >= 2)
                {
                    selectedIndex = 1;
                }
            }
            if (fireHeld || softLeftHeld)
            {
                fireHeld = false;
                softLeftHeld = false;
                // Sound cycles off, music, effects, then off again. Effects mode stops the music,
                // and the playMusic call after switching off starts nothing because soundOn is
                // false.
                if (selectedIndex == 0)
                {
                    if (!soundOn)
                    {
                        soundOn = true;
                        soundMode = 1;
                        playMusic(0);
                    }
                    else if (soundMode == 1)
                    {
                        stopMusic();
                        soundMode = 2;
                    }
                    else
                    {
                        soundOn = false;
                        soundMode = 1;
                        playMusic(0);
                    }
                    if (soundMode == 2 && soundOn)
                    {
                        selectSfx.play();
                    }
                }
                if (selectedIndex == 1)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSfx.play();
                    }
                    // Toggles value 4, which makes updateCar accelerate the player unless braking.
                    if (getValue(4) == 0)
                    {
                        setValue(4, 1);
                    }
                    else
                    {
                        setValue(4, 0);
                    }
                }
            }
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                softRightHeld = false;
                saveRecords();
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 13)
        {
            tick();
        }
        else if (currentScreen == 19)
        {
            updateSideParticles();

            if (topicListShown == true)
            {

                if (upHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    upHeld = false;
                    helpTopic--;
                    if (helpTopic < 0)
                    {
                        helpTopic = 2;
                    }
                }
                if (downHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        changeSfx.play();
                    }
                    downHeld = false;
                    helpTopic++;
                    if (helpTopic > 2)
                    {
                        helpTopic = 0;
                    }
                }
                if (fireHeld || softLeftHeld)
                {
                    if (soundMode == 2 && soundOn)
                    {
                        selectSfx.play();
                    }
                    topicListShown = false;
                    selectedIndex = 0;
                    // Topics 0 to 2 show texts 153, 152 and 151.
                    if (helpTopic == 0)
                    {
                        textLines = wrapTextById(153, width - 10, 16);
                    }
                    else if (helpTopic == 1)
                    {
                        textLines = wrapTextById(152, width - 10, 16);
                    }
                    else
                    {
                        textLines = wrapTextById(151, width - 10, 16);
                    }
                    setHints(-1, 6, -1);
                }
                if (softRightHeld)
                {
                    softRightHeld = false;
                    if (soundMode == 2 && soundOn)
                    {
                        selectSfx.play();
                    }
                    deferredStatePending = true;
                    enterState(8);
                }
            }
            else
            {
                // Back to the choice list; free memory first
                if (softRightHeld)
                {
                    softRightHeld = false;
                    if (soundMode == 2 && soundOn)
                    {
                        selectSfx.play();
                    }
                    topicListShown = true;
                    Runtime runtime = Runtime.getRuntime();
                    runtime.gc();
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    runtime.gc();
                    setHints(4, 6, -1);
                    return;
                }
            }
        }
        else if (currentScreen == 18)
        {
            updateSideParticles();
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(8);
            }
        }
        else if (currentScreen == 20)
        {
            updateSideParticles();
            // Screens 20 and 23 start the race or go back to the bike screen.
            if (fireHeld || softLeftHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(13);
            }
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(14);
            }
        }
        else if (currentScreen == 23)
        {
            updateSideParticles();
            if (fireHeld || softLeftHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(13);
            }
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(14);
            }
        }
        else if (currentScreen == 24)
        {
            updateSideParticles();
            if (softRightHeld)
            {
                if (soundMode == 2 && soundOn)
                {
                    selectSfx.play();
                }
                deferredStatePending = true;
                enterState(8);
            }
        }
    }

    
    /**
     * Menu debris: two alternate-colour emitters 50 pixels either side of the centre at y 65,
     * thrown outward and down with a random horizontal speed, then stepped under gravity. width <<
     * 7 is half the width in 8.8 units.
     */
    private void updateSideParticles(){
        int centerX=width<<7;
        // spawn debris on both sides of the screen centre
        emitParticles(centerX-12800, 16640, -nextRandom(3000), 2000,true,false);
        emitParticles(centerX+12800, 16640, nextRandom(3000), 2000,true,false);
        stepParticlesWithGravity();
    }
    
    
    
    

    
    /**
     * Common menu backdrop: background image or coloured stripes, a scrolling star strip, the
     * debris particles, a flag above the bottom bar, and the title text id centred near the top.
     */
    private void drawBackground(Graphics graphics,int id){
        graphics.setClip(0, 0, width, height);
        if (backImage!=null){
            graphics.drawImage(backImage,(width-backImage.getWidth())>>1, 0,Graphics.TOP|Graphics.LEFT);
        } else {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, width, height);
            
            graphics.setColor(lineColor);
            graphics.fillRect(0, 1, width, 1);
            graphics.fillRect(0, 3, width, 11);
            graphics.fillRect(0, 15, width, 1);
        }

        
        if (starImage!=null){
            // The strip repeats every image width plus 3 pixels and scrolls left one pixel per
            // tick.
            int y=height-starImage.getHeight()-3,w=starImage.getWidth()+3;
            
            // scroll the star strip with the counter
            for(int x=-(countdown%w);x<width;x+=w){
                graphics.drawImage(starImage,x,y,Graphics.TOP|Graphics.LEFT);
            }
        }
        
        paintParticles(graphics);
        
        if (flagImage!=null)
            graphics.drawImage(flagImage,0,height-bottomBarHeight-flagImage.getHeight(),Graphics.TOP|Graphics.LEFT);
        
        // title text slides in from the right during the first 16 steps
        if (countdown<16){
            int y=14;
            String t=getText(id);
            // Example: at countdown 8 the title starts half a screen right of its final place.
            drawText(graphics,t,(16-countdown)*width>>4,y 
                    ,0,0,1,width-measureText(t,0,true)
            );
        } else {
            int y=14;
            
            String t=getText(id);
            drawText(graphics,t,0,y,0,0,1
                    ,width-measureText(t,0,true)
            );
        }
        // The clip is reset because drawText leaves it on the title row.
        graphics.setClip(0, 0, width, height);
    }
    /**
     * Race overlay: jump message, speed meter and readout, place and lap counters, and the score
     * or clock with the record and gap displays.
     */
    private void drawHud(Graphics graphics){
        
        // message row
        if (messageId!=-1){
            // The message blinks 4 ticks on and 4 off for 24 ticks, then is cleared.
            messageTimer++;
            
            
            if ((messageTimer&7)<4){
                if (messageTimer<24){
                    // A quarter down the screen, moved below the meter image when they would
                    // overlap.
                    int y=(height-lineHeight-3)>>2;
                
                    if (meterBack!=null && y<=meterBack.getHeight()){
                        y=meterBack.getHeight()+1;
                    }
                    
                    String s=getText(messageId);
                    int spacing=1,w=measureText(s,spacing,true),style=0;
                    // A message too wide for the large font uses the small one.
                    if (w>width-6){
                        style=16;
                        w=measureText(s,spacing,false);
                    }
                

                    drawText(graphics, s,(width-w)>>1,y,spacing,style,0,0);

                } else {
                    messageTimer=0;
                    messageId=-1;
                }
            } 
        }
        
        
        // speed meter at the top right
        if (meterBack!=null && meterFront!=null){
            int meterY=0;
            // Meter fill: only the right part of meterBack is drawn, as wide as speed / maxSpeed
            // of its width; half speed shows the right half.
            int mx=speed[playerIndex]*meterBack.getWidth()/maxSpeed[playerIndex];
            graphics.setClip(width-mx, meterY, mx, height);
            graphics.drawImage(meterBack,width-meterBack.getWidth(),meterY, Graphics.TOP|Graphics.LEFT);
            
            graphics.setClip(0, meterY, width, height);
            graphics.drawImage(meterFront,width-meterFront.getWidth(),meterY, Graphics.TOP|Graphics.LEFT);
        }
        
        
        // three-digit readout of the speed
        int topReadout=50+(barWidthB>>1);
        // The shown speed maps 0..1792 onto 0 to 50 + barWidthB / 2, so barWidthB 176 tops out at
        // 138.
        int speedReadout=speed[playerIndex]*topReadout/1792;
        
        int readoutX = width-68-18;
        int digitY=5;
        
        // Each digit shifts the strip up by digit * digitHeight under a one-glyph clip. The clip
        // spans three digits, one per place of the number.
        graphics.setClip(readoutX,digitY,digitSheet.getWidth()*3,digitHeight);
        graphics.drawImage(digitSheet,readoutX,digitY-(speedReadout/100%10)*digitHeight, Graphics.TOP|Graphics.LEFT);
        readoutX+=digitSheet.getWidth();
        graphics.drawImage(digitSheet,readoutX,digitY-(speedReadout/10%10)*digitHeight, Graphics.TOP|Graphics.LEFT);
        readoutX+=digitSheet.getWidth();
        graphics.drawImage(digitSheet,readoutX,digitY-(speedReadout%10)*digitHeight, Graphics.TOP|Graphics.LEFT);
        
        int iconHalf = 0;
        if (iconImage!=null){
            iconHalf = iconImage.getHeight()>>1;
        }
        
        // left counter at the bottom
        if (gameMode!=0){
            // Bottom left: the place in big digits, glyph 11, then the car count.
            int x=4,y=(height-bigDigitHeight-4);
            
            graphics.setClip(0,y-iconHalf+2,width,iconHalf);
            if (iconImage!=null) graphics.drawImage(iconImage,(x),y-iconHalf+2, Graphics.TOP|Graphics.LEFT);
        
            
            
            graphics.setClip(x,y,bigDigitSheet.getWidth(),bigDigitHeight);
            graphics.drawImage(bigDigitSheet,x,y-playerPlace*bigDigitHeight, Graphics.TOP|Graphics.LEFT);
            x+=bigDigitSheet.getWidth();
            
            y=y+(bigDigitHeight-digitHeight);
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(11)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x+=digitSheet.getWidth();
            
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(carCount)*digitHeight, Graphics.TOP|Graphics.LEFT);
        }
        
        // right counter at the bottom
        if (gameMode!=0){
            // Bottom right: the lap in big digits, glyph 11, then the lap count.
            int x=width-4-(bigDigitSheet.getWidth())-digitSheet.getWidth()*2,y=(height-bigDigitHeight-4);
            
            graphics.setClip(0,y-iconHalf+2,width,iconHalf);
            if (iconImage!=null) graphics.drawImage(iconImage,width-2-iconImage.getWidth(),y-iconHalf*2+2, Graphics.TOP|Graphics.LEFT);
            
            
            graphics.setClip(x,y,bigDigitSheet.getWidth(),bigDigitHeight);
            graphics.drawImage(bigDigitSheet,x,y-lapsDone[playerIndex]*bigDigitHeight, Graphics.TOP|Graphics.LEFT);
            
            x+=bigDigitSheet.getWidth();
            y=y+(bigDigitHeight-digitHeight);
            
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(11)*digitHeight, Graphics.TOP|Graphics.LEFT);
            x+=digitSheet.getWidth();
            
            graphics.setClip(x,y,digitSheet.getWidth(),digitHeight);
            graphics.drawImage(digitSheet,x,y-(lapCount)*digitHeight, Graphics.TOP|Graphics.LEFT);
        }
        
        // score or clock at the top left
        int x=2,y=5; // left & top
        
        // Mode 3 draws the score's decimal digits instead of a clock.
        if (gameMode==3){
            
            String t=Integer.toString(score);
            
            int digitWidth=digitSheet.getWidth();
            
            graphics.setClip(x,y,t.length()*digitWidth,digitHeight);
            for(int i=0;i<t.length();i++){                        
                int j=t.charAt(i)-'0';
                graphics.drawImage(digitSheet,x,y-(j)*digitHeight, Graphics.TOP|Graphics.LEFT);
                x+=digitWidth;
            }

        } else {
            boolean drawClock=true;

            // While the record flash runs, text 106 shows in alternate 4-tick phases and the clock
            // is hidden in the others; when the clock shows, it shows the record time.
            if (recordFlashTimer>0){
                if (((recordFlashTimer)&7)<4){
                    drawText(graphics, getText(106)
                            ,x,y+lineHeight+4,0,16,0,0);
                } else drawClock=false;
            }
        
        
            if (drawClock==true){

            int ones, tens;

            int digitX=x;

            // best time is shown while the flash timer runs
            int minutes=clockMinutes;
            if (recordFlashTimer>0) minutes=recordMinutes;
            ones=minutes%10;tens=(minutes-ones)/10;graphics.setClip(digitX,y,digitSheet.getWidth()*8,digitHeight);
            graphics.drawImage(digitSheet,digitX,y-(tens)*digitHeight, Graphics.TOP|Graphics.LEFT);
            digitX+=digitSheet.getWidth();
            graphics.drawImage(digitSheet,digitX,y-(ones)*digitHeight, Graphics.TOP|Graphics.LEFT);
            digitX+=digitSheet.getWidth();

            graphics.drawImage(digitSheet,digitX,y-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
            digitX+=4;

            int seconds=clockSeconds;
            if (recordFlashTimer>0) seconds=recordSeconds;

            ones=seconds%10;tens=(seconds-ones)/10;

            graphics.drawImage(digitSheet,digitX,y-(tens)*digitHeight, Graphics.TOP|Graphics.LEFT);
            digitX+=digitSheet.getWidth();
            graphics.drawImage(digitSheet,digitX,y-(ones)*digitHeight, Graphics.TOP|Graphics.LEFT);
            digitX+=digitSheet.getWidth();

            graphics.drawImage(digitSheet,digitX,y-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
            digitX+=4;

            int ticks=clockTicks;
            if (recordFlashTimer>0) ticks=recordTicks;
            // Ticks are shown as hundredths, 20 ticks a second times 5; 7 ticks shows 35.
            ones=ticks*5%10;tens=(ticks*5-ones)/10;

            graphics.drawImage(digitSheet,digitX,y-(tens)*digitHeight, Graphics.TOP|Graphics.LEFT);
            digitX+=digitSheet.getWidth();
            graphics.drawImage(digitSheet,digitX,y-(ones)*digitHeight, Graphics.TOP|Graphics.LEFT);
            }
        
        
            // The gap blinks for 32 ticks under the screen centre, only before the finish.
            if (gapDisplayTimer>0 && raceFinished==false){
                if ((gapDisplayTimer&7)<4){ // blink
                    int alertY=(height>>1)+(height/6);
                    int alertX=(width-80)>>1;
                    
                    int signGlyph;
                    
                    String t;
                    
                    // Glyph 12 with text 43 when the player crossed first, glyph 13 with text 45
                    // when a rival did.
                    if (gapPlayerFirst){
                        signGlyph=12;
                        t=getText(43);
                    } else {
                        signGlyph=13;
                        t=getText(45);
                    }
                    
                    drawText(graphics,t,(width-measureText(t,0,false))>>1,alertY-lineHeight-2,0,16,0,0);
                    
                    int h=gapMinutes;

                    int digitX=alertX;

                    graphics.setClip(digitX,alertY,digitSheet.getWidth()*8,digitHeight);
                    graphics.drawImage(digitSheet,digitX,alertY-(signGlyph)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    digitX+=digitSheet.getWidth();
                    graphics.drawImage(digitSheet,digitX,alertY-(h)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    digitX+=digitSheet.getWidth();

                    graphics.drawImage(digitSheet,digitX,alertY-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    digitX+=4;
                    h=gapSeconds;

                    int ones=h%10;

                    int tens=(h-ones)/10;

                    graphics.drawImage(digitSheet,digitX,alertY-(tens)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    digitX+=digitSheet.getWidth();
                    graphics.drawImage(digitSheet,digitX,alertY-(ones)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    digitX+=digitSheet.getWidth();

                    graphics.drawImage(digitSheet,digitX,alertY-(10)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    digitX+=4;
                    h=gapTicks;

                    ones=h*5%10;
                    
                    tens=(h*5-ones)/10;

                    graphics.drawImage(digitSheet,digitX,alertY-(tens)*digitHeight, Graphics.TOP|Graphics.LEFT);
                    digitX+=digitSheet.getWidth();
                    graphics.drawImage(digitSheet,digitX,alertY-(ones)*digitHeight, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
    }

    
    
    

    
    
        
    
    
    

    

    

    /**
     * Draws the current screen, then the bottom bar when enabled. Several text screens also move
     * their scroll position here from the held up and down keys.
     */
    public void render(Graphics graphics)
    {
        graphics.setClip(0, 0, width, height);
        if(currentScreen == 1) //loading
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, height - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            // The white part of the loading bar covers the steps not yet done, from width *
            // initStep / 12 to the right edge.
            int progress = initStep;
            int steps = 12;
            if(progress > steps)
                progress = steps;
            int barX = width * progress / steps;
            graphics.fillRect(barX, height - 4, width - barX, 4);
        } else if(currentScreen == 6) //dialog
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            // Dialog box: centred text rows, then the row with texts 1 and 2 at the left and
            // right. Clipping repaints the box below the text in bgColor, giving two colour bands
            // inside one rounded outline.
            int rowHeight = this.lineHeight;
            rowHeight += 4;
            int textHeight = textLines.length * rowHeight;
            int textY = (height - rowHeight >> 1) - this.lineHeight - 12;
            if(textY < 5)
                textY = 5;
            int overflow = textY + textHeight + 5 - (height - this.lineHeight - 6);
            if(overflow > 0)
                textY -= overflow;
            graphics.setColor(backColor);
            int boxX = 15;
            int boxWidth = width - 40 + 10;
            int boxHeight = textHeight + 10 + this.lineHeight;
            graphics.fillRoundRect(boxX, textY - 5, boxWidth, boxHeight, 10, 10);
            int buttonY = textY - 5 + textHeight + 8;
            graphics.setClip(0, buttonY, width, height);
            graphics.setColor(this.bgColor);
            graphics.fillRoundRect(boxX, textY - 5, boxWidth, boxHeight, 10, 10);
            graphics.setClip(0, 0, width, height);
            graphics.setColor(outlineColor);
            graphics.drawRoundRect(boxX, textY - 5, boxWidth, boxHeight, 10, 10);
            for(int line = 0; line < textLines.length; line++)
            {
                String text = textLines[line];
                drawText(graphics, text, 0, textY, 0, 16, 1, width - measureText(text, 0, false));
                textY += rowHeight;
            }
            drawText(graphics, getText(1), boxX + 7, buttonY + 1, 0, 16, 0, 0);
            String rightLabel = getText(2);
            drawText(graphics, rightLabel, boxX + boxWidth - 7 - measureText(rightLabel, 1, false), buttonY + 1, 0, 16, 0, 0);
        } else if(currentScreen == 5) //logo
        {
            graphics.setColor(logoBgColor);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(backImage, width - backImage.getWidth() >> 1, height - backImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            // String 255 drawn with its stored format at the bottom of the logo.
            drawTextById(graphics, 255, 0, height - largeLineHeight - 2, -1);
        } else if(currentScreen == 21)
        {
            // Scrolled text. When it is taller than the area, up and down move selectedIndex as
            // the first line, limited so the last page stays full, and '{' and '}' mark more text
            // above and below. Otherwise the text is centred. Example: height 208, line height 9:
            // area 140, rows 12, 11 lines.
            drawBackground(graphics, 26);
            int textY = 30 + this.lineHeight + 2;
            int rowHeight = this.lineHeight + 3;
            int lastLine = textLines.length;
            int textHeight = lastLine * rowHeight - 3;
            int areaHeight = height - (textY << 1) + 14;
            int line;
            if(textHeight > areaHeight)
            {
                if(upHeld)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }
                int visibleLines = areaHeight / rowHeight;
                if(this.downHeld)
                {
                    selectedIndex++;
                    if(selectedIndex >= textLines.length - visibleLines)
                        selectedIndex = textLines.length - visibleLines;
                }
                lastLine = visibleLines + selectedIndex;
                line = selectedIndex;
            } else
            {
                line = 0;
                textY = height - textHeight >> 1;
            }
            if(selectedIndex > 0)
                drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
            for(; line < lastLine; line++)
            {
                drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - measureText(textLines[line], 0, false));
                textY += rowHeight;
            }
            if(line != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, width - measureText("}", 0, false));
        } else if(currentScreen == 22)
        {
            // Same layout as screen 21 with title text 27.
            drawBackground(graphics, 27);
            int textY = 30 + this.lineHeight + 2;
            int rowHeight = this.lineHeight + 3;
            int lastLine = textLines.length;
            int textHeight = lastLine * rowHeight - 3;
            int areaHeight = height - (textY << 1) + 14;
            int line;
            if(textHeight > areaHeight)
            {
                if(upHeld)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }
                int visibleLines = areaHeight / rowHeight;
                if(this.downHeld)
                {
                    selectedIndex++;
                    if(selectedIndex >= textLines.length - visibleLines)
                        selectedIndex = textLines.length - visibleLines;
                }
                lastLine = visibleLines + selectedIndex;
                line = selectedIndex;
            } else
            {
                line = 0;
                textY = height - textHeight >> 1;
            }
            if(selectedIndex > 0)
                drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
            for(; line < lastLine; line++)
            {
                drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - measureText(textLines[line], 0, false));
                textY += rowHeight;
            }
            if(line != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, width - measureText("}", 0, false));
        } else if(currentScreen == 8) //main menu
        {
            // Menu layout scales with height against 208. Leading items are dropped until the item
            // half a page past the cursor fits above bottomY. Example: height 208 and large line
            // height 12 give items 18 apart from y 63, with 6 above 183.
            drawBackground(graphics, 32);
            int minTop = 45;
            int bottomMargin = 25;
            int baseTop = 45;
            int spacing = 6;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int bottomY = height - bottomMargin;
            int itemHeight = (largeLineHeight + spacing) * height / 208;
            if(itemHeight < largeLineHeight + 2)
                itemHeight = largeLineHeight + 2;
            int itemY = topY + itemHeight;
            int item = 0;
            int visibleItems = (bottomY - itemY) / itemHeight;
            int focusItem = selectedIndex + (visibleItems >> 1);
            if(focusItem >= 8)
                focusItem = 7;
            // skip as many leading items as needed to keep the focused one on screen
            for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                item++;
            if(item > selectedIndex)
                item = selectedIndex;
            if(item != 0)
                drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - measureText("{", 0, true));
            for(; item < 8; item++)
            {
                int textId = 22;
                if(item == 1)
                    textId = 26;
                if(item == 2)
                    textId = 27;
                if(item == 3)
                    textId = 12;
                if(item == 4)
                    textId = 14;
                if(item == 5)
                    textId = 21;
                if(item == 6)
                    textId = 31;
                if(item == 7)
                    textId = 5;
                String label = getText(textId);
                int letterSpacing = 0;
                int offsetY = 0;
                // Labels too wide for the large font use the small font (style + 16) one pixel
                // lower.
                boolean fits = true;
                if(measureText(label, letterSpacing, true) > width - 4)
                {
                    fits = false;
                    offsetY = 1;
                }
                int style = 0;
                if(item == selectedIndex)
                {
                    style = 4;
                    graphics.setClip(0, 0, width, height);
                    // The highlight bar pulses with countdown; the same amount is added to each
                    // colour channel of highlightBase.
                    int pulse = sin(countdown << 4) >> 3;
                    pulse += 32;
                    graphics.setColor(highlightBase + pulse + (pulse << 8) + (pulse << 16));
                    graphics.fillRect(0, itemY - 1, width, largeLineHeight + 2);
                }
                if(fits)
                {
                    drawText(graphics, label, 0, itemY + offsetY, letterSpacing, style, 1, width - measureText(label, letterSpacing, fits));
                } else
                {
                    style += 16;
                    drawText(graphics, label, 0, itemY + offsetY, letterSpacing, style, 1, width - measureText(label, letterSpacing, fits));
                }
                itemY += itemHeight;
                if(itemY >= bottomY)
                    break;
            }
            // '}' shows when items remain below the last one drawn.
            if(++item < 8)
                drawText(graphics, "}", 0, itemY, 0, 4, 1, width - measureText("}", 0, true));
        } else if(currentScreen == 17)
        {
            if(canContinue)
                drawBackground(graphics, 181);
            else
                drawBackground(graphics, 182);
            // Results table: a frame with diagonal hatching, then four place rows. The player's
            // name blinks by being blanked 3 ticks in 8.
            int boxWidth = width - 40;
            int headerHeight = 20;
            int boxTop = 40;
            int boxBottom = height - bottomBarHeight - 40;
            graphics.setClip(0, boxTop + 1, width, height);
            graphics.setColor(lineColor);
            int boxX = width - boxWidth >> 1;
            graphics.drawRect(boxX, boxTop + headerHeight, boxWidth, boxBottom + this.lineHeight + 4 - boxTop - headerHeight);
            graphics.fillRect(boxX, boxBottom, boxWidth, this.lineHeight + 4);
            graphics.setColor(0x000000);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + headerHeight + 1;
            int hatchHeight = boxBottom - hatchTop;
            graphics.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            // Hatching is two families of diagonal lines two pixels apart, clipped to the box.
            for(int lineX = boxX + 1; lineX < boxRight; lineX += 2)
            {
                graphics.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int lineLength = boxWidth;
            if(boxBottom > lineLength)
                lineLength = boxBottom;
            for(int lineY = hatchTop; lineY < boxBottom; lineY += 2)
            {
                graphics.drawLine(boxX + 1, lineY, boxX + 1 + lineLength, lineY + lineLength);
            }
            int style = 0;
            boxX += 6;
            int rowY = hatchTop + 10;
            int valueX = boxX + 36;
            int rowHeight = largeLineHeight + 8;
            drawText(graphics, getText(171), boxX, rowY, 0, style, 0, 0);
            String valueA = "- " + firstPlaceName;
            if(playerPlace == 1 && (countdown & 7) < 3)
                valueA = "- ";
            drawText(graphics, valueA, valueX, rowY, 0, style, 0, 0);
            rowY += rowHeight;
            drawText(graphics, getText(172), boxX, rowY, 0, style, 0, 0);
            String valueB = "- " + secondPlaceName;
            if(playerPlace == 2 && (countdown & 7) < 3)
                valueB = "- ";
            drawText(graphics, valueB, valueX, rowY, 0, style, 0, 0);
            rowY += rowHeight;
            drawText(graphics, getText(173), boxX, rowY, 0, style, 0, 0);
            String valueC = "- " + thirdPlaceName;
            if(playerPlace == 3 && (countdown & 7) < 3)
                valueC = "- ";
            drawText(graphics, valueC, valueX, rowY, 0, style, 0, 0);
            rowY += rowHeight;
            drawText(graphics, getText(174), boxX, rowY, 0, style, 0, 0);
            String valueD = "- " + fourthPlaceName;
            if(playerPlace == 4 && (countdown & 7) < 3)
                valueD = "- ";
            drawText(graphics, valueD, valueX, rowY, 0, style, 0, 0);
        } else if(currentScreen == 26)
        {
            drawBackground(graphics, 181);
            int rowHeight = largeLineHeight + 2;
            // Wrapped text centred vertically, each line centred horizontally.
            int textY = height - textLines.length * rowHeight >> 1;
            for(int line = 0; line < textLines.length; line++)
            {
                String text = textLines[line];
                drawText(graphics, text, 0, textY, 0, 16, 1, width - measureText(text, 0, false));
                textY += rowHeight;
            }
        } else if(currentScreen == 25)
        {
            if(challengePassed)
                drawBackground(graphics, 181);
            else
                drawBackground(graphics, 182);
            int rowHeight = largeLineHeight + 2;
            int textY = height - textLines.length * rowHeight >> 1;
            for(int line = 0; line < textLines.length; line++)
            {
                String text = textLines[line];
                drawText(graphics, text, 0, textY, 0, 16, 1, width - measureText(text, 0, false));
                textY += rowHeight;
            }
            // After the last challenge raised the unlock level, two extra lines blink every 32
            // ticks.
            if(bikeUpgraded && (countdown & 0x1f) <= 15)
            {
                int hintY = height - bottomBarHeight - (this.lineHeight + 2) * 2 - 3;
                String firstHint = getText(54) + " " + getText(85);
                drawText(graphics, firstHint, 0, hintY, 0, 16, 1, width - measureText(firstHint, 0, false));
                hintY += this.lineHeight + 2;
                String secondHint = getText(86);
                drawText(graphics, secondHint, 0, hintY, 0, 16, 1, width - measureText(secondHint, 0, false));
            }
        } else if(currentScreen == 16) //cup won
        {
            // Cup screen: the cup image, a hatched panel, and a title that changes with countdown.
            drawBackground(graphics, 81);
            if(screenImage1 != null)
                graphics.drawImage(screenImage1, width - screenImage1.getWidth() >> 1, height - screenImage1.getHeight() + 10 >> 1, Graphics.TOP | Graphics.LEFT);
            int panelHeight = (largeLineHeight + 8) * 2;
            int panelY = height - bottomBarHeight - panelHeight - 6;
            graphics.setClip(0, panelY, width, panelHeight);
            graphics.setColor(0x000000);
            for(int lineX = 0; lineX < width; lineX += 2)
            {
                graphics.drawLine(lineX, panelY, lineX + panelHeight, panelY + panelHeight);
            }
            for(int lineY = panelY + 2; lineY < panelY + panelHeight; lineY += 2)
            {
                graphics.drawLine(0, lineY, panelHeight, lineY + panelHeight);
            }
            graphics.setClip(0, 0, width, height);
            graphics.setColor(lineColor);
            graphics.fillRect(0, panelY, width, 1);
            graphics.fillRect(0, panelY + panelHeight, width, 1);
            panelY += 6;
            boolean flash = false;
            // Title and subtitle alternate every 64 ticks; the first cup always shows the flash
            // texts.
            if((countdown & 0x7f) <= 63)
                flash = true;
            String cupName;
            if(trackNumber == this.firstCupEnd)
            {
                cupName = getText(90);
                flash = true;
            } else if(trackNumber == secondCupEnd)
            {
                cupName = getText(91);
                if(!flash)
                    cupName = getText(51);
            } else if(trackNumber == thirdCupEnd)
            {
                cupName = getText(92);
                if(!flash)
                    cupName = getText(52);
            } else
            {
                cupName = getText(93);
                if(!flash)
                    cupName = getText(53);
            }
            String prefix = cupName + " ";
            String title;
            if(!flash)
                title = prefix + getText(85);
            else
                title = prefix + getText(94);
            drawText(graphics, title, 0, panelY, 0, 0, 1, width - measureText(title, 0, true));
            int subtitleY = panelY + (largeLineHeight + 4);
            String subtitle;
            if(!flash)
                subtitle = getText(86);
            else
                subtitle = getText(82);
            drawText(graphics, subtitle, 0, subtitleY, 0, 0, 1, width - measureText(subtitle, 0, true));
            // Track 1 here means the series ended, so text 183 is also shown.
            if(trackNumber == 1)
            {
                int lineY = 35;
                int rowHeight = largeLineHeight + 2;
                for(int line = 0; line < textLines.length; line++)
                {
                    String text = textLines[line];
                    drawText(graphics, text, 0, lineY, 0, 0, 1, width - measureText(text, 0, true));
                    lineY += rowHeight;
                }
            }
        } else if(currentScreen == 15) //track selection
        {
            if(gameMode == 5)
                drawBackground(graphics, 27);
            else if(gameMode != 4)
                drawBackground(graphics, 69);
            else
                drawBackground(graphics, 26);
            // The track screen appears in stages: the title band after 2 ticks, the preview after
            // 4, the records after 6 and the lap and rival rows after 8.
            if(countdown > 2)
            {
                int bandY = 40;
                int bandHeight = 16;
                graphics.setColor(backColor);
                graphics.fillRect(0, bandY, width, bandHeight);
                graphics.setColor(lineColor);
                graphics.fillRect(0, bandY - 2, width, 1);
                graphics.fillRect(0, bandY + bandHeight + 1, width, 1);
                String title = getText(70 + trackNumber - 1);
                bandY += 3;
                int style = 0;
                if(selectedIndex == 0 && gameMode != 4)
                    style = 4;
                int titleWidth;
                if(measureText(title, 0, true) < width - 10)
                {
                    titleWidth = measureText(title, 0, true);
                    drawText(graphics, title, 0, bandY, 0, style, 1, width - titleWidth);
                } else
                {
                    style += 16;
                    titleWidth = measureText(title, 0, false);
                    drawText(graphics, title, 0, bandY + 1, 0, style, 1, width - titleWidth);
                }
                // Brackets around the title mark it as the changeable row.
                if(selectedIndex == 0 && gameMode != 4 && gameMode != 5)
                {
                    int centerX = width >> 1;
                    int halfWidth = titleWidth >> 1;
                    String leftBracket = "[";
                    drawText(graphics, leftBracket, centerX - halfWidth - measureText(leftBracket, 0, true) - 2, bandY, 0, 0, 0, 0);
                    drawText(graphics, "]", centerX + halfWidth + 2, bandY, 0, 0, 0, 0);
                }
            }
            if(gameMode != 4 && gameMode != 5 && gameMode != 0)
            {
                if(countdown > 8 && gameMode != 3)
                {
                    int numberOffset = 16;
                    int labelX = 30;
                    int rowY = height - 40;
                    int style = 0;
                    if(selectedIndex == 1)
                        style = 4;
                    String label;
                    if(lapCount == 1)
                        label = getText(100);
                    else
                        label = getText(101);
                    drawText(graphics, label, labelX, rowY, 0, style, 0, 0);
                    String number = Integer.toString(lapCount);
                    // The number is centred 16 pixels left of the label, and brackets around it
                    // mark the row being changed.
                    drawText(graphics, number, labelX - numberOffset - (measureText(number, 0, true) >> 1), rowY, 0, style, 0, 0);
                    if(selectedIndex == 1)
                    {
                        String brackets = "[  ]";
                        drawText(graphics, brackets, labelX - numberOffset - (measureText(brackets, 1, true) >> 1), rowY, 1, 0, 0, 0);
                    }
                    int secondY = rowY + (largeLineHeight + 4);
                    int secondStyle = 0;
                    if(selectedIndex == 2)
                        secondStyle = 4;
                    String secondLabel;
                    if(opponentCount == 1)
                        secondLabel = getText(102);
                    else
                        secondLabel = getText(103);
                    drawText(graphics, secondLabel, labelX, secondY, 0, secondStyle, 0, 0);
                    String secondNumber = Integer.toString(opponentCount);
                    drawText(graphics, secondNumber, labelX - numberOffset - (measureText(secondNumber, 0, true) >> 1), secondY, 0, secondStyle, 0, 0);
                    if(selectedIndex == 2)
                    {
                        String brackets = "[  ]";
                        drawText(graphics, brackets, labelX - numberOffset - (measureText(brackets, 1, true) >> 1), secondY, 1, 0, 0, 0);
                    }
                }
            } else if(gameMode == 4)
            {
                int rowY = height - 36;
                String status;
                // Cup mode shows which cup class the track belongs to instead of rows.
                if(trackNumber >= secondCupEnd)
                    status = getText(98);
                else
                    status = getText(95);
                drawText(graphics, status, width - measureText(status, 0, false) >> 1, rowY, 0, 16, 0, 0);
                int cupRowY = rowY + (this.lineHeight + 2);
                String cupClass;
                if(trackNumber >= 1 && trackNumber < this.firstCupEnd)
                    cupClass = getText(173);
                else if(trackNumber >= this.firstCupEnd && trackNumber < secondCupEnd)
                    cupClass = getText(172);
                else
                    cupClass = getText(171);
                String cupLabel = cupClass + " " + getText(180);
                drawText(graphics, cupLabel, width - measureText(cupLabel, 0, false) >> 1, cupRowY, 0, 20, 0, 0);
            }
            String trackLabel = trackNumber + "/" + trackCount;
            if(gameMode == 4)
                trackLabel = getText(110) + " " + trackNumber;
            else if(gameMode == 5)
                trackLabel = getText(110) + " " + getValue(6);
            int imageX;
            if(screenImage1 != null)
                imageX = width - screenImage1.getWidth() >> 1;
            else
                imageX = width - measureText(trackLabel, 0, false) >> 1;
            int imageY = 75;
            if(height <= 120)
                imageY -= 15;
            if(screenImage3 != null)
            {
                imageX -= screenImage3.getWidth() - 15;
                graphics.setClip(0, 0, width, height);
                int frameX = width - screenImage3.getWidth() - 8;
                graphics.drawImage(screenImage3, frameX, imageY - 10, Graphics.TOP | Graphics.LEFT);
                if(gameMode == 4)
                {
                    String rank;
                    if(trackNumber < this.firstCupEnd)
                        rank = getText(90);
                    else if(trackNumber < secondCupEnd)
                        rank = getText(91);
                    else if(trackNumber < thirdCupEnd)
                        rank = getText(92);
                    else
                        rank = getText(93);
                    int rankY = imageY + screenImage3.getHeight() - 8;
                    drawText(graphics, rank, frameX + (screenImage3.getWidth() - measureText(rank, 0, false) >> 1), rankY, 0, 16, 0, 0);
                    String suffix = getText(94);
                    drawText(graphics, suffix, frameX + (screenImage3.getWidth() - measureText(suffix, 0, false) >> 1), rankY + this.lineHeight + 1, 0, 16, 0, 0);
                }
            } else if(gameMode == 4)
            {
                String rank;
                if(trackNumber < this.firstCupEnd)
                    rank = getText(90);
                else if(trackNumber < secondCupEnd)
                    rank = getText(91);
                else if(trackNumber < thirdCupEnd)
                    rank = getText(92);
                else
                    rank = getText(93);
                int frameX = width - 49 - 8;
                int rankY = imageY + 79 - 8;
                drawText(graphics, rank, frameX + (49 - measureText(rank, 0, false) >> 1), rankY, 0, 16, 0, 0);
                String suffix = getText(94);
                drawText(graphics, suffix, frameX + (49 - measureText(suffix, 0, false) >> 1), rankY + this.lineHeight + 1, 0, 16, 0, 0);
            }
            if(countdown > 4)
            {
                int unlockLevel = getValue(12);
                int trackLimit;
                if(unlockLevel == 0)
                    trackLimit = this.firstCupEnd;
                else if(unlockLevel == 1)
                    trackLimit = secondCupEnd;
                else if(unlockLevel == 2)
                    trackLimit = thirdCupEnd;
                else
                    trackLimit = trackCount + 1;
                if(screenImage1 != null)
                {
                    // The preview image stacks one picture per track; the strip is shifted up to
                    // the selected one under a one-picture clip.
                    int trackImageHeight = screenImage1.getHeight() / trackCount;
                    drawText(graphics, trackLabel, imageX + (screenImage1.getWidth() - measureText(trackLabel, 0, false) >> 1), imageY - 10, 0, 16, 0, 0);
                    graphics.setClip(0, imageY, width, trackImageHeight);
                    graphics.drawImage(screenImage1, imageX, imageY - trackImageHeight * (trackNumber - 1), Graphics.TOP | Graphics.LEFT);
                    // Locked tracks blink the lock image or text 48 over the preview.
                    if(trackNumber >= trackLimit && (countdown & 7) < 4)
                    {
                        graphics.setClip(0, 0, width, height);
                        String lockedLabel = getText(48);
                        if(screenImage2 == null)
                        {
                            int lockY = imageY + (trackImageHeight - this.lineHeight >> 1);
                            drawText(graphics, lockedLabel, width - measureText(lockedLabel, 0, false) >> 1, lockY, 0, 16, 0, 0);
                        } else
                        {
                            int lockX = width - screenImage2.getWidth() >> 1;
                            int lockY = imageY + (trackImageHeight - screenImage2.getHeight() >> 1);
                            if(screenImage3 != null)
                                lockX -= screenImage3.getWidth() - 15;
                            graphics.drawImage(screenImage2, lockX, lockY, Graphics.TOP | Graphics.LEFT);
                            drawText(graphics, lockedLabel, lockX + (screenImage2.getWidth() - measureText(lockedLabel, 0, false) >> 1),
                                    lockY + (screenImage2.getHeight() - this.lineHeight >> 1), 0, 16, 0, 0);
                        }
                    }
                    imageY += trackImageHeight + 4;
                } else
                {
                    imageX = 5;
                    imageY += 5;
                    if(trackNumber >= trackLimit && (countdown & 7) < 4)
                        trackLabel = trackLabel + " " + getText(48);
                    drawText(graphics, trackLabel, imageX, imageY - 10, 0, 16, 0, 0);
                    imageY += this.lineHeight * 2;
                }
            }
            if(countdown > 6)
            {
                String lengthLabel = getText(65);
                int labelWidth = measureText(lengthLabel, 0, false);
                int timeLabelWidth = measureText(getText(66), 0, false);
                if(timeLabelWidth > labelWidth)
                    labelWidth = timeLabelWidth;
                // Fixed length figure per track number, shown after label 65.
                int trackLength = 116;
                if(trackNumber == 2)
                    trackLength = 284;
                if(trackNumber == 3)
                    trackLength = 191;
                if(trackNumber == 4)
                    trackLength = 194;
                if(trackNumber == 5)
                    trackLength = 225;
                if(trackNumber == 6)
                    trackLength = 253;
                if(trackNumber == 7)
                    trackLength = 308;
                if(trackNumber == 8)
                    trackLength = 295;
                int lengthLabelX = imageX + labelWidth - measureText(lengthLabel, 0, false);
                if(lengthLabelX < 1)
                    lengthLabelX = 1;
                drawText(graphics, lengthLabel + " " + trackLength, lengthLabelX, imageY, 0, 16, 0, 0);
                int timeY = imageY + (this.lineHeight + 2);
                String timeLabel = getText(66);
                int timeX = imageX + labelWidth - measureText(timeLabel, 0, false);
                String prefix = timeLabel + " ";
                int recordOffset = (trackNumber - 1) * 4;
                String timeText;
                // Mode 3 shows the best score; other modes show the best time, or XX:XX:XX when
                // there is none.
                if(gameMode == 3)
                {
                    timeText = prefix + getValue(16 + recordOffset);
                } else
                {
                    int minutes = getValue(15 + recordOffset);
                    if(minutes == -1)
                    {
                        timeText = prefix + "XX:XX:XX";
                    } else
                    {
                        String text = prefix + minutes;
                        text = text + ":";
                        int seconds = getValue(14 + recordOffset);
                        if(seconds < 10)
                            text = text + "0" + seconds;
                        else
                            text = text + seconds;
                        text = text + ":";
                        int fraction = getValue(13 + recordOffset);
                        if(fraction < 10)
                            timeText = text + "0" + fraction;
                        else
                            timeText = text + fraction;
                    }
                }
                if(timeX < 1)
                    timeX = 1;
                drawText(graphics, timeText, timeX, timeY, 0, 16, 0, 0);
            }
        } else if(currentScreen == 14) //bike selection
        {
            // Bike screen: the bike slides by animTimer * width / 8, and panels appear as
            // animTimer passes -6, -4 and -2; stat bars show only at 0. Example: animTimer 4 on a
            // 176-wide screen shifts the bike 88 pixels left.
            drawBackground(graphics, 80);
            int panelX = (width - bikeSpriteWidth >> 1) - 15;
            int panelY = height - bikeSpriteHeight - bottomBarHeight - 10;
            if(panelX < 7)
                panelX = 7;
            bikeSprite.paint(graphics, panelX - (animTimer * width >> 3), panelY);
            if(animTimer >= -6 && animTimer <= 0)
            {
                // The bike name is the bike text plus the first three characters of the engine
                // text.
                String bikeName = getText(55 + bikeIndex) + getText(50 + engineIndex).substring(0, 3);
                int style = 0;
                if(selectedIndex == 0 && (countdown & 7) < 4)
                    style = 4;
                drawText(graphics, bikeName, panelX - 5, panelY - 3, 0, style, 0, 0);
                graphics.setClip(0, 0, width, height);
            }
            if(animTimer >= -4 && animTimer <= 0)
            {
                int boxX = panelX - 5;
                int boxY = panelY + 20;
                graphics.drawImage(screenImage3, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                String label = getText(37 + suspensionIndex);
                drawText(graphics, label, boxX + (screenImage3.getWidth() - measureText(label, 0, false) >> 1), boxY + 1 + screenImage3.getHeight(), 0, 16, 0, 0);
                graphics.setClip(0, 0, width, height);
                graphics.setColor(frameColor);
                if(selectedIndex == 1 && (countdown & 7) < 4)
                    graphics.setColor(selectionColor);
                graphics.drawRect(boxX, boxY, screenImage3.getWidth() - 1, screenImage3.getHeight() - 1);
                int connectorX = boxX + screenImage3.getWidth();
                int connectorY = boxY + (screenImage3.getHeight() >> 1);
                graphics.fillRect(connectorX, connectorY, 20, 1);
                connectorX += 20;
                graphics.fillRect(connectorX, connectorY, 1, 20);
            }
            // The stats panel has room for three bar rows.
            int statsWidth = 116;
            int statsHeight = 3 * screenImage2.getHeight() + 4;
            if(animTimer >= -2 && animTimer <= 0)
            {
                int engineX = panelX + bikeSpriteWidth - 5;
                int engineY = panelY + 50;
                graphics.drawImage(screenImage1, engineX, engineY, Graphics.TOP | Graphics.LEFT);
                int engineLeft = engineX;
                int engineTop = engineY;
                String engineName = getText(50 + engineIndex);
                drawText(graphics, engineName, engineX + (screenImage1.getWidth() - measureText(engineName, 0, false) >> 1), engineY + 1 + screenImage1.getHeight(), 0, 16, 0, 0);
                graphics.setClip(0, 0, width, height);
                graphics.setColor(frameColor);
                if(selectedIndex == 2 && (countdown & 7) < 4)
                    graphics.setColor(selectionColor);
                graphics.drawRect(engineX, engineY, screenImage1.getWidth() - 1, screenImage1.getHeight() - 1);
                int connectorY = engineY + (screenImage1.getHeight() >> 1);
                graphics.fillRect(engineX - 40, connectorY, 40, 1);
                engineX -= 40;
                graphics.fillRect(engineX, connectorY, 1, 20);
                panelX = 4;
                panelY = height - bottomBarHeight - 4 - statsHeight;
                graphics.setColor(this.bgColor);
                graphics.fillRect(panelX, panelY, statsWidth, statsHeight);
                graphics.setColor(lineColor);
                graphics.drawRect(panelX, panelY, statsWidth, statsHeight);
                int unlockLevel = getValue(12);
                int engineLimit;
                if(unlockLevel == 0)
                    engineLimit = 1;
                else if(unlockLevel == 1)
                    engineLimit = 1;
                else if(unlockLevel == 2)
                    engineLimit = 2;
                else if(unlockLevel == 3)
                    engineLimit = 3;
                else if(unlockLevel == 4)
                    engineLimit = 4;
                else
                    engineLimit = 5;
                if(engineIndex >= engineLimit && (countdown & 7) < 4)
                {
                    String lockedLabel = getText(48);
                    if(screenImage4 == null)
                    {
                        drawText(graphics, lockedLabel, engineLeft + (screenImage1.getWidth() - measureText(lockedLabel, 0, false) >> 1),
                                engineTop + (screenImage1.getHeight() - this.lineHeight >> 1), 0, 16, 0, 0);
                    } else
                    {
                        int iconX = engineLeft + (screenImage1.getWidth() - screenImage4.getWidth() >> 1);
                        int iconY = engineTop + (screenImage1.getHeight() - screenImage4.getHeight() >> 1);
                        graphics.drawImage(screenImage4, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                        drawText(graphics, lockedLabel, iconX + (screenImage4.getWidth() - measureText(lockedLabel, 0, false) >> 1),
                                iconY + (screenImage4.getHeight() - this.lineHeight >> 1), 0, 16, 0, 0);
                    }
                }
            }
            if(animTimer == 0)
            {
                graphics.setColor(gaugeColor);
                int barX = panelX + (statsWidth - 2 - screenImage2.getWidth());
                panelY += 2;
                // Each bar's visible width is the image width times its value / 256.
                int firstWidth = screenImage2.getWidth() * barWidthA >> 8;
                graphics.setClip(barX, panelY, firstWidth, screenImage2.getHeight());
                graphics.drawImage(screenImage2, barX, panelY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
                graphics.drawRect(barX, panelY, firstWidth - 1, screenImage2.getHeight() - 1);
                int secondY = panelY + screenImage2.getHeight();
                int secondWidth = screenImage2.getWidth() * barWidthB >> 8;
                graphics.setClip(barX, secondY, secondWidth, screenImage2.getHeight());
                graphics.drawImage(screenImage2, barX, secondY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
                graphics.drawRect(barX, secondY, secondWidth, screenImage2.getHeight() - 1);
                int thirdY = secondY + screenImage2.getHeight();
                int thirdWidth = screenImage2.getWidth() * barWidthC >> 8;
                graphics.setClip(barX, thirdY, thirdWidth, screenImage2.getHeight());
                graphics.drawImage(screenImage2, barX, thirdY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
                graphics.drawRect(barX, thirdY, thirdWidth, screenImage2.getHeight() - 1);
                int labelX = 7;
                int labelY = height - bottomBarHeight - 2 - statsHeight;
                drawText(graphics, getText(34), labelX, labelY, 0, 16, 0, 0);
                int secondLabelY = labelY + screenImage2.getHeight();
                drawText(graphics, getText(35), labelX, secondLabelY, 0, 16, 0, 0);
                int thirdLabelY = secondLabelY + screenImage2.getHeight();
                drawText(graphics, getText(36), labelX, thirdLabelY, 0, 16, 0, 0);
            }
        } else if(currentScreen == 12)
        {
            drawBackground(graphics, 22);
            int minTop = 45;
            int bottomMargin = 20;
            int baseTop = 45;
            int spacing = 6;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int bottomY = height - bottomMargin;
            int itemHeight = (largeLineHeight + spacing) * height / 208;
            if(itemHeight < largeLineHeight + 2)
                itemHeight = largeLineHeight + 2;
            int itemY = topY + itemHeight;
            int item = 0;
            int visibleItems = (bottomY - itemY) / itemHeight;
            int focusItem = selectedIndex + (visibleItems >> 1);
            if(focusItem >= 4)
                focusItem = 3;
            for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                item++;
            if(item > selectedIndex)
                item = selectedIndex;
            if(item != 0)
                drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - measureText("{", 0, true));
            for(; item < 4; item++)
            {
                int textId = 23;
                if(item == 1)
                    textId = 22;
                if(item == 2)
                    textId = 24;
                if(item == 3)
                    textId = 25;
                String label = getText(textId);
                // Label widths are tried with spacing 1, then 0 in the large font, then in the
                // small font.
                int letterSpacing = 1;
                boolean fits = true;
                int offsetY = 0;
                // fall back to smaller fonts when the label is too wide
                if(measureText(label, letterSpacing, true) > width - 4)
                {
                    letterSpacing = 0;
                    if(measureText(label, letterSpacing, true) > width - 4)
                    {
                        letterSpacing = 2;
                        fits = false;
                        offsetY = 1;
                        if(measureText(label, letterSpacing, false) > width - 4)
                            letterSpacing = 1;
                    }
                }
                int style = 0;
                if(item == selectedIndex)
                {
                    style = 4;
                    graphics.setClip(0, 0, width, height);
                    int pulse = sin(countdown << 4) >> 3;
                    pulse += 32;
                    graphics.setColor(highlightBase + pulse + (pulse << 8) + (pulse << 16));
                    graphics.fillRect(0, itemY - 1, width, largeLineHeight + 2);
                }
                if(fits)
                {
                    drawText(graphics, label, 0, itemY + offsetY, letterSpacing, style, 1, width - measureText(label, letterSpacing, fits));
                } else
                {
                    style += 16;
                    drawText(graphics, label, 0, itemY + offsetY, letterSpacing, style, 1, width - measureText(label, letterSpacing, fits));
                }
                itemY += itemHeight;
                if(itemY >= bottomY)
                    break;
            }
            if(++item < 4)
                drawText(graphics, "}", 0, itemY, 0, 4, 1, width - measureText("}", 0, true));
        } else if(currentScreen == 10) //high scores
        {
            // High-score table with a hatched box and rows from selectedIndex.
            drawBackground(graphics, 12);
            int minTop = 40;
            int bottomMargin = 70;
            int baseTop = 50;
            int spacing = 4;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int rowHeight = spacing + this.lineHeight;
            int bottomY = height - bottomMargin;
            int boxWidth = 132;
            int headerHeight = 20;
            int boxTop = 29;
            String title = getText(25);
            drawText(graphics, title, 0, boxTop + headerHeight - this.lineHeight - 2, 1, 20, 1, width - measureText(title, 1, false));
            graphics.setClip(0, boxTop + 1, width, height);
            graphics.setColor(lineColor);
            int boxX = width - boxWidth >> 1;
            graphics.drawRect(boxX, boxTop + headerHeight, boxWidth, bottomY + this.lineHeight + 4 - boxTop - headerHeight);
            graphics.fillRect(boxX, bottomY, boxWidth, this.lineHeight + 4);
            graphics.setColor(0x000000);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + headerHeight + 1;
            int hatchHeight = bottomY - hatchTop;
            graphics.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for(int lineX = boxX + 1; lineX < boxRight; lineX += 2)
            {
                graphics.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int lineLength = boxWidth;
            if(bottomY > lineLength)
                lineLength = bottomY;
            for(int lineY = hatchTop; lineY < bottomY; lineY += 2)
            {
                graphics.drawLine(boxX + 1, lineY, boxX + 1 + lineLength, lineY + lineLength);
            }
            // Scrolling is driven from render: up moves the first row back while rows are hidden
            // above, down moves it forward while rows remain below, and each press is used up.
            if(selectedIndex > 0)
            {
                if(upHeld)
                {
                    upHeld = false;
                    selectedIndex--;
                }
                drawText(graphics, "{", 0, topY, 0, 20, 1, width - measureText("{", 0, false));
            }
            int rowY = topY + rowHeight;
            boxX += 4;
            // When the table is shown for a new entry, the first row moves back a page from the
            // marked row, not below 0, so the rows above it also show.
            if(selectedIndex > 0 && selectionRestored)
            {
                selectionRestored = false;
                int pageRows = (bottomY - rowY) / rowHeight;
                selectedIndex -= pageRows;
                if(selectedIndex < 0)
                    selectedIndex = 0;
            }
            int rank;
            for(rank = selectedIndex; rank < 5; rank++)
            {
                String position = Integer.toString(rank + 1) + ".";
                drawText(graphics, position, boxX + 10 - measureText(position, 0, false), rowY, 0, 16, 0, 0);
                // The new entry's name blinks in style 20.
                if(markedIndex == rank)
                {
                    if((countdown & 7) < 3)
                        drawText(graphics, getCellLabel(rank, 0), boxX + 12, rowY, 0, 20, 0, 0);
                } else
                {
                    drawText(graphics, getCellLabel(rank, 0), boxX + 12, rowY, 0, 16, 0, 0);
                }
                String points = Integer.toString(getCellValue(rank, 0));
                drawText(graphics, points, width - boxX - measureText(points, 0, false), rowY, 0, 20, 0, 0);
                rowY += rowHeight;
                if(rowY >= bottomY)
                    break;
            }
            if(++rank < 5)
            {
                if(this.downHeld)
                {
                    this.downHeld = false;
                    selectedIndex++;
                }
                drawText(graphics, "}", 0, rowY, 0, 20, 1, width - measureText("}", 0, false));
            }
        } else if(currentScreen == 11) //name entry
        {
            // Five letters spaced evenly between 40-pixel margins in 8.8 steps; width 176 puts
            // them at 40, 64, 88, 112 and 136.
            drawBackground(graphics, 20);
            int minTop = 40;
            int baseTop = 90;
            int margin = 40;
            int letterY = baseTop * height / 208;
            if(letterY < minTop)
                letterY = minTop;
            int letterX = margin << 8;
            int letterStep = (width - (margin << 1) << 8) / 4;
            for(int index = 0; index < 5; index++)
            {
                char letter = nameBuffer.charAt(index);
                int x = letterX >> 8;
                if(index == selectedIndex)
                {
                    drawText(graphics, "{", x - (measureText("{", 0, false) >> 1), letterY - 8, 0, 16, 0, 0);
                    drawText(graphics, "}", x - (measureText("}", 0, false) >> 1), letterY + 9, 0, 16, 0, 0);
                    // the selected letter blinks
                    if((countdown & 7) < 3)
                        x = -1;
                }
                if(x != -1)
                {
                    // A space is drawn as a small bar so the slot stays visible.
                    if(letter == ' ')
                    {
                        graphics.setClip(0, 0, width, height);
                        graphics.setColor(0x000000);
                        graphics.fillRect(x - 4, letterY + this.lineHeight - 2, 9, 3);
                        graphics.setColor(0xffff00);
                        graphics.fillRect(x - 4 + 1, letterY + this.lineHeight - 2 + 1, 7, 1);
                    } else
                    {
                        String text = "" + letter;
                        drawText(graphics, text, x - (measureText(text, 0, true) >> 1), letterY, 0, 0, 0, 0);
                    }
                }
                letterX += letterStep;
            }
        } else if(currentScreen == 9) //settings
        {
            // Settings box with two items; a value that does not fit beside its label goes on the
            // next row.
            drawBackground(graphics, 14);
            int minTop = 40;
            int bottomMargin = 70;
            int baseTop = 60;
            int spacing = 4;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int bottomY = height - bottomMargin;
            int itemHeight = (largeLineHeight + spacing) * height / 208;
            if(itemHeight < largeLineHeight + 2)
                itemHeight = largeLineHeight + 2;
            int boxWidth = width - 20;
            int headerHeight = 20;
            int boxTop = 29;
            graphics.setClip(0, boxTop + 1, width, height);
            graphics.setColor(lineColor);
            int boxX = width - boxWidth >> 1;
            graphics.drawRect(boxX, boxTop + headerHeight, boxWidth, bottomY + this.lineHeight + 4 - boxTop - headerHeight);
            graphics.fillRect(boxX, bottomY, boxWidth, this.lineHeight + 4);
            graphics.setColor(0x000000);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + headerHeight + 1;
            int hatchHeight = bottomY - hatchTop;
            graphics.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for(int lineX = boxX + 1; lineX < boxRight; lineX += 2)
            {
                graphics.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int lineLength = boxWidth;
            if(bottomY > lineLength)
                lineLength = bottomY;
            for(int lineY = hatchTop; lineY < bottomY; lineY += 2)
            {
                graphics.drawLine(boxX + 1, lineY, boxX + 1 + lineLength, lineY + lineLength);
            }
            int itemY = topY + itemHeight;
            int item = 0;
            int visibleItems = (bottomY - itemY) / itemHeight;
            int focusItem = selectedIndex + (visibleItems >> 1);
            if(focusItem >= 2)
                focusItem = 1;
            for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                item++;
            if(item > selectedIndex)
                item = selectedIndex;
            if(item != 0)
                drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - measureText("{", 0, true));
            for(; item < 2; item++)
            {
                int labelId = 15;
                int valueId = -1;
                if(item == 0)
                {
                    if(!soundOn)
                        valueId = 18;
                    else if(soundMode == 1)
                        valueId = 16;
                    else
                        valueId = 17;
                }
                if(item == 1)
                {
                    labelId = 87;
                    if(getValue(4) == 0)
                        valueId = 18;
                    else
                        valueId = 88;
                }
                String label = getText(labelId);
                String value = "";
                if(valueId != -1)
                    value = getText(valueId);
                String text = label;
                if(value != "")
                    text = text + " " + value;
                boolean wrapped = false;
                int letterSpacing = 0;
                // the value goes on its own line when label and value do not fit together
                if(measureText(text, letterSpacing, true) > boxWidth - 4)
                {
                    wrapped = true;
                    text = label;
                }
                int style = 0;
                if(item == selectedIndex)
                    style = 4;
                drawText(graphics, text, 0, itemY, letterSpacing, style, 1, width - measureText(text, letterSpacing, true));
                if(wrapped)
                {
                    itemY += itemHeight;
                    drawText(graphics, value, 0, itemY, letterSpacing, style, 1, width - measureText(value, letterSpacing, true));
                }
                itemY += itemHeight;
                if(itemY >= bottomY)
                    break;
            }
            if(++item < 2)
                drawText(graphics, "}", 0, itemY, 0, 4, 1, width - measureText("}", 0, true));
        } else if(currentScreen != 7)
        {
            // Race: map, skid lines and particles, bonus marker, cars sorted by y, boost lines,
            // then the state banner and the HUD.
            if(currentScreen == 13) //race
            {
                tileMap.paint(graphics, 0, 0);
                int viewX = tileMap.scrollX;
                int viewY = tileMap.scrollY;
                paintWithOffset(graphics, viewX, viewY);
                if(bonusActive)
                    graphics.drawImage(markerImage, bonusSpotX[bonusIndex] - viewX, bonusSpotY[bonusIndex] - viewY, Graphics.TOP | Graphics.LEFT);
                // Sorting works on copies so posY and the car slots stay untouched.
                for(int car = 0; car < carCount; car++)
                {
                    sortOrder[car] = car;
                    sortedY[car] = posY[car];
                }
                // insertion sort by y position, so that lower cars are drawn last
                int count = carCount;
                for(int start = count - 2; start >= 0; start--)
                {
                    int slot = start;
                    int keyY = sortedY[start];
                    int keyCar = sortOrder[start];
                    for(; slot < count - 1 && keyY > sortedY[slot + 1]; slot++)
                    {
                        sortedY[slot] = sortedY[slot + 1];
                        sortOrder[slot] = sortOrder[slot + 1];
                    }
                    sortedY[slot] = keyY;
                    sortOrder[slot] = keyCar;
                }
                for(int order = 0; order < carCount; order++)
                {
                    int car = sortOrder[order];
                    // A car in respawn grace is drawn 4 ticks in 8.
                    if(crashTimer[car] >= -1 || (crashTimer[car] & 7) < 4)
                    {
                        int carX = posX[car] >> 8;
                        // Altitude lifts the sprite; 1536 raises it 9 pixels. bumpOffset adds the
                        // road shake.
                        int carY = (posY[car] - (this.altitude[car] * 3 >> 1) >> 8) - bumpOffset[car];
                        int drawX = carX - viewX;
                        int drawY = carY - viewY;
                        // Mirrored frames are shifted 22 pixels to line up with unmirrored ones.
                        if(sprites[car].flippedX)
                            drawX += 22;
                        sprites[car].paint(graphics, drawX - (motorWidth >> 1), drawY - motorHeight + 2);
                    }
                }
                // Boost lines are rotated to the player's heading around the car.
                if(boostTimer[playerIndex] > 0)
                {
                    int angle = heading[playerIndex] * 360 >> 10;
                    int dirX = sin(angle);
                    int dirY = sin(angle - 90);
                    int centerX = (posX[playerIndex] >> 8) - viewX;
                    int centerY = (posY[playerIndex] >> 8) - viewY;
                    graphics.setColor(0xffff80);
                    graphics.setClip(0, 0, width, height);
                    for(int ray = 0; ray < rayCount; ray++)
                    {
                        if(rayLength[ray] != -1)
                        {
                            int lengthX = dirX * rayLength[ray] >> 8;
                            int lengthY = dirY * rayLength[ray] >> 8;
                            int offsetX = rayY[ray] - centerX;
                            int offsetY = rayX[ray] - centerY;
                            int rotatedX = dirX * offsetX - dirY * offsetY >> 8;
                            int rotatedY = dirY * offsetX + dirX * offsetY >> 8;
                            int startX = rotatedX + centerX;
                            int startY = rotatedY + centerY;
                            graphics.drawLine(startX, startY, startX + lengthX, startY + lengthY);
                        }
                    }
                }
                if(paused)
                {
                    String message;
                    if(gameMode == 0)
                        message = getText(111);
                    else
                        message = getText(105);
                    drawText(graphics, message, 0, height - largeLineHeight >> 1, 0, 0, 1, width - measureText(message, 0, true));
                } else if(countdown < 12)
                {
                    if(countdown < 0)
                    {
                        // The intro panel stays while tick() waits at -36 for a key, with texts 49
                        // and 10 and, outside mode 0, the intro lines.
                        if(countdown <= -36)
                        {
                            graphics.setClip(0, 0, width, height);
                            graphics.setColor(this.bgColor);
                            int margin = 40;
                            graphics.fillRect(0, margin, width, height - margin * 2);
                            graphics.setColor(outlineColor);
                            graphics.fillRect(0, margin, width, 1);
                            graphics.fillRect(0, height - margin, width, 1);
                            int textY = (height >> 1) - largeLineHeight;
                            drawTextById(graphics, 49, 0, textY - 2, -1);
                            drawTextById(graphics, 10, 0, textY + 2 + largeLineHeight, 16);
                            if(gameMode != 0)
                            {
                                int lineY = textY - (20 + textLines.length * (this.lineHeight + 2));
                                for(int line = 0; line < textLines.length; line++)
                                {
                                    drawText(graphics, textLines[line], width - measureText(textLines[line], 0, false) >> 1, lineY, 0, 20, 0, 0);
                                    lineY += this.lineHeight + 2;
                                }
                            }
                        } else if(-countdown % 12 > 2)
                        {
                            // Digit frames 3, 2 and 1 come from the big strip, hidden for the
                            // first 3 ticks of each 12.
                            int frame = -countdown / 12;
                            if(++frame < 1)
                                frame = 1;
                            if(frame > 3)
                                frame = 3;
                            int bannerX = width - bigDigitSheet.getWidth() >> 1;
                            int bannerY = height - bigDigitHeight >> 1;
                            graphics.setClip(bannerX, bannerY, bigDigitSheet.getWidth(), bigDigitHeight);
                            graphics.drawImage(bigDigitSheet, bannerX, bannerY - frame * bigDigitHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    } else
                    {
                        graphics.setClip(0, 0, width, height);
                        // GO blinks 2 ticks in 4 for 12 ticks after the start, with text 46 when
                        // the image is missing.
                        if((countdown & 3) < 2)
                        {
                            if(screenImage1 != null)
                                graphics.drawImage(screenImage1, width - screenImage1.getWidth() >> 1, height - screenImage1.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                            else
                                drawTextById(graphics, 46, 0, height - this.lineHeight >> 1, -1);
                        }
                    }
                } else if(raceFinished)
                {
                    if(screenImage2 != null)
                    {
                        graphics.setClip(0, 0, width, height);
                        // The flag falls 8 pixels per finish tick. Once it passes the rest line,
                        // one copy keeps falling off the screen and another stays at the rest
                        // line.
                        int imageY = -screenImage2.getHeight() + (finishCounter << 3);
                        int restY = (height >> 1) - screenImage2.getHeight();
                        if(imageY > restY)
                        {
                            if(imageY < height)
                                graphics.drawImage(screenImage2, width - screenImage2.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
                            imageY = restY;
                        }
                        graphics.drawImage(screenImage2, width - screenImage2.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
                    }
                    if((finishCounter & 7) < 3)
                    {
                        int centerY = height >> 1;
                        if(screenImage2 != null)
                            centerY += 8;
                        String detail = "";
                        String headline = getText(104);
                        // The finish text depends on mode: the place in modes 1 and 2, the score
                        // in mode 3 (with text 178 for a new best), and texts 176 and 177 when the
                        // mode 2 clock ran out.
                        if(gameMode == 1 || gameMode == 2)
                        {
                            headline = getText(170);
                            int detailId = 174;
                            if(playerPlace == 3)
                                detailId = 173;
                            if(playerPlace == 2)
                                detailId = 172;
                            if(playerPlace == 1)
                                detailId = 171;
                            detail = getText(detailId);
                        }
                        if(gameMode == 3)
                        {
                            headline = getText(179) + ": " + score;
                            if(getValue(16 + (trackNumber - 1) * 4) == score)
                                detail = getText(178);
                        }
                        if(gameMode == 2 && clockMinutes == 0 && clockSeconds == 0 && clockTicks == 0)
                        {
                            headline = getText(176);
                            detail = getText(177);
                        }
                        drawText(graphics, headline, 0, centerY - (largeLineHeight >> 1) - 2, 0, 0, 1, width - measureText(headline, 0, true));
                        if(detail != "")
                            drawText(graphics, detail, 0, centerY + (largeLineHeight >> 1) + 2, 0, 0, 1, width - measureText(detail, 0, true));
                    }
                } else if(lapMessageTimer > 0)
                {
                    int centerY = height >> 1;
                    // The lap banner shows text 84 on the final lap, otherwise the lap just done
                    // with text 82.
                    if(lapsDone[playerIndex] == lapCount)
                    {
                        String text = getText(84);
                        drawText(graphics, text, 0, centerY - (largeLineHeight >> 1), 0, 0, 1, width - measureText(text, 0, true));
                    } else
                    {
                        String text = getText(100) + " " + Integer.toString(lapsDone[playerIndex] - 1);
                        drawText(graphics, text, 0, centerY - 2 - largeLineHeight, 0, 0, 1, width - measureText(text, 0, true));
                        String prompt = getText(82);
                        drawText(graphics, prompt, 0, centerY + 2, 0, 0, 1, width - measureText(prompt, 0, true));
                    }
                } else if(wrongWay[playerIndex] && (countdown & 7) < 3)
                {
                    // The wrong-way warning blinks 3 ticks in 8.
                    drawTextById(graphics, 33, 0, height - this.lineHeight >> 1, 4);
                }
                drawHud(graphics);
            } else if(currentScreen == 19)
            {
                drawBackground(graphics, 21);
                if(topicListShown)
                {
                    int minTop = 45;
                    int bottomMargin = 20;
                    int baseTop = 65;
                    int spacing = 6;
                    int topY = baseTop * height / 208;
                    if(topY < minTop)
                        topY = minTop;
                    int bottomY = height - bottomMargin;
                    int itemHeight = (largeLineHeight + spacing) * height / 208;
                    if(itemHeight < largeLineHeight + 2)
                        itemHeight = largeLineHeight + 2;
                    int itemY = topY + itemHeight;
                    int item = 0;
                    int visibleItems = (bottomY - itemY) / itemHeight;
                    int focusItem = helpTopic + (visibleItems >> 1);
                    if(focusItem >= 3)
                        focusItem = 2;
                    for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                        item++;
                    if(item > helpTopic)
                        item = helpTopic;
                    if(item != 0)
                        drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - measureText("{", 0, true));
                    for(; item < 3; item++)
                    {
                        int textId = 28;
                        if(item == 1)
                            textId = 29;
                        if(item == 2)
                            textId = 30;
                        String label = getText(textId);
                        int letterSpacing = 0;
                        boolean fits = true;
                        int offsetY = 0;
                        if(measureText(label, letterSpacing, true) > width - 4)
                        {
                            fits = false;
                            offsetY = 1;
                        }
                        int style = 0;
                        if(item == helpTopic)
                        {
                            style = 4;
                            graphics.setClip(0, 0, width, height);
                            int pulse = sin(countdown << 4) >> 3;
                            pulse += 32;
                            graphics.setColor(highlightBase + pulse + (pulse << 8) + (pulse << 16));
                            graphics.fillRect(0, itemY - 1, width, largeLineHeight + 2);
                        }
                        if(fits)
                        {
                            drawText(graphics, label, 0, itemY + offsetY, letterSpacing, style, 1, width - measureText(label, letterSpacing, fits));
                        } else
                        {
                            style += 16;
                            drawText(graphics, label, 0, itemY + offsetY, letterSpacing, style, 1, width - measureText(label, letterSpacing, fits));
                        }
                        itemY += itemHeight;
                        if(itemY >= bottomY)
                            break;
                    }
                    if(++item < 3)
                        drawText(graphics, "}", 0, itemY, 0, 4, 1, width - measureText("}", 0, true));
                } else
                {
                    int textY = 30 + this.lineHeight + 2;
                    int rowHeight = this.lineHeight + 3;
                    int lastLine = textLines.length;
                    int textHeight = lastLine * rowHeight - 3;
                    int areaHeight = height - (textY << 1) + 14;
                    int line;
                    if(textHeight > areaHeight)
                    {
                        if(upHeld)
                        {
                            selectedIndex--;
                            if(selectedIndex < 0)
                                selectedIndex = 0;
                        }
                        int visibleLines = areaHeight / rowHeight;
                        if(this.downHeld)
                        {
                            selectedIndex++;
                            if(selectedIndex >= textLines.length - visibleLines)
                                selectedIndex = textLines.length - visibleLines;
                        }
                        lastLine = visibleLines + selectedIndex;
                        line = selectedIndex;
                    } else
                    {
                        line = 0;
                        textY = height - textHeight >> 1;
                    }
                    if(selectedIndex > 0)
                        drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
                    for(; line < lastLine; line++)
                    {
                        drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - measureText(textLines[line], 0, false));
                        textY += rowHeight;
                    }
                    if(line != textLines.length)
                        drawText(graphics, "}", 0, textY, 0, 16, 1, width - measureText("}", 0, false));
                }
            } else if(currentScreen == 18)
            {
                drawBackground(graphics, 31);
                int textY = 30 + this.lineHeight + 2;
                int rowHeight = this.lineHeight + 3;
                int lastLine = textLines.length;
                int textHeight = lastLine * rowHeight - 3;
                int areaHeight = height - (textY << 1) + 14;
                int line;
                if(textHeight > areaHeight)
                {
                    if(upHeld)
                    {
                        selectedIndex--;
                        if(selectedIndex < 0)
                            selectedIndex = 0;
                    }
                    int visibleLines = areaHeight / rowHeight;
                    if(this.downHeld)
                    {
                        selectedIndex++;
                        if(selectedIndex >= textLines.length - visibleLines)
                            selectedIndex = textLines.length - visibleLines;
                    }
                    lastLine = visibleLines + selectedIndex;
                    line = selectedIndex;
                } else
                {
                    line = 0;
                    textY = height - textHeight >> 1;
                }
                if(selectedIndex > 0)
                    drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
                for(; line < lastLine; line++)
                {
                    drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - measureText(textLines[line], 0, false));
                    textY += rowHeight;
                }
                if(line != textLines.length)
                    drawText(graphics, "}", 0, textY, 0, 16, 1, width - measureText("}", 0, false));
            } else if(currentScreen == 20 || currentScreen == 23 || currentScreen == 24)
            {
                if(currentScreen != 23 && currentScreen != 24)
                    drawBackground(graphics, 23);
                else
                    drawBackground(graphics, 27);
                int textY = 30 + this.lineHeight + 2;
                int rowHeight = this.lineHeight + 3;
                int lastLine = textLines.length;
                int textHeight = lastLine * rowHeight - 3;
                int areaHeight = height - (textY << 1) + 14;
                int line;
                if(textHeight > areaHeight)
                {
                    if(upHeld)
                    {
                        selectedIndex--;
                        if(selectedIndex < 0)
                            selectedIndex = 0;
                    }
                    int visibleLines = areaHeight / rowHeight;
                    if(this.downHeld)
                    {
                        selectedIndex++;
                        if(selectedIndex >= textLines.length - visibleLines)
                            selectedIndex = textLines.length - visibleLines;
                    }
                    lastLine = visibleLines + selectedIndex;
                    line = selectedIndex;
                } else
                {
                    line = 0;
                    textY = height - textHeight >> 1;
                }
                if(selectedIndex > 0)
                    drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - measureText("{", 0, false));
                for(; line < lastLine; line++)
                {
                    drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - measureText(textLines[line], 0, false));
                    textY += rowHeight;
                }
                if(line != textLines.length)
                    drawText(graphics, "}", 0, textY, 0, 16, 1, width - measureText("}", 0, false));
            }
        }
        // Bottom bar: either the centre hint or the left and right hints, the right one
        // right-aligned 5 pixels from the edge.
        if(hasBottomBar)
        {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(backColor);
            graphics.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
            graphics.setColor(lineColor);
            graphics.fillRect(0, height - bottomBarHeight - 1, width, 1);
            if(hintCenter == "")
            {
                int hintX = 5;
                int hintY = height - this.lineHeight - 3;
                int letterSpacing = 0;
                if(hintLeft != "")
                    drawText(graphics, hintLeft, hintX, hintY, letterSpacing, 16, 0, 0);
                if(hintRight != "")
                    drawText(graphics, hintRight, -hintX, hintY, letterSpacing, 16, 2, width - measureText(hintRight, letterSpacing, false));
            } else
            {
                int hintY = height - this.lineHeight - 3;
                int letterSpacing = 0;
                int centerWidth = measureText(hintCenter, letterSpacing, false);
                drawText(graphics, hintCenter, width - centerWidth >> 1, hintY, letterSpacing, 16, 0, 0);
            }
        }
    }
}
