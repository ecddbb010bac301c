/*
 * Writes small data files by hand before the tests, registers them in the game's entry, bundle and
 * animation tables, and checks each reader against the known contents. writeDataAndStart writes
 * t99, d99, e99 and a99 next to the test classes and launches one game shared by all tests. It
 * then appends the test names to the game's lookup arrays, so the image, sprite, map and animation
 * loaders find the new entries. It also reads the first four colours of the first palette from
 * c.vth, so the image tests can compare pixels with exact RGB. The other tests check text wrapping
 * and drawing against the game's own fonts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text wrapping and the data readers: DataFile, the PNG that buildImage builds, run-length sprites, TileMap. */
public class TextAndDataTest {
    /**
     * Static so that the one launched game and the palette read once serve every test in the
     * class.
     */
    private static Emu e;
    private static GameMenuCanvas game;
    private static int[] palette = new int[4];
    private static String paletteName;

    /** Little-endian bytes as the data files hold them. */
    private static final class Bytes extends ByteArrayOutputStream {
        Bytes b(int... v) {
            // write(int) keeps only the low 8 bits, so u16(-2) gives 0xfe, 0xff.
            for (int x : v) write(x);
            return this;
        }

        /**
         * Low byte first: u16(0x1234) writes 0x34 then 0x12.
         */
        Bytes u16(int v) { return b(v & 255, v >> 8 & 255); }

        Bytes u24(int v) { return b(v & 255, v >> 8 & 255, v >> 16 & 255); }

        Bytes add(byte[] a) {
            write(a, 0, a.length);
            return this;
        }
    }

    /** A PNG-path image entry: header, deflated scanlines of packed indices, the stored IDAT CRC (big-endian). */
    private static byte[] pngEntry(int[][] rows, int depth, int colours, int trans) {
        Bytes raw = new Bytes();
        for (int[] row : rows) {
            // Each scanline begins with filter byte 0 (no filter), as PNG scanlines require.
            raw.b(0);
            int acc = 0, bits = 0;
            for (int index : row) {
                // Indices pack into a byte from the high bits down. With 2-bit depth, row {0, 1,
                // 2, 3} packs to 0b00011011.
                acc = acc << depth | index;
                if ((bits += depth) == 8) { raw.b(acc); acc = bits = 0; }
            }
            // A part-filled last byte is padded on the right: 9 one-bit pixels leave 1 bit,
            // shifted left by 7.
            if (bits > 0) raw.b(acc << 8 - bits);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] z = new byte[1024];
        // deflate returns the number of bytes written, and copyOf trims the buffer to them.
        z = Arrays.copyOf(z, deflater.deflate(z));
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and its data, as PNG chunks define it.
        crc.update("IDAT".getBytes());
        crc.update(z);
        long c = crc.getValue();
        // The header holds width and height as 16-bit values, then depth, colours - 1 and a
        // transparency flag. A 24-bit length follows that counts the compressed data plus the 4
        // CRC bytes.
        return new Bytes().u16(rows[0].length).u16(rows.length).b(depth, colours - 1, trans).u24(z.length + 4).add(z)
                .b((int) (c >> 24), (int) (c >> 16) & 255, (int) (c >> 8) & 255, (int) c & 255).toByteArray();
    }

    /**
     * Grows the three parallel arrays named by names, offsets and files by one, and sets the count
     * field to the new length. Fields are reached through Emu.get and Emu.set by name. The new
     * entry points at file 99 and the given offset, so it reads from the files written below.
     */
    private static void append(String names, String offsets, String files, String count, String name, int offset) {
        String[] n = (String[]) Emu.get(game, names);
        int[] o = (int[]) Emu.get(game, offsets);
        byte[] f = (byte[]) Emu.get(game, files);
        n = Arrays.copyOf(n, n.length + 1);
        o = Arrays.copyOf(o, o.length + 1);
        f = Arrays.copyOf(f, f.length + 1);
        n[n.length - 1] = name;
        o[o.length - 1] = offset;
        f[f.length - 1] = 99;
        Emu.set(game, names, n);
        Emu.set(game, offsets, o);
        Emu.set(game, files, f);
        Emu.set(game, count, n.length);
    }

    @BeforeClass
    public static void writeDataAndStart() throws Exception {
        Path root = Paths.get(TextAndDataTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The reader starts past the five leading bytes, at a 24-bit size of 12. The string bytes
        // are stored as 255 minus each character and end with 0, so readString should give back
        // "HI".
        Files.write(root.resolve("t99.vth"), new Bytes().b(9, 9, 9, 9, 9).u24(12).u16(-2).u16(0x5678).u16(0x1234)
                .b(200, 255 - 'H', 255 - 'I', 0).u16(0x7fff).toByteArray());
        // png2 is 5×3 at 2 bits with index 0 transparent; png1 is 9×2 at 1 bit and opaque.
        byte[] png2 = pngEntry(new int[][] {{0, 1, 2, 3, 0}, {3, 3, 3, 3, 3}, {1, 0, 1, 0, 1}}, 2, 4, 1);
        byte[] png1 = pngEntry(new int[][] {{1, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 1, 1, 1, 1, 1, 1, 1, 0}}, 1, 2, 0);
        // The sprite entry's pixel bytes are checked in decoded form by the run-length test.
        byte[] rle = new Bytes().u16(3).u16(3).b(0, 2, 1).b(4, 1, 0, 2, 4, 0).toByteArray();
        Files.write(root.resolve("d99.vth"), new Bytes().add(png2).add(png1).add(rle).toByteArray());
        // Each cell is a 16-bit tile followed by one attribute byte. The plain map below writes 0
        // where this one writes 1, and it has no attribute bytes.
        Bytes map = new Bytes().u16(40).u16(40).u16(2).u16(2).b(1);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++) {
                // This one cell has the top bit of its tile word set and carries three extra
                // bytes. Every later attribute reads back correctly only if the reader skips them.
                if (x == 1 && y == 0) map.u16(tile(x, y) | 0x8000).b(0x7f).u16(0x1234);
                else map.u16(tile(x, y));
                map.b(attribute(x, y));
            }
        Bytes plain = new Bytes().u16(4).u16(4).u16(2).u16(2).b(0); // no attribute layer
        for (int i = 0; i < 16; i++) plain.u16(i % 4);
        // e99 holds one leading byte, then each map with a 24-bit length before it. The bundle
        // offsets 1 and 4 + map.size() point at those two lengths.
        Files.write(root.resolve("e99.vth"), new Bytes().b(7).u24(map.size()).add(map.toByteArray())
                .u24(plain.size()).add(plain.toByteArray()).toByteArray());
        Files.write(root.resolve("a99.vth"), ZERO_TICKS);

        e = Emu.launch(true);
        e.toMenu(false);
        game = e.game;
        append("entryNames", "entryOffsets", "entryFiles", "entryCount", "T2BIT", 0);
        append("entryNames", "entryOffsets", "entryFiles", "entryCount", "T1BIT", png2.length);
        append("entryNames", "entryOffsets", "entryFiles", "entryCount", "TRLE", png2.length + png1.length);
        append("bundleNames", "bundleOffsets", "bundleFiles", "bundleCount", "TMAP", 1);
        append("bundleNames", "bundleOffsets", "bundleFiles", "bundleCount", "TMAP0", 4 + map.size());
        game.animationNames = Arrays.copyOf(game.animationNames, game.animationCount + 1);
        game.animationNames[game.animationCount] = "TZERO";
        // copyOf fills the new offset with 0, so TZERO starts at the start of a99.
        game.animationOffsets = Arrays.copyOf(game.animationOffsets, ++game.animationCount); // at 0 in a99
        paletteName = ((String[]) Emu.get(game, "paletteNames"))[0];
        // The first palette's offset into c.vth.
        int offset = ((short[]) Emu.get(game, "paletteOffsets"))[0];
        try (InputStream in = TextAndDataTest.class.getResourceAsStream("/c.vth")) {
            in.skip(offset);
            for (int i = 0; i < 4; i++) {
                int v = in.read() | in.read() << 8;
                // Each colour is 15 bits, little-endian, with red in the low five bits. Each 5-bit
                // field is moved to the top of its 8-bit channel and alpha is set to full.
                palette[i] = 0xff000000 | (v & 31) << 19 | (v >> 5 & 31) << 11 | (v >> 10 & 31) << 3;
            }
        }
    }

    /** An animation of two empty frames, 3 and 5 wide, that both last no ticks. */
    private static final byte[] ZERO_TICKS = new Bytes().u16(5).u16(4).b(2)
            .b(0).u16(0).u16(0).u16(3).u16(4).b(0)
            .b(0).u16(0).u16(0).u16(5).u16(4).b(0).toByteArray();

    @AfterClass
    public static void stop() {
        e.close();
    }

    private static int tile(int x, int y) { return (x + y) % 4; }

    /**
     * (x * 3 + y) % 46 gives values 0 to 45 across the grid, so every attribute value is read back
     * somewhere.
     */
    private static int attribute(int x, int y) { return (x * 3 + y) % 46; }

    private static int[] pixels(Image image, int x, int y, int w) {
        int[] rgb = new int[w];
        // Reads one row of w pixels, starting at x, y.
        image.getRGB(rgb, 0, w, x, y, w, 1);
        return rgb;
    }

    @Test
    public void wrappingBreaksAtSpacesAndLineMarksAndFillsInTheVersion() {
        // w is the exact width of "AB CD" in the small font (false here, 16 in wrapText). One
        // pixel less forces a break at the space.
        int w = game.measureText("AB CD", 0, false);
        assertArrayEquals(new String[] {"AB CD"}, game.wrapText("AB CD", w, 16, 0, 0));
        assertArrayEquals(new String[] {"AB", "CD"}, game.wrapText("AB CD", w - 1, 16, 0, 0));
        assertArrayEquals(new String[] {"AB CD"}, game.wrapText("AB CD", game.measureText("AB CD", 0, true), 0, 0, 0));
        assertArrayEquals("the large font is wider", new String[] {"AB", "CD"}, game.wrapText("AB CD", w, 0, 0, 0));
        // The two characters backslash and N mark a line break; two marks in a row give an empty
        // line.
        assertArrayEquals(new String[] {"ONE", "", "TWO"}, game.wrapText("ONE\\N\\NTWO", 500, 16, 0, 0));
        assertArrayEquals("a long word stays whole", new String[] {"A", "SUPERCALIFRAGILISTIC", "B"},
                game.wrapText("A SUPERCALIFRAGILISTIC B", 30, 16, 0, 0));
        // <VER> is replaced with the MIDlet-Version from the JAD.
        assertArrayEquals(new String[] {"V " + Emu.JAD.get("MIDlet-Version") + " OK"},
                game.wrapText("V <VER> OK", 500, 16, 0, 0));
        String text = "RIDE OVER THE BONUS ICONS. WALLS MAKE YOU CRASH, GRASS SLOWS YOU DOWN. BRAKE BEFORE THE CORNERS.";
        // Widths 40 to 170 go in steps of 13. A line may be wider than the width only if it is a
        // single word. Joining the lines with spaces must give back the whole text, so no word is
        // lost or split.
        for (int width = 40; width <= 170; width += 13) {
            String[] lines = game.wrapText(text, width, 16, 0, 0);
            for (String line : lines)
                assertTrue(width + ": " + line, game.measureText(line, 0, false) <= width || !line.contains(" "));
            assertEquals(width + " keeps every word", text, String.join(" ", lines));
        }
    }

    /** The track screen draws its laps and opponents rows from height - 40, a large line + 4 apart (issue 7). */
    @Test
    public void theTrackScreensSetUpRowsEndAboveTheSoftKeyBar() {
        // secondRow is the y of the second row; barLine is one pixel above the bottom bar.
        int secondRow = game.height - 40 + (Byte) Emu.get(game, "largeLineHeight") + 4;
        int barLine = game.height - (Integer) Emu.get(game, "bottomBarHeight") - 1;
        Image image = Image.createImage(game.width, game.height);
        Graphics g = image.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, game.width, game.height);
        game.drawText(g, "3 " + game.getText(103), 30, secondRow, 0, 4, 0, 0);
        game.drawText(g, "[  ]", 0, secondRow, 1, 0, 0, 0);
        // Any pixel that is not the blue fill is ink; lowest ends as the last row with ink at or
        // below secondRow.
        int lowest = 0;
        for (int y = secondRow; y < game.height; y++)
            for (int rgb : pixels(image, 0, y, game.width))
                if ((rgb & 0xffffff) != 0x0000ff) lowest = y;
        assertTrue("ink down to " + lowest + ", the bar's line at " + barLine, lowest > secondRow && lowest < barLine);
    }

    @Test
    public void dataFileReadsLittleEndianValuesAndStrings() {
        // Offset 5 skips the five leading bytes. A size of 0 makes the reader take its size from
        // the 24-bit header.
        DataFile d = new DataFile("t99", 5, 0);
        assertEquals("the size from its 24-bit header", 12, d.getSize());
        assertEquals(-2, d.readShort());
        // Two 16-bit halves, low first: 0x5678 then 0x1234 make 0x12345678.
        assertEquals(0x12345678, d.readInt());
        assertEquals(200, d.readUnsignedByte());
        assertEquals("HI", d.readString());
        assertEquals(32767, d.readShort());
        assertEquals(12, d.getPosition());
        // With the size given, offset 8 (5 + 3 header bytes) lands on the low byte of -2, which
        // reads as 0xfe. Skipping 5 more bytes lands on the 200.
        DataFile sized = new DataFile("t99", 8, 12);
        assertEquals((byte) 0xfe, sized.readByte());
        sized.skip(5);
        assertEquals((byte) 200, sized.readByte());
    }

    @Test
    public void buildImageMakesAPngFromTheEntryAndItsPalette() {
        Image two = game.loadImageVariant("T2BIT", paletteName);
        assertEquals(5, two.getWidth());
        assertEquals(3, two.getHeight());
        int[] p = palette;
        int[][] want = {{0, p[1], p[2], p[3], 0}, {p[3], p[3], p[3], p[3], p[3]}, {p[1], 0, p[1], 0, p[1]}};
        for (int y = 0; y < 3; y++) {
            int[] got = pixels(two, 0, y, 5);
            for (int x = 0; x < 5; x++) {
                // Only the alpha is checked where the index is 0, since that index is transparent
                // here; in T1BIT index 0 is opaque p[0].
                if (want[y][x] == 0) assertEquals("index 0 is transparent", 0, got[x] >>> 24);
                else assertEquals("pixel " + x + "," + y, want[y][x], got[x]);
            }
        }
        Image one = game.loadImageVariant("T1BIT", paletteName);
        assertArrayEquals("1 bit, 9 wide, opaque", new int[] {p[1], p[0], p[0], p[0], p[0], p[0], p[0], p[0], p[1]},
                pixels(one, 0, 0, 9));
        assertEquals(p[0], pixels(one, 8, 1, 1)[0]);
        // A second request returns the same Image object.
        assertSame("cached", two, game.loadImageVariant("T2BIT", paletteName));
        assertNull(game.loadImage("NO_SUCH_IMAGE"));
        assertNull("no palette of that name", game.loadImage("T2BIT"));
    }

    @Test
    public void runLengthSpritesDecodeAcrossRowsAndBlitWithoutIndexZero() {
        PixelLayer sprite = game.loadIndexedSprite("TRLE", paletteName);
        assertEquals(3, sprite.width);
        assertEquals(3, sprite.height);
        assertArrayEquals("runs go on over row ends, a run of 0 is one pixel", new byte[] {1, 1, 1, 1, 2, 0, 0, 0, 0},
                sprite.pixels);
        assertEquals("index 0 transparent", palette[0] & 0xffffff, sprite.palette[0]);
        assertEquals(palette[2], sprite.palette[2]);
        assertSame(sprite, game.loadIndexedSprite("TRLE", paletteName));

        // The new layer starts at 0, and index-0 sprite pixels leave it untouched.
        PixelLayer canvas = new PixelLayer(game, 4, 4, true);
        canvas.blit(sprite, 1, 1, 3, 3, 0, 0, 0);
        int p1 = palette[1], p2 = palette[2];
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, p1, p1, p1, 0, p1, p2, 0, 0, 0, 0, 0}, canvas.pixelBuffer);
        canvas.clear();
        // The last argument 2 mirrors each row: sprite row {1, 2, 0} becomes {0, 2, 1}.
        canvas.blit(sprite, 0, 0, 3, 3, 0, 0, 2);
        assertArrayEquals("mirrored", new int[] {p1, p1, p1, 0, 0, p2, p1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                canvas.pixelBuffer);
    }

    @Test
    public void tileMapReadsCellsAndDrawsTilesFromASheetCountedFromTheBottom() {
        int[] colour = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        int[] sheet = new int[16 * 16];
        for (int i = 0; i < 256; i++) {
            // The 16×16 sheet holds four 8 px tiles. Tile t sits in column t % 2, so tile 0 is
            // bottom-left and coloured red.
            int sheetRow = i / 16 / 8, column = i % 16 / 8; // tile t sits in sheet row 1 - t / 2
            sheet[i] = 0xff000000 | colour[(1 - sheetRow) * 2 + column];
        }
        TileMap map = new TileMap(game, "TMAP", game.width, game.height, Image.createRGBImage(sheet, 16, 16, false));
        assertEquals(40, map.columns);
        // pixelHeight is rows times 8 px.
        assertEquals(40 * 8, map.pixelHeight);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                assertEquals("attribute " + x + "," + y, attribute(x, y), map.getCellAttribute(x, y));
        // Cells outside the map, on either side, read as -1.
        assertEquals(-1, map.getCellAttribute(40, 0));
        assertEquals(-1, map.getCellAttribute(0, -1));
        TileMap plain = new TileMap(game, "TMAP0", 8, 8, Image.createRGBImage(sheet, 16, 16, false));
        // Without an attribute layer, every in-range cell reads 0.
        assertEquals("a map without attributes", 0, plain.getCellAttribute(3, 3));
        assertEquals(-1, plain.getCellAttribute(4, 0));

        Image screen = Image.createImage(176, 220);
        Graphics g = screen.getGraphics();
        map.paint(g, 0, 0);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                assertEquals("tile " + x + "," + y, colour[tile(x, y)], pixels(screen, x * 8 + 3, y * 8 + 3, 1)[0] & 0xffffff);
        // setPosition(16, 8) puts map cell (2, 1) at the screen's top-left.
        map.setPosition(16, 8);
        map.paint(g, 0, 0);
        assertEquals(colour[tile(2, 1)], pixels(screen, 3, 3, 1)[0] & 0xffffff);
        // Moving +8 across and -8 down shifts the view to 24,0, showing cell (3, 0) at the
        // top-left.
        map.scrollHorizontal(8);
        map.scrollVertical(-8);
        map.paint(g, 0, 0);
        assertEquals("scrolled to 24,0", colour[tile(3, 0)], pixels(screen, 3, 3, 1)[0] & 0xffffff);
        // Screen cell (20, 25) shows map cell (23, 25), three cells over and the same row down.
        assertEquals(colour[tile(23, 25)], pixels(screen, 20 * 8 + 3, 25 * 8 + 3, 1)[0] & 0xffffff);
    }

    @Test
    public void anAnimationWhoseFramesAllLastNoTicksStopsOnItsLastFrameEitherWay() {
        // setDirection(true) jumps to the last frame, 5 wide, and advance returns false because no
        // frame follows. After setDirection(false), the same happens at the first frame, which is
        // 3 wide.
        Sprite sprite = new Sprite(game, new DataFile("a99", 0, ZERO_TICKS.length), "TZERO", 0, 0, 0, 0, 0);
        sprite.setDirection(true);
        assertEquals(1, sprite.frameIndex);
        assertEquals(5, sprite.frameWidth);
        assertFalse("at the end", sprite.advance());
        sprite.setDirection(false);
        assertEquals(0, sprite.frameIndex);
        assertEquals(3, sprite.frameWidth);
        assertFalse("at the start", sprite.advance());
    }
}
