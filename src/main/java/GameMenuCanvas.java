import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenuCanvas extends GameCanvas {

    private boolean active;
    private int mode;
    private int currentIndex;
    private MidiPlayer[] menuImages;

    private SoundEffect fontLarge;
    private SoundEffect changeSfx;
    private SoundEffect countdownSfx;
    private SoundEffect goSfx;
    private SoundEffect lapEffect;
    private SoundEffect crashEffect;

    public int baseColor;
    public int color1;
    public int color2;
    public int color3;

    public int altBaseColor;
    public int altColor1;
    public int altColor2;
    public int altColor3;

    public int lineCursor;
    public int lineCount;
    public int[] lineColors;
    public int[] lineX1;
    public int[] lineY1;
    public int[] lineX2;
    public int[] lineY2;

    public int particleCursor;
    public int particleCount;
    public int[] particleColors;
    public int[] particleX;
    public int[] particleY;
    public int[] particleVelX;
    public int[] particleVelY;
    public int[] particleLife;

    private int pendingScreen;
    private boolean needsRedraw;

    private Image smallFontImage1;
    private Image smallFontImage2;
    private byte[] smallAdvances;
    private byte smallSpaceWidth;
    private byte lineHeight;
    private short[] smallSheetOffsets;

    private Image largeFontImage1;
    private Image largeFontImage2;
    private byte[] largeAdvances;
    private short[] largeSheetOffsets;
    private byte largeSpaceWidth;
    private byte largeLineHeight;

    private String[] textStrings;
    private int[] textEncoding;
    private ResourceReader textFile;

    private Image bgImage;
    private Image backImage;
    private Image frameImage;
    private Image flagImage;

    private int mode2;

    private int bgColor;
    private int backColor;
    private int highlightBase;
    private int lineColor;
    private int outlineColor;
    private int frameColor;
    private int savedStat7;
    private int gaugeColor;
    private int savedStat9;

    private int selectedIndex;
    private int countdown;
    private int initStep;

    private int bottomBarHeight;
    private String hintLeft;
    private String hintRight;
    private String hintCenter;
    private boolean hasBottomBar;

    private StringBuffer nameBuffer;
    public int score;

    private int markedIndex;
    private boolean hasSaved;
    private String[] textLines;

    private TileMap scene2;

    private int cupIndex;
    private int coinCount;
    private int difficulty;
    private int carCount;
    private int slotCount;
    private int cameraHeight;
    private int playerIndex;
    private int[] hitCounts;

    private int leftOffset;
    private int finishTimer;

    private int[] posX;
    private int[] posY;
    private int[] cellStarts;
    private int[] impulseY;
    private int[] cellEnds;
    private int[] animFrame;
    private int[] motorAngle;
    private int[] driftLevel;
    private int[] motorStall;
    private int[] lastDirX;
    private int[] alive;
    private int[] motorPenalty;
    private int[] motorTimer;
    private int[] energy;
    private int[] motorCrash;
    private int[] acceleration;
    private int[] gaugeMaxValues;
    private int[] angles;
    private int[] grip;
    private int[] lookAhead;
    private int[] sortOrder;
    private int[] sortedY;
    private int[] age;
    private int[] gaugeMeters;
    private int[] trackX;
    private int[] trackY;
    private boolean[] isHighlighted;

    private Sprite[] sprites;
    private boolean[][] collisionGrid;

    private boolean blinkSuppressed;
    private int bonusTimer;
    private int surfaceType;

    private Sprite bikeDisplay;

    private PixelLayer bikeImage;
    private int panelWidth;
    private int panelOffset;
    private PixelLayer motorSprite;
    private PixelLayer shadowSprite;
    private boolean bikeFilesPresent;

    private Image iconImage;
    private Image meterBack;
    private Image meterFront;

    private Image digitSheet;
    private int digitHeight;

    private Image bannerImage;
    private int bannerHeight;

    private Image engineImage;
    private Image barImage;

    private Image frameImage2;
    private Image iconImage2;
    private Image markerImage;

    private boolean hasCheckpoints;
    private int checkpointIndex;
    private int checkpointCount;
    private int checkpointDelay;
    private int[] checkpointX;
    private int[] checkpointY;

    private int clockHours;
    private int clockMinutes;
    private int clockTicks;
    private int bestHours;
    private int bestMinutes;
    private int bestSeconds;
    private int hours;
    private int lapMinutes;
    private int lapSeconds;
    private int hourDisplay;
    private int minuteDisplay;
    private int previousTicks;

    private int pathLength;
    private int[] pathDir;
    private int[] pathX;
    private int[] pathY;
    private int[] pathLen;
    private boolean[] edgeFlip;
    private int[] outerX;
    private int[] outerY;
    private int[] edgeX;
    private int[] edgeY;

    private int spawnCount;
    private int motorSlots;
    private int[] rayX;
    private int[] rayY;
    private int[] rayLength;

    private int flashTimer;
    private int messageId;
    private int messageTimer;
    private int bikeIndex;

    private int barWidthA;
    private int barWidthB;
    private int barWidthC;

    private int bikeCount;
    private int maxIndex;
    private int carIndex;
    private int rowIndex;
    private int animTimer;

    private boolean turnRight;
    private boolean finished;

    private int pauseTimer;
    private boolean paused;
    private boolean cycleDone;

    private String choiceNameA;
    private String choiceNameB;
    private String choiceNameC;
    private String choiceNameD;

    private boolean bonusReady;
    private boolean bonusFlag;
    private boolean bonusFlag2;
    private int bonusCount;
    private int alertTimer;
    private int eventIndex;
    private int savedLapCount;
    private boolean alertIsWarning;
    private int scoreA;
    private int scoreB;
    private int scoreC;

    private int alertDigit1;
    private int alertDigit2;
    private int alertDigit3;

    private int cupLimit1;
    private int cupLimit2;
    private int cupLimit3;
    private int cupLimit4;

    public void setup() {
        cupLimit1 = 8;
        cupLimit2 = 4;
        cupLimit3 = 6;
        cupLimit4 = 8;
        if (findBundle("L8C") == null) {
            if (findBundle("L7C") == null) {
                cupLimit1 = 6;
                cupLimit2 = 3;
                cupLimit3 = 4;
                cupLimit4 = 6;
            } else {
                cupLimit1 = 7;
                cupLimit2 = 3;
                cupLimit3 = 5;
                cupLimit4 = 7;
            }
        }

        pathDir = new int[128];
        pathLen = new int[128];
        pathX = new int[128];
        pathY = new int[128];
        edgeFlip = new boolean[128];
        outerX = new int[128];
        outerY = new int[128];
        edgeX = new int[128];
        edgeY = new int[128];

        motorSlots = 15;
        rayX = new int[motorSlots];
        rayY = new int[motorSlots];
        rayLength = new int[motorSlots];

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

        posX = new int[4];
        posY = new int[4];
        cellEnds = new int[4];
        animFrame = new int[4];
        motorAngle = new int[4];
        driftLevel = new int[4];
        motorStall = new int[4];
        cellStarts = new int[4];
        impulseY = new int[4];
        lastDirX = new int[4];
        alive = new int[4];
        motorPenalty = new int[4];
        motorCrash = new int[4];
        motorTimer = new int[4];
        energy = new int[4];
        acceleration = new int[4];
        gaugeMaxValues = new int[4];
        lookAhead = new int[4];
        angles = new int[4];
        grip = new int[4];
        sortOrder = new int[4];
        sortedY = new int[4];
        sprites = new Sprite[4];
        isHighlighted = new boolean[4];
        age = new int[4];
        gaugeMeters = new int[4];
        trackX = new int[4];
        trackY = new int[4];
        hitCounts = new int[4];

        panelWidth = 125;
        panelOffset = 145;
        shadowSprite = getSprite(panelWidth, panelOffset, true, "buf");

        barWidthA = 255;
        barWidthB = 255;
        barWidthC = 255;
        currentIndex = -1;
        enterState(1);
    }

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

    private void loadFonts() {
        smallFontImage1 = loadImage("FS1");
        smallFontImage2 = loadImageVariant("FS1", "FS2");

        ResourceReader fontData = findBundle("FS");
        smallSpaceWidth = fontData.readByte();
        lineHeight = fontData.readByte();

        smallAdvances = new byte[256];
        smallSheetOffsets = new short[256];
        for (int index = 0; index < 256; index++) {
            smallAdvances[index] = 0;
        }

        int code = 0;
        int offset = 0;
        while (code != -1) {
            byte value = fontData.readByte();
            if (value == -1) {
                break;
            }

            code = value & 0xff;
            smallAdvances[code] = fontData.readByte();
            smallSheetOffsets[code] = (short)offset;
            offset += lineHeight;
        }

        final int spaceCode = 32;
        smallAdvances[spaceCode] = smallSpaceWidth;
        smallSheetOffsets[spaceCode] = 8000 /*0x1f40*/;

        largeFontImage1 = loadImage("FB1");
        largeFontImage2 = loadImageVariant("FB1", "FB2");

        ResourceReader largeFontData = findBundle("FB");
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

        Object placeholder = null;

        final int spaceCode2 = 32;
        largeAdvances[spaceCode2] = largeSpaceWidth;
        largeSheetOffsets[spaceCode2] = 8000 /*0x1f40*/;
    }

    private void loadText(boolean allocate) {
        if (allocate) {
            textStrings = new String[256];
            textEncoding = new int[256];
        } else {
            textFile = null;
        }

        textFile = findBundle("T_EN");
        int count = textFile.readByte() & 0xff;

        // Each record: low byte of the format word, string id, high byte, then the string.
        for (int entry = 0; entry < count; entry++) {
            int low = textFile.readByte() & 0xff;
            int id = textFile.readByte() & 0xff;
            textEncoding[id] = (textFile.readByte() & 0xff) << 8 | low;
            textStrings[id] = textFile.readString();

            if (id == 203) {
                // Replace the <VER> tag with the version string.
                String raw = textStrings[id];
                String built = "";
                for (int k = 0; k < raw.length(); k++) {
                    char ch = raw.charAt(k);
                    if (ch == '<') {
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

    public String getText(int id) {
        return textStrings[id];
    }

    public void drawText(Graphics graphics, String text, int x, int y, int spacing, int style,
                         int align, int fullWidth) {
        Image font = smallFontImage1;
        byte rowHeight = lineHeight;
        byte[] advances = smallAdvances;
        short[] sheetOffsets = smallSheetOffsets;

        int baseY = y;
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
        graphics.setClip(0, y, width, rowHeight);

        for (int index = 0; index < length; index++) {
            int code = text.charAt(index) & 0xff;
            graphics.drawImage(font, penX >> 12, baseY - sheetOffsets[code], 20);
            penX += (advances[code] << 12) + tracking;
        }
    }

    public void drawTextById(Graphics graphics, int id, int x, int y, int style) {
        int encoded = textEncoding[id];
        int align = encoded & 3;

        if (style == -1) {
            style = encoded & 252 /*0xfc*/;
        }

        int spacing = encoded >> 8;
        byte rowHeight = lineHeight;
        byte[] advances = smallAdvances;
        String text = textStrings[id];

        if (style < 8) {
            byte lineHeightLarge = largeLineHeight;
            advances = largeAdvances;
        }

        if (align == 0) {
            drawText(graphics, text, x, y, spacing, style, 0, 0);
        } else {
            int length = text.length();
            int total = spacing * (length - 1);

            for (int k = 0; k < length; k++) {
                total += advances[text.charAt(k) & 0xff];
            }

            drawText(graphics, text, x, y, spacing, style, align, width - total);
        }
    }

    public String[] wrapTextById(int id, int maxWidth, int style) {
        int encoded = textEncoding[id];
        int align = encoded & 3;

        if (style == -1) {
            style = encoded & 252 /*0xfc*/;
        }

        return wrapText(textStrings[id], maxWidth, style, align, encoded >> 8);
    }

    public String[] wrapText(String text, int maxWidth, int style, int align, int spacing) {
        byte rowHeight = lineHeight;
        byte[] advances = smallAdvances;

        if (style < 8) {
            byte lineHeightLarge = largeLineHeight;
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

        String flat = expanded;
        int length = flat.length();

        int scanA = 0;
        int scanB = 0;
        int scanC = 0;

        int alignCopy = align;
        int lineWidth = 0;
        int scanD = 0;
        int nextStart = 0;
        int scanE = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineTotal = 0;
        String scanText = "";
        int breakFlag = 0;

        // First pass counts the lines, the second pass fills them.
        for (int pos = 0; pos < length; pos++) {
            char ch = flat.charAt(pos);
            byte advance = advances[ch & 0xff];

            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakFlag = 1;
                        int breakAt = lastSpace - 1;
                        nextStart = lastSpace + 1;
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
                    int breakAt = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && pos < length - 1 && flat.charAt(pos + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakFlag = 1;
                    int breakAt = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakFlag = 1;
                    int breakAt = pos - 1;
                    nextStart = pos + 2;
                    pos++;
                    lastSpace = -1;
                }
            }

            int nextWidth;
            if (breakFlag == 0 && pos != length - 1) {
                nextWidth = lineWidth + advance;
            } else {
                if (breakFlag == 0) {
                    int tail = length - 1;
                }

                lineTotal++;
                int alignLocal = align;
                int startLocal = nextStart;

                nextWidth = 0;
                breakFlag = 0;
            }

            lineWidth = nextWidth + spacing;
        }

        String[] lines = new String[lineTotal];

        int lineIdx = 0;
        int spare1 = 0;
        int spare2 = 0;

        int wrapAlign = align;
        int lineWidth2 = 0;
        int lineStart = 0;
        int restStart = 0;
        int spare3 = 0;
        int lastSpace2 = -1;
        int widthAtSpace2 = 0;
        int written = 0;
        int breakFlag2 = 0;
        String current = "";

        for (int pos2 = 0; pos2 < length; pos2++) {
            char ch = flat.charAt(pos2);
            byte advance = advances[ch & 0xff];

            if (ch == ' ') {
                if (lastSpace2 != -1) {
                    if (lineWidth2 > maxWidth) {
                        breakFlag2 = 1;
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
            } else if (ch == '\\' && pos2 < length - 1 && flat.charAt(pos2 + 1) == 'N') {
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
                    int breakAt = pos2 - 1;
                    restStart = pos2 + 2;
                    pos2++;
                    lastSpace2 = -1;

                    if (wrapAlign == 3) {
                        wrapAlign = 0;
                    }
                }
            }

            int nextWidth2;
            if (breakFlag2 == 0 && pos2 != length - 1) {
                current = new StringBuffer().append(current).append(ch).toString();
                nextWidth2 = lineWidth2 + advance;
            } else {
                if (breakFlag2 == 0) {
                    int last = length - 1;
                    current = new StringBuffer().append(current).append(ch).toString();
                    int lineWidthNext = lineWidth2 + advance;
                }

                lines[written] = current;
                written++;
                wrapAlign = align;

                nextWidth2 = 0;
                breakFlag2 = 0;
                lineStart = restStart;
                current = "";
            }

            lineWidth2 = nextWidth2 + spacing;
        }

        return lines;
    }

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

}
