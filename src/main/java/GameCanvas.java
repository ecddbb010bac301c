/*
 * Runs a MIDP game frame. loadResources parses a packed header resource into lookup tables of
 * palettes, data entries, animations and bundles, restores score and variable data from a record
 * store, then calls setup and derives the scale factors. Images and pixel layers are decoded on
 * demand from the numbered data resources. They are colored from a shared palette resource and
 * kept in two fixed-size caches keyed by file and palette name, and images are first rebuilt as
 * PNG bytes in memory. startLoop queues run on the display's event thread; each run paces the
 * frame, calls update, repaints and requeues itself until stopGame clears the thread field.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that Display.callSerially can invoke run, which makes every update and
 * repaint request happen on the UI event thread.
 */
public abstract class GameCanvas extends Canvas implements Runnable{
    
    //graphics modes
    public int logicalWidth, logicalHeight;
    /**
     * Ratio of physical to logical size in fixed point with 12 fractional bits, e.g. a 176-wide
     * screen over a 128-wide logical mode gives (176 << 12) / 128 = 5632, i.e. 1.375.
     */
    public int scaleX, scaleY;
    
    //image cache
    private int imageCount = 0;
    /**
     * Parallel to imageKeys: slot i of each holds one cached image and its "file_palette" key, and
     * imageCount counts the filled slots; once it reaches 256, new images are still returned but
     * no longer cached.
     */
    private Image[] imageCache = new Image[256];
    private String[] imageKeys = new String[256];
    
    //sprite cache
    private int spriteCount = 0;
    /**
     * Same layout as the image cache but for pixel layers, shared by getSprite and
     * loadIndexedSprite, so a key stored by one is found by the other.
     */
    private PixelLayer[] spriteCache = new PixelLayer[256];
    private String[] spriteKeys = new String[256];
    
    //misc
    private start midlet;
    /**
     * Serves only as a loop flag: run requeues itself while it is non-null, and stopGame sets it
     * to null to end the loop.
     */
    private Thread thread;
    public int currentScreen;
    /**
     * Seeded from the clock, so the sequence from nextRandom differs between runs.
     */
    private int randomSeed = (int)System.currentTimeMillis();
    public boolean running = true, keyRepeatAllowed = true;

    //keys
    public boolean keyHeld, softLeftHeld, softRightHeld, leftHeld, rightHeld, upHeld, downHeld, fireHeld, hashHeld, starHeld, key0Held, key1Held, key2Held, key3Held, key4Held, key5Held, key6Held, key7Held, key8Held, key9Held;
   
    //crc32 checksum table
    private int[] crcTable = new int[256];
    {
        // Builds the 256-entry table for reflected CRC-32 with polynomial 0xedb88320, the checksum
        // PNG chunks carry; entry i is byte i pushed through eight shift-and-xor rounds.
        for (int i = 0; i < 256; i++){
            int r = i;
            for (int j = 0; j < 8; j++)
                if ((r & 1) == 1)
                    r = (r >>> 1) ^ 0xedb88320;
                else
                    r >>>= 1;
            crcTable[i] = r;
        }
    }

    //DAT file stuff
    public String version;
    //palettes in palette file
    private int paletteCount;
    /**
     * Byte offsets of each named palette within the palette resource, parallel to paletteNames and
     * filled by loadResources.
     */
    private short[] paletteOffsets;
    private String[] paletteNames;
    //data files
    private int entryCount;
    /**
     * For each named data entry, its byte offset and, in entryFiles, the number of the data
     * resource that holds it, so the resource opened is "/d" + number + ".vth".
     */
    private int[] entryOffsets;
    private String[] entryNames;
    private byte[] entryFiles;
    //animations
    public int animationCount;
    /**
     * After loadResources these offsets are relative to the first animation, matching the span
     * passed to animationBundle.
     */
    public int[] animationOffsets;
    public String[] animationNames;
    public DataFile animationBundle;
    //data bundles
    private int bundleCount;
    private int[] bundleOffsets;
    private String[] bundleNames;
    private byte[] bundleFiles;
    //display and score data
    private Display display;
    /**
     * Physical drawing area; the defaults hold only until loadResources reads the sizes from the
     * header.
     */
    public int width = 176, height = 220;
    public SoundEffect playingEffect = null;
    /**
     * Milliseconds per frame, 1000 divided by the frames-per-second byte in the header, e.g. 20
     * fps gives 50.
     */
    private int frameDelay;
    /**
     * Score table stored row by row: each of the rows score slots has columns cells, so cell
     * (column, slot) lives at slot * columns + column. Static, so it is shared by all instances.
     */
    private static int[] cellValues;
    private static String[] cellLabels;
    public MidiPlayer sound;
    private int columns, labelLength;
    private String storeName;
    private int rows, valueCount;
    private int[] values;
    /**
     * Set by hideNotify and cleared by the next paint; while set, run skips update.
     */
    private boolean resumePending = false;
    private long lastTick;
    
    public GameCanvas(){
        setFullScreenMode(true);
        clearKeys();
    }
    
    /**
     * Reads a little-endian 16-bit value, e.g. bytes 0x34, 0x12 give 0x1234; values above 0x7fff
     * come back negative because of the short cast.
     */
    private short readShort(InputStream s) throws Exception{
        int lsb = s.read() & 0xff;
        int msb = s.read() & 0xff;
        return (short)((msb << 8) | lsb);
    }

    /**
     * Reads a little-endian unsigned 24-bit value, e.g. bytes 0x01, 0x00, 0x02 give 0x020001.
     */
    private int read24(InputStream s) throws Exception{
        int v1 = s.read() & 0xff;
        int v2 = s.read() & 0xff;
        int v3 = s.read() & 0xff;
        return (v3 << 16) | (v2 << 8) | v1;
    }

    /**
     * Reads a string stored with each byte inverted as 255 minus the character, ending at a raw
     * zero byte. The terminator is tested before inversion, so character 255, whose stored form
     * would be zero, cannot appear in a name.
     */
    private String readString(InputStream s) throws Exception{
        String str = "";
        char c;
        do{
            c = (char) s.read();
            if (c != 0){
                c = (char) (255 - (c & 0xff));
                str = str + c;
            }
        }while (c != 0);
        return str;
    }

    
    /**
     * Header fields are read in a fixed order: palettes, data entries, animations, bundles,
     * rendering mode, score table shape and store name, variable count, screen size, then frame
     * rate, so the reads must match the file layout exactly. Any exception ends parsing silently
     * and leaves later fields at their defaults, and setup still runs afterwards.
     */
    public void loadResources(start game){
        midlet = game;
        version = midlet.getAppProperty("MIDlet-Version");
        try{
            InputStream input;
            //read header file
            input = getClass().getResourceAsStream("/b.vth");
            //read the palette file
            paletteCount = readShort(input);
            // Each palette record is a name followed by its 16-bit offset into the palette
            // resource.
            paletteOffsets = new short[paletteCount];
            paletteNames = new String[paletteCount];
            for (int i = 0; i < paletteCount; i++){
                paletteNames[i] = readString(input);
                paletteOffsets[i] = readShort(input);
            }
            //read the data file
            entryCount = readShort(input);
            entryOffsets = new int[entryCount];
            entryNames = new String[entryCount];
            entryFiles = new byte[entryCount];
            // Each data entry is a name, a 24-bit offset and one byte naming which numbered data
            // resource holds it.
            for (int i = 0; i < entryCount; i++){
                entryNames[i] = readString(input);
                entryOffsets[i] = read24(input);
                entryFiles[i] = (byte) (input.read() & 0xff);
            }
            //read the animation file
            animationBundle = null;
            animationCount = readShort(input);
            animationOffsets = new int[animationCount];
            animationNames = new String[animationCount];
            // Animation records carry only a name and a 24-bit offset into the animation resource.
            for (int i = 0; i < animationCount; i++){
                animationNames[i] = readString(input);
                animationOffsets[i] = read24(input);
            }
            //read the bundle file
            bundleCount = readShort(input);
            bundleOffsets = new int[bundleCount];
            bundleNames = new String[bundleCount];
            bundleFiles = new byte[bundleCount];
            // Bundle records have the same shape as data entries: name, 24-bit offset, file number
            // byte.
            for (int i = 0; i < bundleCount; i++){
                bundleNames[i] = readString(input);
                bundleOffsets[i] = read24(input);
                bundleFiles[i] = (byte) (input.read() & 0xff);
            }
            //store rendering type
            switch (input.read() & 0xff){
                // The mode byte selects the logical resolution; any other value leaves
                // logicalWidth and logicalHeight unchanged.
                case 0:
                    logicalWidth = 96;
                    logicalHeight = 65;
                    break;
                case 1:
                    logicalWidth = 128;
                    logicalHeight = 128;
                    break;
                case 2:
                    logicalWidth = 176;
                    logicalHeight = 208;
                    break;
            }
            //read in level file info
            columns = (input.read() & 0xff);
            //length of each name in level file
            labelLength = (input.read() & 0xff);
            //name of level file
            storeName = readString(input);
            //read level variables info
            rows = ((byte)(input.read() & 0xff));
            // Each variable takes four bytes in the saved record, so valueCount also fixes part of
            // the record size.
            valueCount = readShort(input);
            values = new int[valueCount];
            //screen size
            width = readShort(input);
            height = readShort(input);
            //fps timing
            frameDelay = 1000 / (input.read() & 0xff);
            input.close();
            //extract animations
            if (animationCount > 0){
                // Animations are read as one contiguous run starting at the first one's offset.
                // Each starts with a 24-bit size, and the loop skips from record to record to
                // total the span before building animationBundle with a start three bytes past the
                // first offset, just after its size field.
                int offset = animationOffsets[0];
                //open animation file
                InputStream animations = getClass().getResourceAsStream("/a.vth");
                animations.skip(offset);
                int totalSize = 0;
                //compute animation positions and sizes
                for (int i = 0; i < animationCount; i++){
                    int size = read24(animations);
                    // Each record adds its size plus its 3-byte size field, e.g. sizes 100 and 50
                    // give totalSize 156; the rebased offset makes the first animation 0.
                    totalSize += size + 3;
                    animationOffsets[i] -= offset;
                    animations.skip(size);
                }
                animations.close();
                //create animations file
                animationBundle = new DataFile("a", offset + 3, totalSize);
            }
            //load score data
            cellValues = new int[rows * columns];
            cellLabels = new String[rows * columns];

            // The store holds a single record. When it is empty, a zero-filled one of full size is
            // added, so saveRecords can later overwrite record 1; e.g. 5 columns, 2 rows, 3-char
            // labels and 4 variables give 10 * (4 + 3) + 4 * 4 = 86 bytes.
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() == 0){
                //create storage
                int size = columns * rows * (4 + labelLength) + valueCount * 4;
                byte[] data = new byte[size];
                for (int j = 0; j < size; j++)
                    data[j] = 0;
                rs.addRecord(data, 0, size);

                // A fresh store starts with zero scores and empty labels, matching the zero bytes
                // just written.
                for (int i = 0; i < columns * rows; i++){
                    cellValues[i] = 0;
                    cellLabels[i] = "";
                }
                //set variables to 0
                for (int j = 0; j < valueCount; j++)
                    values[j] = 0;
            }else{
                //read scores
                int index = 0; 
                // Record layout: for each cell a little-endian 32-bit value followed by
                // labelLength zero-padded label bytes, then valueCount little-endian 32-bit
                // variables, the same layout saveRecords writes.
                byte[] data = rs.getRecord(1);
                InputStream in = new ByteArrayInputStream(data);
                //load level stats
                for (int i = 0; i < columns * rows; i++){
                    //value
                    int v1 = (data[index++] & 0xff);
                    int v2 = (data[index++] & 0xff);
                    int v3 = (data[index++] & 0xff);
                    int v4 = (data[index++] & 0xff);
                    // Reassembles the little-endian bytes, e.g. 0xe8, 0x03, 0, 0 give 1000.
                    cellValues[i] = (v4 << 24) | (v3 << 16) | (v2 << 8) | v1;
                    //initials
                    String str = "";
                    for (int k = 0; k < labelLength; k++){
                        byte b = data[index++];
                        // Zero padding bytes are dropped, so a short label reads back at its real
                        // length.
                        if (b != 0)
                            str += (char)b;
                    }
                    cellLabels[i] = str;
                }
                //read variables
                for (int i = 0; i < valueCount; i++){
                    int v1 = (data[index++] & 0xff);
                    int v2 = (data[index++] & 0xff);
                    int v3 = (data[index++] & 0xff);
                    int v4 = (data[index++] & 0xff);
                    values[i] = (v4 << 24) | (v3 << 16) | (v2 << 8) | v1;
                }
            }
            rs.closeRecordStore();
        }catch (Exception e){
        }
        // setup runs even when loading failed, and before the scale factors below are computed, so
        // it cannot rely on scaleX or scaleY.
        setup();
        scaleX = (width << 12) / logicalWidth;
        scaleY = (height << 12) / logicalHeight;
        // Frame timing starts from the end of loading, so the first run measures elapsed time from
        // here.
        this.lastTick = System.currentTimeMillis();
    }

    /**reverses the x coordinate of an object*/
    public int flipX(int x, int tileSize, int transform){
        // Mirrors only when the transform bits above the low two equal 0x08; e.g. width 176, x 10
        // and tileSize 16 give 176 - 10 - 16 = 150, the same distance from the right edge.
        if ((transform & 0xfc) == 0x08)
            x = width - x - tileSize;
        return x;
    }
    /**reverses the y coordinate of an object*/
    public int flipY(int y, int tileSize, int transform){
        // Mirrors vertically when the low two transform bits equal 2, using the screen height the
        // same way.
        if ((transform & 0x3) == 2)
             y = height - y - tileSize;
        return y;
    }

    /**clears all keys*/
    public void clearKeys(){
        // keyHeld is cleared too, so the next press is accepted even when key repeat is
        // disallowed.
        softLeftHeld = softRightHeld = leftHeld = rightHeld = upHeld = downHeld = fireHeld = starHeld = hashHeld = keyHeld = false;
        key0Held = key1Held = key2Held = key3Held = key4Held = key5Held = key6Held = key7Held = key8Held = key9Held = false;
    }

    /**random number generator*/
    public int nextRandom(int range){
        // A zero range returns 0 without advancing the seed, and keeps the modulo below from
        // dividing by zero.
        if (range == 0)
            return 0;
        // Multiply-then-add congruential step; int overflow simply wraps, keeping the seed within
        // 32 bits.
        randomSeed *= 12345;
        randomSeed += 1103515245;
        // Masking to the low 28 bits makes the value non-negative before the modulo, so a positive
        // range gives a result from 0 to range - 1.
        return (randomSeed & 0xfffffff) % range;
    }

    /**quits the game*/
    public void quit(){
        // Only notifies the MIDlet; nothing here calls saveRecords or stopGame.
        midlet.notifyDestroyed();
    }

    /**creates a midi player*/
    public MidiPlayer newMidiPlayer(String name){
        return new MidiPlayer(this, name);
    }

    /**creates a sound player*/
    public SoundEffect newSoundEffect(String name, int channel){
        return new SoundEffect(this, name, channel);
    }

    /**gets the sine of a given angle (degrees)*/
    public static int sin(int a){
        // Returns the sine scaled by 256, e.g. sin(90) = 256 and sin(270) = -256.
        int angle = a % 360;

        //get the angle (degrees)
        int quadAngle = angle;
        int mult = 0;
        // The branches fold every quadrant onto 0 to 90 degrees: the second becomes 180 - angle,
        // the third angle - 180, the fourth 360 - angle, so the series is only evaluated where it
        // converges well.
        if (quadAngle < 90){
            //first quadrant
        }else
        if (quadAngle < 180){
            //second quadrant
            mult = 180;
            quadAngle = -quadAngle;
        }else
        if (quadAngle < 270){
            //third quadrant
            mult = -180;
        }else{
            //fourth quadrant
            mult = 360;
            quadAngle = -quadAngle;
        }
        //convert from degrees to radians using fixed point math
        quadAngle = (mult + quadAngle) * 71;

        //compute the sine of the angle (using a taylor series)
        int value = (quadAngle * quadAngle) >> 12;
        // The angle times 71 approximates radians with 12 fraction bits, since 71 / 4096 is close
        // to pi / 180; value is x squared, and each step multiplies in x squared again for x -
        // x^3/6 + x^5/120 - x^7/5040. For 90 degrees x is 6390 and ret goes 6390, 3799, 4114,
        // 4096.
        int ret = quadAngle;
        quadAngle = (quadAngle * value) >> 12;
        ret -= quadAngle / 6;

        quadAngle = (quadAngle * value) >> 12;
        ret += quadAngle / 120;

        quadAngle = (quadAngle * value) >> 12;
        ret -= quadAngle / 5040;

        // Drops 4 of the 12 fraction bits to reach the 256 scale; angles of 180 and above were
        // folded onto positive values, so the sign is restored next.
        ret >>= 4;
        //use reflection to go from 180 to 360
        if (angle >= 180)
            ret = -ret;

        return ret;
    }

    /**calculates the integer square root of a number*/
    public static int isqrt(int a){
        // Digit-by-digit square root: i walks powers of four down from 0x10000, find builds the
        // root a bit at a time and a keeps the remainder.
        int find = 0;
        for (int i = 0x10000; i > 0; i >>= 2){
            int num = find + i;
            find >>= 1;
            if (num <= a){
                a -= num;
                find += i;
            }
        }
        // Rounds to nearest: a remainder larger than the root means the true root is past the
        // half, e.g. 13 ends with find 3 and remainder 4 and returns 4, while 10 ends with
        // remainder 1 and returns 3.
        return (find < a) ? find + 1 : find;
    }

    /**finds the data file for a particular bundle*/
    public DataFile findBundle(String name){
        // Linear search by exact name, returning null when no bundle matches; a new DataFile is
        // made on each call, named "e" plus the bundle's file number and given its offset with 0
        // as the third argument.
        int index = 0;
        //find bundle
        while (index < bundleCount && name.compareTo(bundleNames[index]) != 0)
            index++;
        //return null if bundle was not found
        if (index == bundleCount)
            return null;
        //create bundle file
        return new DataFile("e" + bundleFiles[index], bundleOffsets[index], 0);
    }

    /**creates an animated sprite*/
    public Sprite newSprite(String animationName, int anchorX, int anchorY, int spriteWidth, int spriteHeight, int placement) {
        // animationBundle is null when the header lists no animations or loading failed.
        return new Sprite(this, animationBundle, animationName, anchorX, anchorY, spriteWidth, spriteHeight, placement);
    }
    
    /**finds a sprite in the cache, or creates and caches a new one if not found*/
    public PixelLayer getSprite(int width, int height, boolean trans, String key){
        //find sprite in cache
        for (int i = 0; i < spriteCount; i++)
            if (key.compareTo(spriteKeys[i]) == 0)
                return spriteCache[i];
        //create the new sprite and also add it to cache
        PixelLayer sprite = new PixelLayer(this, width, height, trans);
        // When the cache is full, the new sprite is still returned but not stored, so a later call
        // with the same key builds another one.
        if (spriteCount < 256){
            spriteKeys[spriteCount] = key;
            spriteCache[spriteCount] = sprite;
            spriteCount++;
        }
        return sprite;
    }
    /**creates a color swapped version of the pixel layer*/
    public PixelLayer recolorSprite(PixelLayer sprite, String palette){
        PixelLayer output = null;
        //find palette
        int index = 0;
        // An unknown palette name returns null before any resource is opened.
        while (index < paletteCount && palette.compareTo(paletteNames[index]) != 0)
            index++;
        if (index == paletteCount)
            return null;
        //change color palette
        try{
            //open palette file
            InputStream p = getClass().getResourceAsStream("/c.vth");
            p.skip(paletteOffsets[index]);
            //read palette
            int[] pal = new int[sprite.paletteSize];
            // Reads exactly the source sprite's paletteSize entries; the pixel index array is
            // passed on unchanged and only the colors differ.
            for (int i = 0; i < sprite.paletteSize; i++){
                short v = readShort(p);
                // Converts a 15-bit color with red in the low five bits, green next and blue above
                // into opaque ARGB, each channel moved to the top of its byte; e.g. 0x001f gives
                // 0xfff80000.
                int cc = (0xff << 24) | ((v & 0x1f) << 19) | (((v >> 5) & 0x1f) << 11) | (((v >> 10) & 0x1f) << 3);
                // In a transparent sprite, palette entry 0 gets alpha 0, so pixels with index 0
                // show through.
                if (i == 0 && sprite.transparent)
                    cc = cc & 0x00ffffff;
                pal[i] = cc;
            }
            p.close();
            //create the new sprite
            return new PixelLayer(this, sprite.pixels, pal, sprite.width, sprite.height, sprite.transparent, sprite.paletteSize);
        }catch (Exception e){
        }
        // Reached only when reading the palette throws, giving null; recolored layers are never
        // cached.
        return output;
    }
    /**loads a pixel layer*/
    public PixelLayer loadSprite(String fileName){
        // The file name doubles as the palette name, so an entry's own palette is looked up under
        // the same name.
        return loadIndexedSprite(fileName, fileName);
    }
    /**loads a pixel layer using the given palette*/
    public PixelLayer loadIndexedSprite(String fileName, String palette){
        //finds sprite in cache
        String key = fileName + "_" + palette;
        // The cache key joins file and palette, so one file loaded with two palettes gives two
        // entries.
        PixelLayer output = null;
        int i = 0;
        int j = 0;
        //find index
        for (i = 0; i < spriteCount; i++)
            if (key.compareTo(spriteKeys[i]) == 0)
                return spriteCache[i];
        //find data file
        i = 0;
        // An unknown file or palette name returns null without touching the cache.
        while (i < entryCount && fileName.compareTo(entryNames[i]) != 0)
            i++;
        if (i == entryCount)
            return null;
        //find palette
        j = 0;
        while (j < paletteCount && palette.compareTo(paletteNames[j]) != 0)
            j++;
        if (j == paletteCount)
            return null;
        //load sprite
        try{
            //create read stream
            InputStream input = getClass().getResourceAsStream("/d" + entryFiles[i] + ".vth");
            //skip to position
            input.skip(entryOffsets[i]);
            //read metadata
            short width = readShort(input);
            // Each entry begins with 16-bit width and height, then three bytes: one read into
            // predictor, the highest palette index, and a flag equal to 1 when index 0 is
            // transparent.
            short height = readShort(input);
            int predictor = input.read();
            int paletteSize = input.read();
            boolean transparent = false;
            //read in transparent
            int val = (input.read() & 0xff);
            // Any flag value other than 1 counts as opaque.
            if (val == 1)
                transparent = true;
            //number of colors
            paletteSize++;
            // One palette index per byte, row-major; the palette byte held the count minus one, so
            // after the increment 255 means 256 colors.
            byte[] pixels = new byte[width * height];

            //decode run-length encoded pixels
            int count = 0;
            // Run-length pairs are a count byte then an index byte. count carries over between
            // rows, so a run may wrap: pair (5, 2) on a 3-wide image fills row 0 and the first two
            // pixels of row 1 with index 2.
            int value = 0;
            int rowStart = 0;
            for (int y = 0; y < height; y++){
                rowStart = y * width;
                for (int x = 0; x < width; x++){
                    if (count <= 0){
                        count = input.read() & 0xff;
                        value = input.read() & 0xff;
                    }
                    //next pixel
                    count--;
                    pixels[x + rowStart] = (byte) value;
                }
            }
            //close read stream
            input.close();

            //open palette file
            InputStream p = getClass().getResourceAsStream("/c.vth");
            // Palette colors are converted exactly as in recolorSprite, including the transparent
            // entry 0.
            p.skip(paletteOffsets[j]);
            //read palette
            int[] pal = new int[paletteSize];
            for (i = 0; i < paletteSize; i++){
                short v = readShort(p);
                int cc = (0xff << 24) | ((v & 0x1f) << 19) | (((v >> 5) & 0x1f) << 11) | (((v >> 10) & 0x1f) << 3);
                if (i == 0 && transparent)
                    cc = cc & 0x00ffffff;
                pal[i] = cc;
            }
            p.close();

            //create the new sprite
            output = new PixelLayer(this, pixels, pal, width, height, transparent, paletteSize);
        }catch (Exception e){
        }
        //add to cache
        if (spriteCount < 256){
            // The result is cached even when decoding threw and output is null, so later calls for
            // the same key return null from the cache without retrying.
            spriteKeys[spriteCount] = key;
            spriteCache[spriteCount] = output;
            spriteCount++;
        }
        //return new sprite
        return output;
    }
    
    /**creates a blank image*/
    public Image createBlankImage(int width, int height, String fileName){
        // Returns a new mutable image of the given size, drawable through getGraphics; it is not
        // cached.
        return Image.createImage(width, height);
    }
    /**loads an image into memory*/
    public Image loadImage(String fileName){
        // As with loadSprite, the file name is also used as the palette name.
        return buildImage(fileName, fileName, 0, null);
    }
    /**creates a color swapped version of the image*/
    public Image loadImageVariant(String fileName, String palette){
        return buildImage(fileName, palette, 0, null);
    }
    
    /**
     * Rebuilds a PNG in memory from a data entry and a palette, then lets Image.createImage decode
     * it. With size 0 colors come from the named palette; the result is cached under
     * "file_palette" even when null. Each entry has a 10-byte header: 16-bit width and height, a
     * byte used as bit depth, color count minus one, a transparency flag, and the 24-bit length of
     * the stored pixel data that follows.
     */
    private Image buildImage(String fileName, String palette, int size, byte[] subRgb){
        //finds image in cache
        String key = fileName + "_" + palette;
        Image output = null;
        int i = 0;
        int j = 0;
        //find image
        for (i = 0; i < imageCount; i++)
            if (key.compareTo(imageKeys[i]) == 0)
                return imageCache[i];
        //find data
        i = 0;
        // An unknown file name returns null before the cache is touched.
        while (i < entryCount && fileName.compareTo(entryNames[i]) != 0)
            i++;
        if (i == entryCount)
            return null;
        //find palette
        if (size == 0){
            //find palette
            while (j < paletteCount && palette.compareTo(paletteNames[j]) != 0)
                j++;
            // An unknown palette name also returns null uncached.
            if (j == paletteCount)
                return null;
        }
        try{
            //read metadata
            InputStream input = getClass().getResourceAsStream("/d" + entryFiles[i] + ".vth");
            //skip to position in data file
            input.skip(entryOffsets[i]);
            //get metadata
            int width = readShort(input);
            // The header stream is closed after the metadata; the pixel data is read later through
            // a second stream.
            int height = readShort(input);
            int type = input.read();
            int colorGroups = input.read();
            int trans = input.read();
            int dataSize = read24(input);
            input.close();
            colorGroups++;

            //read colors
            byte[] rgbs = new byte[colorGroups * 3];
            if (size == 0){
                //open palette file
                InputStream p = getClass().getResourceAsStream("/c.vth");
                p.skip(paletteOffsets[j]);
                //read palette
                for (int k = 0; k < colorGroups * 3;){
                    // Palette entries become RGB triples in PLTE order, each 5-bit channel shifted
                    // up by 3, e.g. 0x7fff gives 248, 248, 248.
                    short v = readShort(p);
                    byte b = (byte) (((v >> 10) & 0x1f) << 3);
                    byte g = (byte) (((v >> 5) & 0x1f) << 3);
                    byte r = (byte) ((v & 0x1f) << 3);
                    rgbs[k++] = r;
                    rgbs[k++] = g;
                    rgbs[k++] = b;
                }
                p.close();
            }else{
                //read subpalette
                for (int k = 0; k < colorGroups * 3;){
                    //read rgb values
                    byte r = 0;
                    byte g = 0;
                    byte b = 0;
                    if (k < size){
                        int ind = k * 3;
                        r = subRgb[ind];
                        g = subRgb[ind + 1];
                        b = subRgb[ind + 2];
                    }
                    //add rgb values
                    rgbs[k++] = r;
                    rgbs[k++] = g;
                    rgbs[k++] = b;
                }
            }
            //construct image
            int length = 0;
            // Total PNG size: 8 signature + 25 IHDR chunk + 12 for PLTE length, type and checksum
            // + 8 for IDAT length and type + 12 IEND = 65, plus the palette and dataSize, which
            // already includes the IDAT checksum. E.g. 16 colors and 200 data bytes give 48 + 65 +
            // 200 = 313; a transparency chunk adds 13.
            int oidat = rgbs.length + 65 + dataSize;
            if (trans != 0)
                oidat += 13;
            //create read stream
            InputStream in = getClass().getResourceAsStream("/d" + entryFiles[i] + ".vth");
            // Skips the 10-byte entry header to reach the stored pixel data.
            in.skip(entryOffsets[i] + 10);
            //create byte array
            byte[] d = new byte[oidat];
            //write png signature
            d[length++] = (byte) 137;
            d[length++] = 80;
            d[length++] = 78;
            d[length++] = 71;
            d[length++] = 13;
            d[length++] = 10;
            d[length++] = 26;
            d[length++] = 10;
            //write IHDR header
            d[length++] = 0;
            d[length++] = 0;
            d[length++] = 0;
            d[length++] = 13;
            d[length++] = 73;
            d[length++] = 72;
            d[length++] = 68;
            d[length++] = 82;
            //write image metadata
            d[length++] = (byte) ((width >> 24) & 0xff);
            d[length++] = (byte) ((width >> 16) & 0xff);
            d[length++] = (byte) ((width >> 8) & 0xff);
            d[length++] = (byte) (width & 0xff);
            d[length++] = (byte) ((height >> 24) & 0xff);
            d[length++] = (byte) ((height >> 16) & 0xff);
            d[length++] = (byte) ((height >> 8) & 0xff);
            d[length++] = (byte) (height & 0xff);
            // The byte read as type fills the PNG bit-depth field, 3 selects indexed color, and
            // compression, filter and interlace are all 0.
            d[length++] = (byte) type;
            d[length++] = 3;
            d[length++] = 0;
            d[length++] = 0;
            d[length++] = 0;
            // Checksum starts at offset 12, just after the signature and length, and covers 4 type
            // bytes plus 13 data bytes, 17 in all.
            int crc = crc32(d, 12, 17);
            d[length++] = (byte) ((crc >> 24) & 0xff);
            d[length++] = (byte) ((crc >> 16) & 0xff);
            d[length++] = (byte) ((crc >> 8) & 0xff);
            d[length++] = (byte) (crc & 0xff);
            //write palette
            d[length++] = (byte) ((rgbs.length >> 24) & 0xff);
            d[length++] = (byte) ((rgbs.length >> 16) & 0xff);
            d[length++] = (byte) ((rgbs.length >> 8) & 0xff);
            d[length++] = (byte) (rgbs.length & 0xff);
            // start marks the PLTE type bytes so the checksum covers type and colors, rgbs.length
            // + 4 bytes.
            int start = length;
            d[length++] = 80;
            d[length++] = 76;
            d[length++] = 84;
            d[length++] = 69;
            for (int k = 0; k < colorGroups * 3; k++)
                d[length++] = rgbs[k];
            //compute checksum
            crc = crc32(d, start, rgbs.length + 4);
            d[length++] = (byte) ((crc >> 24) & 0xff);
            d[length++] = (byte) ((crc >> 16) & 0xff);
            d[length++] = (byte) ((crc >> 8) & 0xff);
            d[length++] = (byte) (crc & 0xff);
            //write transparency
            if (trans == 1){
                // These 13 fixed bytes are a complete chunk with a one-byte body and a precomputed
                // checksum, so crc32 is not called; only a flag of exactly 1 writes them.
                d[length++] = 0;
                d[length++] = 0;
                d[length++] = 0;
                d[length++] = 1;
                d[length++] = 116;
                d[length++] = 82;
                d[length++] = 78;
                d[length++] = 83;
                d[length++] = 0;
                d[length++] = 64;
                d[length++] = (byte) 230;
                d[length++] = (byte) 216;
                d[length++] = 102;
            }
            //write pixel data header (stored data ends with its 4 byte checksum)
            d[length++] = (byte) (((dataSize - 4) >> 24) & 0xff);
            // The chunk length excludes the stored 4-byte checksum, which is copied right after
            // the data and serves as this chunk's CRC.
            d[length++] = (byte) (((dataSize - 4) >> 16) & 0xff);
            d[length++] = (byte) (((dataSize - 4) >> 8) & 0xff);
            d[length++] = (byte) ((dataSize - 4) & 0xff);
            d[length++] = 73;
            d[length++] = 68;
            d[length++] = 65;
            d[length++] = 84;
            //write pixel data
            for (int k = 0; k < dataSize; k++)
                d[length++] = (byte) (in.read() & 0xff);
            //close input stream
            in.close();
            //write IEND chunk
            d[length++] = 0;
            // The stored bytes are copied verbatim, so the entry must already hold compressed PNG
            // image data; IEND follows with zero length and its fixed checksum.
            d[length++] = 0;
            d[length++] = 0;
            d[length++] = 0;
            d[length++] = 73;
            d[length++] = 69;
            d[length++] = 78;
            d[length++] = 68;
            d[length++] = (byte) 174;
            d[length++] = 66;
            d[length++] = 96;
            d[length++] = (byte) 130;
            //create the png
            output = Image.createImage(d, 0, length);
        }catch (Exception e){
        }
        //add to cache
        if (imageCount < 256){
            // Failed builds are cached as null as well, so the same key is not retried.
            imageKeys[imageCount] = key;
            imageCache[imageCount] = output;
            imageCount++;
        }
        //return new image
        return output;
    }

    /**called when the game starts*/
    public abstract void setup();
    /**called when the game is resumed*/
    public abstract void onResume();
    /**called when the game is paused*/
    public abstract void onHide();
    /**called every update frame*/
    public abstract void update();
    /**called every render frame*/
    public abstract void render(Graphics g);
    
    /**
     * keyHeld follows the last press or release of any key, so with repeat disallowed a new press
     * is ignored until some key is released.
     */
    public void keyPressed(int key){
        if (keyHeld && !keyRepeatAllowed)
            return;
        setKeyState(key, true);
    }
    public void keyReleased(int key){
        setKeyState(key, false);
    }
    
    /**
     * getGameAction may throw for codes with no mapping; ga then stays 0, which matches none of
     * the game actions. When a device maps a digit key to a game action, both the direction flag
     * and the digit flag change.
     */
    private void setKeyState(int key, boolean b){
        int ga = 0;
        try{
            ga = getGameAction(key);
        }catch (Exception e){
        }
        keyHeld = b;
        // The soft keys are matched on raw codes -6 and -7, not through getGameAction.
        if (key == -6)
            softLeftHeld = b;
        if (key == -7)
            softRightHeld = b;
        if (ga == Canvas.UP)
            upHeld = b;
        if (ga == Canvas.LEFT)
            leftHeld = b;
        if (ga == Canvas.DOWN)
            downHeld = b;
        if (ga == Canvas.RIGHT)
            rightHeld = b;
        if (ga == Canvas.FIRE)
            fireHeld = b;
        // Digit, star and hash keys are matched by character code, which MIDP uses as the key code
        // for those keys.
        if (key == '0')
            key0Held = b;
        if (key == '1')
            key1Held = b;
        if (key == '2')
            key2Held = b;
        if (key == '3')
            key3Held = b;
        if (key == '4')
            key4Held = b;
        if (key == '5')
            key5Held = b;
        if (key == '6')
            key6Held = b;
        if (key == '7')
            key7Held = b;
        if (key == '8')
            key8Held = b;
        if (key == '9')
            key9Held = b;
        if (key == '*')
            starHeld = b;
        if (key == '#')
            hashHeld = b;
    }
    
    /**stops the game*/
    public void stopGame(){
        // Stops audio, then clears thread so the run already queued executes once more but does
        // not requeue.
        if (sound != null)
            sound.stopAndDetach();
        if (playingEffect != null)
            playingEffect.stop();
        thread = null;
    }

    public void startLoop(){
        // midlet is set only by loadResources, so that must run first.
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        //start the game loop (it runs serially on the event thread while thread is set)
        thread = new Thread(this);
        // Queues the first run; each run queues the next while thread is non-null.
        display.callSerially(this);
    }

    /**
     * The platform calls this when the canvas is hidden; audio stops, and resumePending makes the
     * next paint restart music and call onResume. The sound effect is not restarted.
     */
    public void hideNotify(){
        onHide();
        if (sound != null)
            sound.stop();
        if (playingEffect != null)
            playingEffect.stop();
        resumePending = true;
    }

    /**update loop*/
    public void run(){
        //wait for fps
        long now = System.currentTimeMillis();
        // Frame pacing: with frameDelay 50 and 20 ms elapsed it sleeps 30, and with 48 elapsed the
        // 2 ms wait is raised to 5; a late frame does not sleep.
        long delay = now - lastTick;
        //check if it is time to update game
        if (delay < frameDelay){
            //wait to update
            delay = frameDelay - delay;
            if (delay < 5)
                delay = 5;
            try{
                Thread.sleep(delay);
            }catch (InterruptedException e){
            }
        }
        // Taken after sleeping, so the time spent in update and repaint counts toward the next
        // frame's budget.
        lastTick = System.currentTimeMillis();
        //update the game logic
        if (running && !resumePending)
            update();
        //repaint screen
        repaint();
        //restart loop
        if (thread != null)
            display.callSerially(this);
    }
    /**
     * Clips to the physical screen before render; resume handling runs after the first frame
     * painted once the canvas is shown again.
     */
    public void paint(Graphics g){
        //render new frame
        if (running){
            g.setClip(0, 0, width, height);
            render(g);
        }
        //finish
        if (resumePending){
            // Cleared before music restarts and onResume runs, so each hide leads to exactly one
            // resume.
            resumePending = false;
            if (sound != null)
                sound.play();
            onResume();
        }
    }

    public int getCellValue(int column, int scoreSlot){
        // Indexes the row-by-row score table; out-of-range arguments fail only through the array
        // bounds.
        return cellValues[scoreSlot * columns + column];
    }

    public String getCellLabel(int column, int scoreSlot){
        return cellLabels[scoreSlot * columns + column];
    }

    /**
     * Each slot's columns cells are kept in descending order, and a new score goes ahead of equal
     * ones: row 900, 500, 500, 100 with 500 returns 1 and drops 100. Returns -1 when every entry
     * is higher. Only memory changes; saveRecords persists it.
     */
    public int insertScore(int score, String initials, int scoreSlot){
        //determine position of score
        int pos = 0;
        scoreSlot *= columns;
        while (pos < columns && cellValues[scoreSlot + pos] > score)
            pos++;
        //score does not qualify
        if (pos == columns)
            return -1;
        //shift values
        for (int i = columns - 1; i > pos; i--){
            cellValues[scoreSlot + i] = cellValues[scoreSlot + i - 1];
            cellLabels[scoreSlot + i] = cellLabels[scoreSlot + i - 1];
        }
        //add new score/initials
        cellValues[scoreSlot + pos] = score;
        // Longer initials are cut to labelLength so they fit the record's fixed-width label field.
        if (initials.length() > labelLength)
            cellLabels[scoreSlot + pos] = initials.substring(0, labelLength);
        else
            cellLabels[scoreSlot + pos] = initials;
        return pos;
    }

    /**
     * Variables are plain int slots loaded from and saved to the record; index is checked only by
     * the array itself.
     */
    public int getValue(int index){
        return values[index];
    }

    public void setValue(int index, int value){
        values[index] = value;
    }

    /**
     * Writes cells and variables in the same layout loadResources reads and overwrites record 1,
     * which loadResources creates; any failure is swallowed. Each label character is stored as its
     * low byte, with zeros padding short labels.
     */
    public void saveRecords(){
        try{
            int index = 0;
            int size = columns * rows * (4 + labelLength) + valueCount * 4;
            byte[] data = new byte[size];
            //saves level stats
            for (int j = 0; j < columns * rows; j++){
                //value
                data[index++] = (byte) (cellValues[j] & 0xff);
                data[index++] = (byte) ((cellValues[j] >> 8) & 0xff);
                data[index++] = (byte) ((cellValues[j] >> 16) & 0xff);
                data[index++] = (byte) ((cellValues[j] >> 24) & 0xff);
                //label							
                for (int k = 0; k < labelLength; k++)
                    if (k < cellLabels[j].length())
                        data[index++] = (byte) cellLabels[j].charAt(k);
                    else
                        data[index++] = 0;
            }
            //saves variables
            for (int j = 0; j < valueCount; j++){
                data[index++] = (byte) (values[j] & 0xff);
                data[index++] = (byte) ((values[j] >> 8) & 0xff);
                data[index++] = (byte) ((values[j] >> 16) & 0xff);
                data[index++] = (byte) ((values[j] >> 24) & 0xff);
            }
            //saves the record store
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            rs.setRecord(1, data, 0, size);
            rs.closeRecordStore();
        }catch (Exception e){
        }
    }

    /**computes a crc value for a range of data*/
    private int crc32(byte[] data, int index, int length){
        // Starts from all ones, folds in each byte through the table and inverts the result; the &
        // 0xff removes the sign extension of negative bytes, so the table index stays in 0 to 255.
        int crc = 0xffffffff;
        for (int i = index; i < index + length; i++)
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        return ~crc;
    }
}
