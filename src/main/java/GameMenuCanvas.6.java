import javax.microedition.lcdui.Image;

public class GameMenuCanvas extends GameCanvas
{
    // Menu state
    private int pendingScreen; // Screen entered once the short transition screen ends
    private int countdown; // Frame counter
    private int initStep; // Loading step
    private MidiPlayer[] menuImages;
    private SoundEffect fontLarge; // WSEL
    private SoundEffect lapEffect; // WLAP
    private SoundEffect crashEffect; // WCRASH
    private SoundEffect countdownSfx; // W321
    private SoundEffect goSfx; // WGO
    private SoundEffect changeSfx; // WCHAN

    // Menu position / cursor state
    private int selectedIndex; // Current selected menu item
    private int mode; // Menu sounds play when this is 2 and active is set
    private boolean active;
    private boolean needsRedraw;
    private int markedIndex;
    private int mode2; // Menu path that led to the current screen (0-5)
    private int difficulty; // 1-3
    private int cupIndex; // Cup selection index
    private int coinCount; // 1-5

    private int maxIndex;
    private int rowIndex; // Upper bound for maxIndex
    private int carIndex; // Upper bound for bikeCount
    private int bikeCount;
    private int bikeIndex; // 0-3
    private int barWidthA;
    private int barWidthB;
    private int barWidthC;

    private boolean paused;
    private StringBuffer nameBuffer; // Name input for high score entry

    // Menu text lines (wrapped text array)
    private String[] textLines;
    private int[] posY;
    private Image bgImage;
    private Image frameImage;

    private int[] lapTimes;
    private int cupLimit1;
    private int cupLimit2;
    private int cupLimit3;
    private int cupLimit4;
    private int bottomBarHeight;
    private boolean hasBottomBar;
    private int pauseTimer;
    private Sprite bikeDisplay;
    private boolean turnRight;
    private int animTimer; // Counts up to a bike change, then back up from a negative value to 0
    private boolean cycleDone;

    // Bike recolor sprite (BIKE1/BIKE2 indexed color)
    private PixelLayer bikeImage;
    private boolean bikeFilesPresent;
    // Values read from the "C" bundle
    public int baseColor;
    public int color1;
    public int color2;
    public int color3;
    public int altBaseColor;
    public int altColor1;
    public int altColor2;
    public int altColor3;
    private int bgColor;
    private int backColor;
    private int highlightBase;

    private int frameColor;
    private int outlineColor;
    private int lineColor;
    private int savedStat7;
    private int savedStat9;
    private int gaugeColor;
    private int[] cellStarts;

    public void update()
    {
        countdown++;
        if (frameCounter == 1)
        {
            if (countdown > 2)
            {
                countdown = 0;
                if (initStep == 0)
                {
                    nameBuffer = new StringBuffer("A");
                    nameBuffer.setLength(5);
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
                        for (int i = 0; i < cupLimit1; i++)
                        {
                            int tocOffset = i * 4;
                            setValue(13 + tocOffset, -1);
                            setValue(13 + tocOffset + 1, -1);
                            setValue(13 + tocOffset + 2, -1);
                            setValue(13 + tocOffset + 3, 0);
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
                    initScores();
                }
                if (initStep == 2)
                {
                    applyOption(true);
                }
                if (initStep == 3)
                {
                    DataFile bundle = findBundle("C");
                    frameColor = bundle.readInt();
                    outlineColor = bundle.readInt();
                    lineColor = bundle.readInt();
                    savedStat7 = bundle.readInt();
                    savedStat9 = bundle.readInt();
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
                    setSprites(-1, -1, -1);
                }
                if (initStep == 5)
                {
                    bottomBarHeight = 13;
                }
                if (initStep == 6)
                {
                    menuImages = new MidiPlayer[4];
                    menuImages[0] = newScene("MMENU");
                    menuImages[1] = newScene("MLOSE");
                    menuImages[2] = newScene("MWIN");
                    menuImages[3] = newScene("MRACE");
                }
                if (initStep == 7)
                {
                    fontLarge = newOverlay("WSEL", 0);
                    changeSfx = newOverlay("WCHAN", 0);
                }
                if (initStep == 8)
                {
                    countdownSfx = newOverlay("W321", 0);
                    goSfx = newOverlay("WGO", 0);
                }
                if (initStep == 9)
                {
                    lapEffect = newOverlay("WLAP", 0);
                    crashEffect = newOverlay("WCRASH", 0);
                }
                if (initStep == 10)
                {
                    if (loadIndexedSprite("BIKE1", "BIKE2") == null)
                    {
                        bikeFilesPresent = false;
                    }
                    else
                    {
                        bikeFilesPresent = true;
                    }
                }
                if (initStep == 12)
                {
                    bgImage = null;
                    enterState(6);
                }
                initStep++;
            }
        }
        else if (frameCounter == 6)
        {
            if (softLeftHeld || fireHeld || softRightHeld)
            {
                if (softRightHeld)
                {
                    active = false;
                }
                else
                {
                    active = true;
                }
                needsRedraw = true;
                enterState(5);
            }
        }
        else if (frameCounter == 5)
        {
            if (softLeftHeld || fireHeld || key5Held || countdown > 70)
            {
                enterState(8);
            }
        }
        else if (frameCounter == 7)
        {
            if (countdown > 4)
            {
                enterState(pendingScreen);
            }
        }
        else if (frameCounter == 10)
        {
            placeSideSprites();
            if (softRightHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 11)
        {
            placeSideSprites();
            if (leftHeld)
            {
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (mode == 2 && active)
                {
                    changeSfx.setup();
                }
                upHeld = false;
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
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                for (int i = 0; i < 5; i++)
                {
                    setValue(49 + i, nameBuffer.charAt(i));
                }
                saveRecords();
                needsRedraw = true;
                enterState(15);
            }
            if (softRightHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 8)
        {
            placeSideSprites();
            if (upHeld)
            {
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                fireHeld = false;
                softLeftHeld = false;

                if (selectedIndex == 0)
                {
                    needsRedraw = true;
                    enterState(12);
                }
                else if (selectedIndex == 1)
                {
                    mode2 = 4;
                    if (getValue(5) != 1)
                    {
                        frameCounter = 21;
                        textLines = wrapText(107, screenWidth - 10, 16);
                        setSprites(109, 108, -1);
                        hasBottomBar = true;
                        selectedIndex = 0;
                        frameImage = null;
                    }
                    else
                    {
                        needsRedraw = true;
                        enterState(11);
                    }
                }
                else if (selectedIndex == 2)
                {
                    int choice = getValue(12);
                    needsRedraw = true;
                    if (choice >= 4)
                    {
                        mode2 = 5;
                        if (getValue(6) != 1)
                        {
                            frameCounter = 22;
                            textLines = wrapText(112, screenWidth - 10, 16);
                            setSprites(109, 108, -1);
                            hasBottomBar = true;
                            selectedIndex = 0;
                            frameImage = null;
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
                    needsRedraw = true;
                    markedIndex = -1;
                    enterState(10);
                }
                else if (selectedIndex == 4)
                {
                    needsRedraw = true;
                    enterState(9);
                }
                else if (selectedIndex == 5)
                {
                    needsRedraw = true;
                    enterState(19);
                }
                else if (selectedIndex == 6)
                {
                    needsRedraw = true;
                    enterState(18);
                }
                else if (selectedIndex == 7)
                {
                    saveRecords();
                    quit();
                }
                return;
            }
        }
        else if (frameCounter == 21)
        {
            needsRedraw = true;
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
        else if (frameCounter == 22)
        {
            needsRedraw = true;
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
        else if (frameCounter == 17)
        {
            placeSideSprites();
            if (softLeftHeld || fireHeld)
            {
                needsRedraw = true;
                if (cycleDone)
                {
                    if (cupIndex == cupLimit2)
                    {
                        enterState(16);
                    }
                    else if (cupIndex == cupLimit3)
                    {
                        enterState(16);
                    }
                    else if (cupIndex == cupLimit4)
                    {
                        enterState(16);
                    }
                    else if (cupIndex == 1)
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
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 26)
        {
            placeSideSprites();
            if (softRightHeld)
            {
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 25)
        {
            placeSideSprites();
            if (softLeftHeld || fireHeld)
            {
                needsRedraw = true;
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
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 16)
        {
            placeSideSprites();
            if (softLeftHeld || fireHeld)
            {
                needsRedraw = true;
                if (cupIndex == 1)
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
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 15)
        {
            placeSideSprites();

            if (mode2 == 0)
            {
                if (rightHeld)
                {
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
                    }
                    rightHeld = false;
                    cupIndex++;
                    if (cupIndex > cupLimit1)
                    {
                        cupIndex = 1;
                    }
                }
                if (leftHeld)
                {
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
                    }
                    leftHeld = false;
                    cupIndex--;
                    if (cupIndex < 1)
                    {
                        cupIndex = cupLimit1;
                    }
                }
            }
            else if (mode2 != 4 && mode2 != 5)
            {
                if (mode2 != 3)
                { // Row selection (not in mode 3)
                    if (upHeld)
                    {
                        if (mode == 2 && active)
                        {
                            changeSfx.setup();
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
                        if (mode == 2 && active)
                        {
                            changeSfx.setup();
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
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
                    }
                    rightHeld = false;
                    if (selectedIndex == 0)
                    {
                        cupIndex++;
                        if (cupIndex > cupLimit1)
                        {
                            cupIndex = 1;
                        }
                    }
                    else if (selectedIndex == 1)
                    {
                        coinCount++;
                        if (coinCount > 5)
                        {
                            coinCount = 1;
                        }
                    }
                    else
                    {
                        difficulty++;
                        if (difficulty > 3)
                        {
                            difficulty = 1;
                        }
                    }
                }
                if (leftHeld)
                {
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
                    }
                    leftHeld = false;
                    if (selectedIndex == 0)
                    {
                        cupIndex--;
                        if (cupIndex < 1)
                        {
                            cupIndex = cupLimit1;
                        }
                    }
                    else if (selectedIndex == 1)
                    {
                        coinCount--;
                        if (coinCount < 1)
                        {
                            coinCount = 5;
                        }
                    }
                    else
                    {
                        difficulty--;
                        if (difficulty < 1)
                        {
                            difficulty = 3;
                        }
                    }
                }
            }

            int maxCup;
            int difficulty1 = getValue(12);
            if (difficulty1 == 0)
            {
                maxCup = cupLimit2;
            }
            else if (difficulty1 == 1)
            {
                maxCup = cupLimit3;
            }
            else if (difficulty1 == 2)
            {
                maxCup = cupLimit4;
            }
            else
            {
                maxCup = cupLimit1 + 1;
            }

            if (cupIndex < maxCup)
            {
                setSprites(4, 6, -1);
                if (softLeftHeld || fireHeld)
                {
                    if (mode == 2 && active)
                    {
                        fontLarge.setup();
                    }
                    needsRedraw = true;
                    if (mode2 == 3)
                    {
                        coinCount = 3;
                        difficulty = 3;
                    }
                    enterState(14);
                }
            }
            else
            {
                setSprites(-1, 6, -1);
            }

            if (softRightHeld)
            {
                if (mode2 == 1 || mode2 == 2 || mode2 == 0)
                {
                    enterState(12);
                }
                else if (mode2 == 3)
                {
                    enterState(11);
                }
                else if (mode2 == 4)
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
                else if (mode2 == 5)
                {
                    enterState(8);
                }
            }
        }
        else if (frameCounter == 14)
        {
            placeSideSprites();

            if (animTimer < 0)
            {
                animTimer++;
                if (animTimer == 0)
                {
                    setSprites(4, 6, -1);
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

                    if (bikeFilesPresent == true)
                    {
                        bikeImage = recolorSprite(bikeImage, "BIKE" + (bikeIndex + 1));
                        bikeDisplay.atlas = bikeImage;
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

                int maxBike;
                int difficulty = getValue(12);
                if (difficulty == 0)
                {
                    maxBike = 1;
                }
                else if (difficulty == 1)
                {
                    maxBike = 1;
                }
                else if (difficulty == 2)
                {
                    maxBike = 2;
                }
                else if (difficulty == 3)
                {
                    maxBike = 3;
                }
                else if (difficulty == 4)
                {
                    maxBike = 4;
                }
                else
                {
                    maxBike = 5;
                }

                if (maxIndex < maxBike)
                {
                    setSprites(4, 6, -1);
                    if (softLeftHeld || fireHeld)
                    {
                        if (mode == 2 && active)
                        {
                            fontLarge.setup();
                        }
                        needsRedraw = true;
                        if (mode2 == 5)
                        {
                            enterState(23);
                        }
                        else if (mode2 == 0)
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
                    setSprites(-1, 6, -1);
                }

                if (upHeld)
                {
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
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
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
                    }
                    downHeld = false;
                    selectedIndex++;
                    if (selectedIndex > 2)
                    {
                        selectedIndex = 0;
                    }
                }

                if (leftHeld || rightHeld)
                {
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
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

                        if (bikeFilesPresent == true)
                        {
                            animTimer = 1;
                            setSprites(-1, -1, 11);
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
                            bikeCount--;
                        }
                        if (rightHeld)
                        {
                            bikeCount++;
                        }
                        if (bikeCount > carIndex)
                        {
                            bikeCount = 0;
                        }
                        if (bikeCount < 0)
                        {
                            bikeCount = carIndex;
                        }
                    }
                    else if (selectedIndex == 2)
                    {
                        if (leftHeld)
                        {
                            maxIndex--;
                        }
                        if (rightHeld)
                        {
                            maxIndex++;
                        }
                        if (maxIndex > rowIndex)
                        {
                            maxIndex = 0;
                        }
                        if (maxIndex < 0)
                        {
                            maxIndex = rowIndex;
                        }
                    }

                    leftHeld = false;
                    rightHeld = false;
                }

                // Update stat bars
                barWidthA = (maxIndex * 200) / 5;
                barWidthB = (maxIndex * 200) / 5;
                barWidthC = (maxIndex * 200) / 4;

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

                // Each bike (bikeIndex 0-3) weights bikeCount differently on bars A, B and C.
                if (bikeIndex == 0)
                {
                    barWidthA -= (bikeCount - 1) * 20;
                    barWidthB += (bikeCount - 1) * 10;
                    barWidthC -= (bikeCount - 1) * 18;
                }
                else if (bikeIndex == 1)
                {
                    barWidthA += (bikeCount - 1) * 15;
                    barWidthB -= (bikeCount - 1) * 19;
                    barWidthC -= (bikeCount - 1) * 8;
                }
                else if (bikeIndex == 2)
                {
                    barWidthA -= (bikeCount - 1) * 12;
                    barWidthB -= (bikeCount - 1) * 8;
                    barWidthC += (bikeCount - 1) * 20;
                }
                else if (bikeIndex == 3)
                {
                    barWidthA += (bikeCount - 1) * 10;
                    barWidthB += (bikeCount - 1) * 19;
                    barWidthC -= (bikeCount - 1) * 14;
                }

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
        else if (frameCounter == 12)
        {
            placeSideSprites();
            if (upHeld)
            {
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (mode == 2 && active)
                {
                    changeSfx.setup();
                }
                downHeld = false;
                selectedIndex++;
                if (selectedIndex >= 4)
                {
                    selectedIndex = 3;
                }
            }
            if (fireHeld || softLeftHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                if (selectedIndex == 0)
                {
                    mode2 = 0;
                    enterState(15);
                }
                else if (selectedIndex == 1)
                {
                    mode2 = 1;
                    enterState(15);
                }
                else if (selectedIndex == 2)
                {
                    mode2 = 2;
                    enterState(15);
                }
                else if (selectedIndex == 3)
                {
                    mode2 = 3;
                    enterState(11);
                }
                return;
            }
            if (softRightHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 9)
        {
            placeSideSprites();
            if (upHeld)
            {
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (mode == 2 && active)
                {
                    changeSfx.setup();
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
                if (selectedIndex == 0)
                {
                    if (!active)
                    {
                        active = true;
                        mode = 1;
                        selectSlot(0);
                    }
                    else if (mode == 1)
                    {
                        releaseSlot();
                        mode = 2;
                    }
                    else
                    {
                        active = false;
                        mode = 1;
                        selectSlot(0);
                    }
                    if (mode == 2 && active)
                    {
                        fontLarge.setup();
                    }
                }
                if (selectedIndex == 1)
                {
                    if (mode == 2 && active)
                    {
                        fontLarge.setup();
                    }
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
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                softRightHeld = false;
                saveRecords();
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 13)
        {
            tick();
        }
        else if (frameCounter == 19)
        {
            placeSideSprites();

            if (paused == true)
            {

                if (upHeld)
                {
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
                    }
                    upHeld = false;
                    pauseTimer--;
                    if (pauseTimer < 0)
                    {
                        pauseTimer = 2;
                    }
                }
                if (downHeld)
                {
                    if (mode == 2 && active)
                    {
                        changeSfx.setup();
                    }
                    downHeld = false;
                    pauseTimer++;
                    if (pauseTimer > 2)
                    {
                        pauseTimer = 0;
                    }
                }
                if (fireHeld || softLeftHeld)
                {
                    if (mode == 2 && active)
                    {
                        fontLarge.setup();
                    }
                    paused = false;
                    selectedIndex = 0;
                    if (pauseTimer == 0)
                    {
                        textLines = wrapText(153, screenWidth - 10, 16);
                    }
                    else if (pauseTimer == 1)
                    {
                        textLines = wrapText(152, screenWidth - 10, 16);
                    }
                    else
                    {
                        textLines = wrapText(151, screenWidth - 10, 16);
                    }
                    setSprites(-1, 6, -1);
                }
                if (softRightHeld)
                {
                    softRightHeld = false;
                    if (mode == 2 && active)
                    {
                        fontLarge.setup();
                    }
                    needsRedraw = true;
                    enterState(8);
                }
            }
            else
            {
                // Back to the choice list; free memory first
                if (softRightHeld)
                {
                    softRightHeld = false;
                    if (mode == 2 && active)
                    {
                        fontLarge.setup();
                    }
                    paused = true;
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
                    setSprites(4, 6, -1);
                    return;
                }
            }
        }
        else if (frameCounter == 18)
        {
            placeSideSprites();
            if (softRightHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(8);
            }
        }
        else if (frameCounter == 20)
        {
            placeSideSprites();
            if (fireHeld || softLeftHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(13);
            }
            if (softRightHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(14);
            }
        }
        else if (frameCounter == 23)
        {
            placeSideSprites();
            if (fireHeld || softLeftHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(13);
            }
            if (softRightHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(14);
            }
        }
        else if (frameCounter == 24)
        {
            placeSideSprites();
            if (softRightHeld)
            {
                if (mode == 2 && active)
                {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(8);
            }
        }
    }

}
