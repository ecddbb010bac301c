// MakeData: build tool that writes the game's data files b.vth (index and settings), c.vth (palettes),
// d0.vth (images), a.vth (animations) and e0.vth (bundles) into the output directory.
// Usage: java src/data/MakeData.java <input dir> <output dir>. The texts come from <input dir>/texts.txt;
// the plain flat-colour art, the fonts (drawn from the JDK's SansSerif), the tracks and the sounds are
// computed here. The binary layouts are the ones read by GameCanvas, DataFile, Sprite and TileMap.
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData {
    static final int W = 176, H = 220;
    static final Map<String, int[]> pals = new LinkedHashMap<>();
    static final Map<String, byte[]> images = new LinkedHashMap<>(), anims = new LinkedHashMap<>(),
            bundles = new LinkedHashMap<>();
    static final Font SANS = new Font("SansSerif", Font.PLAIN, 1);
    /** Rider colours (main, dark) of the four bikes: MOTOR1..4 and BIKE1..4. */
    static final int[][] TEAMS = {{0xD82020, 0x801010}, {0x2060F0, 0x103080}, {0x20B030, 0x106018}, {0xF0A000, 0x805000}};

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        fonts();
        screens();
        race();
        bikes();
        tracks();
        texts(Files.readAllLines(in.resolve("texts.txt"), StandardCharsets.ISO_8859_1));
        colours();
        sounds();
        write(out);
    }

    /** Little-endian byte writer (be() for the big-endian MIDI and CRC fields). */
    static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        Bytes u16(int v) { return u8(v).u8(v >> 8); }
        Bytes u24(int v) { return u16(v).u8(v >> 16); }
        Bytes u32(int v) { return u16(v).u16(v >> 16); }
        Bytes be(int v, int n) { for (int i = n - 1; i >= 0; i--) write(v >> 8 * i); return this; }
        Bytes add(byte[] b) { write(b, 0, b.length); return this; }
        Bytes ascii(String s) { return add(s.getBytes(StandardCharsets.ISO_8859_1)); }
        /** Game string: each char c as 255-c, then 0. */
        Bytes str(String s) { for (char c : s.toCharArray()) write(255 - c); return u8(0); }
    }

    /** An image whose pixels are palette indices, drawn with java.awt (index k = colour 0x00000k), no anti-aliasing. */
    static final class Pic {
        final int w, h;
        final BufferedImage img;
        final Graphics2D g;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        }

        Graphics2D c(int k) { g.setColor(new Color(k)); return g; }
        Pic fill(int k, int x, int y, int w, int h) { c(k).fillRect(x, y, w, h); return this; }
        int at(int x, int y) { return img.getRGB(x, y) & 0xFF; }

        Pic checker(int x, int y, int w, int h, int s, int k1, int k2) {
            for (int j = 0; j < h; j += s)
                for (int i = 0; i < w; i += s) fill((i / s + j / s) % 2 == 0 ? k1 : k2, x + i, y + j, Math.min(s, w - i), Math.min(s, h - j));
            return this;
        }

        /** Draws s in colour k over a shadow in colour sh one pixel down and right, its ink starting at column x, baseline y. */
        void text(int k, int sh, Font f, String s, int x, int y) {
            int dx = x - ink(f, s)[0];
            g.setFont(f);
            c(sh).drawString(s, dx + 1, y + 1);
            c(k).drawString(s, dx, y);
        }
    }

    /** {first ink column, ink width} of s drawn at x = 0. */
    static int[] ink(Font f, String s) {
        Pic p = new Pic(200, 100);
        p.g.setFont(f);
        p.c(1).drawString(s, 50, 60);
        int lo = 200, hi = -1;
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 200; x++)
                if (p.at(x, y) != 0) { lo = Math.min(lo, x); hi = Math.max(hi, x); }
        return hi < 0 ? new int[] {0, 0} : new int[] {lo - 50, hi - lo + 1};
    }

    /** n colours evenly interpolated through the given RGB stops. */
    static int[] gradient(int n, int... stops) {
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i * (stops.length - 1) / (n - 1);
            int a = Math.min((int) t, stops.length - 2);
            double f = t - a;
            for (int s = 0; s < 24; s += 8)
                c[i] |= (int) Math.round((stops[a] >> s & 255) * (1 - f) + (stops[a + 1] >> s & 255) * f) << s;
        }
        return c;
    }

    /** PNG-path image entry: 7-byte header, 24-bit size, zlib stream of the indexed scanlines, big-endian IDAT CRC. */
    static void png(String name, Pic p, boolean trans, int... rgb) {
        pals.put(name, rgb);
        int n = rgb.length, depth = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < p.h; y++) {
            raw.write(0);
            int acc = 0, bits = 0;
            for (int x = 0; x < p.w; x++) {
                acc = acc << depth | p.at(x, y);
                if ((bits += depth) == 8) { raw.write(acc); acc = bits = 0; }
            }
            if (bits > 0) raw.write(acc << 8 - bits);
        }
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        Bytes z = new Bytes();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        CRC32 crc = new CRC32();
        crc.update("IDAT".getBytes(StandardCharsets.ISO_8859_1));
        crc.update(z.toByteArray());
        images.put(name, new Bytes().u16(p.w).u16(p.h).u8(depth).u8(n - 1).u8(trans ? 1 : 0)
                .u24(z.size() + 4).add(z.toByteArray()).be((int) crc.getValue(), 4).toByteArray());
    }

    /** Run-length image entry (index 0 transparent): 7-byte header, then (count, value) pairs. */
    static void rle(String name, Pic p, int... rgb) {
        pals.put(name, rgb);
        Bytes b = new Bytes().u16(p.w).u16(p.h).u8(0).u8(rgb.length - 1).u8(1);
        for (int i = 0, n; i < p.w * p.h; i += n) {
            int v = p.at(i % p.w, i / p.w);
            for (n = 1; n < 255 && i + n < p.w * p.h && p.at((i + n) % p.w, (i + n) / p.w) == v; n++) ;
            b.u8(n).u8(v);
        }
        images.put(name, b.toByteArray());
    }

    // ---------------------------------------------------------------- fonts

    static void fonts() {
        // FB's line and baseline keep the track screen's second set-up row (height - 40 + line + 4) above the soft keys
        font("FS", SANS.deriveFont(Font.BOLD, 9f), 10, 8, 3, 0xF8E000);
        font("FB", SANS.deriveFont(Font.BOLD, 11f), 11, 8, 4, 0xF8A000);
    }

    /**
     * Font strip <id>1 (one glyph per row of lineH px, left-aligned, colour 1 with shadow 2), highlight palette <id>2 and
     * metrics bundle <id>: space width, line height, (code, advance) per row, 0xFF. Row 0 is an empty glyph for code 1;
     * rows 1.. are ASCII 33-126, where { } [ ] are drawn as up, down, left and right arrows for the menus.
     */
    static void font(String id, Font f, int lineH, int base, int space, int highlight) {
        int[] widths = new int[95];
        int wMax = 0;
        for (int c = 33; c < 127; c++) wMax = Math.max(wMax, widths[c - 32] = arrow(c) ? base - 1 : ink(f, "" + (char) c)[1]);
        Pic p = new Pic(wMax + 1, lineH * 95);
        Bytes m = new Bytes().u8(space).u8(lineH).u8(1).u8(0);
        for (int c = 33; c < 127; c++) {
            int r = c - 32, y = r * lineH, a = widths[r];
            p.g.setClip(0, y, p.w, lineH);
            if (arrow(c)) {
                int h = a / 2, t = y + base - a + 1;
                int[][] tri = c == '{' ? new int[][] {{0, a, h}, {t + a - 2, t + a - 2, t + 1}}
                        : c == '}' ? new int[][] {{0, a, h}, {t + 1, t + 1, t + a - 2}}
                        : c == '[' ? new int[][] {{a - 2, a - 2, 0}, {t, t + a - 1, t + h}}
                        : new int[][] {{0, 0, a - 2}, {t, t + a - 1, t + h}};
                for (int k = 2; k > 0; k--) {
                    p.g.translate(k - 1, k - 1);
                    p.c(k).fillPolygon(tri[0], tri[1], 3);
                    p.g.translate(1 - k, 1 - k);
                }
            } else p.text(1, 2, f, "" + (char) c, 0, y + base);
            m.u8(c).u8(a + 2);
        }
        png(id + "1", p, true, 0, 0xF8F8F8, 0x181818);
        pals.put(id + "2", new int[] {0, highlight, 0x181818});
        bundles.put(id, m.u8(0xFF).toByteArray());
    }

    static boolean arrow(int c) { return c == '{' || c == '}' || c == '[' || c == ']'; }

    // ---------------------------------------------------------------- menu screens

    static void screens() {
        Font logo = SANS.deriveFont(Font.BOLD, 20f);
        Pic p = new Pic(112, 40);
        p.text(2, 3, logo, "MOTO", (112 - ink(logo, "MOTO")[1]) / 2, 18);
        p.text(1, 3, logo, "RACER", (112 - ink(logo, "RACER")[1]) / 2, 37);
        png("L1", p, false, 0, 0xF8F8F8, 0xF89000, 0xA02000);

        p = new Pic(144, 64).checker(0, 2, 144, 8, 4, 1, 0).checker(0, 54, 144, 8, 4, 0, 1);
        Font big = SANS.deriveFont(Font.BOLD, 18f);
        p.text(2, 3, big, "MOTORACER", (143 - ink(big, "MOTORACER")[1]) / 2, 38);
        png("LG", p, false, 0, 0xF8F8F8, 0xF89000, 0xA02000);

        // menu background: blue gradient, rules around the title (drawn at y = 14)
        int[] back = gradient(16, 0x0A1838, 0x2050A0);
        back[15] = 0x80B0F0;
        p = new Pic(W, H);
        for (int y = 0; y < H; y++) p.fill(Math.min(14, y * 15 / H), 0, y, W, 1);
        p.fill(15, 0, 9, W, 1).fill(15, 0, 32, W, 1);
        png("BACK1", p, false, back);

        p = new Pic(8, 8);
        p.c(2).fillPolygon(new int[] {4, 5, 8, 5, 4, 3, 0, 3}, new int[] {0, 3, 4, 5, 8, 5, 4, 3}, 8);
        p.fill(1, 3, 3, 2, 2);
        png("B_STAR", p, true, 0, 0xF8F080, 0xF8C000);

        p = new Pic(32, 24).fill(3, 1, 0, 2, 24).checker(3, 1, 28, 16, 4, 1, 2);
        png("B_FLAG", p, true, 0, 0x101010, 0xF8F8F8, 0xA0A0A0);

        // cup: bowl, handles, stem and a dark plinth (the rank text is drawn over its bottom)
        p = new Pic(48, 80);
        p.c(1).setStroke(new BasicStroke(3));
        p.g.drawOval(2, 8, 12, 18);
        p.g.drawOval(34, 8, 12, 18);
        p.c(1).fillArc(8, -14, 32, 56, 180, 180);
        p.fill(1, 8, 4, 32, 10).fill(3, 13, 6, 3, 24).fill(1, 21, 38, 6, 14);
        p.c(2).fillPolygon(new int[] {14, 34, 38, 10}, new int[] {52, 52, 60, 60}, 4);
        p.fill(2, 6, 60, 36, 20).fill(3, 6, 62, 36, 1);
        png("CUP0", p, true, 0, 0x90E0F8, 0x205878, 0xE8F8F8);
        pals.put("CUP1", new int[] {0, 0xF8C820, 0x805010, 0xF8F0A0});
        pals.put("CUP2", new int[] {0, 0xC8C8D0, 0x585868, 0xF8F8F8});
        pals.put("CUP3", new int[] {0, 0xC87830, 0x603010, 0xE8B888});

        p = new Pic(56, 16);
        p.c(2).fillRoundRect(0, 0, 56, 16, 6, 6);
        p.c(1).fillRoundRect(1, 1, 54, 14, 6, 6);
        png("LOCK", p, true, 0, 0x801818, 0xF8D040);

        // bike screen: engine and suspension boxes, stat bar
        p = new Pic(40, 30).fill(2, 8, 8, 20, 16).fill(1, 28, 12, 6, 8).fill(3, 2, 18, 8, 3);
        for (int y = 9; y < 24; y += 3) p.fill(3, 8, y, 20, 1);
        png("B_ENGINE", p, false, 0x101828, 0x606870, 0xB0B8C0, 0x303840);
        p = new Pic(40, 30).fill(2, 17, 2, 6, 26).fill(3, 12, 2, 16, 3).fill(3, 12, 25, 16, 3);
        p.c(1).setStroke(new BasicStroke(2));
        for (int y = 6; y < 24; y += 4) p.g.drawLine(12, y, 27, y + 2);
        png("B_SUSPENSION", p, false, 0x101828, 0xE0E020, 0x707880, 0x303840);
        p = new Pic(64, 10);
        for (int x = 0; x < 64; x++) p.fill(x / 4, x, 0, 1, 10);
        png("B_BAR", p, false, gradient(16, 0x20C020, 0xF0E020, 0xE02010));
    }

    // ---------------------------------------------------------------- race screen

    static void race() {
        Pic p = new Pic(16, 16);
        p.c(2).fillOval(0, 0, 16, 16);
        p.c(1).fillOval(1, 1, 13, 13);
        p.text(3, 2, SANS.deriveFont(Font.BOLD, 11f), "P", 5, 12);
        png("B_POINTS", p, true, 0, 0xF8C820, 0x805010, 0xF8F8F8);
        p = new Pic(16, 16);
        p.c(2).fillOval(0, 0, 16, 16);
        p.c(1).fillOval(1, 1, 13, 13);
        p.c(3).fillPolygon(new int[] {4, 8, 4}, new int[] {4, 8, 12}, 3);
        p.c(3).fillPolygon(new int[] {8, 12, 8}, new int[] {4, 8, 12}, 3);
        png("B_SPEED", p, true, 0, 0x2080F8, 0x103070, 0xF8F8F8);

        // position icon (podium) above the lap icon (chequered flag)
        p = new Pic(12, 24).fill(2, 0, 5, 12, 7).fill(3, 4, 2, 4, 9).fill(3, 1, 7, 2, 4).fill(3, 9, 8, 2, 3);
        p.fill(1, 1, 13, 1, 11).checker(2, 13, 9, 6, 3, 2, 1);
        png("I_ICONS", p, true, 0, 0xF8F8F8, 0x101010, 0xF8D020);

        // speed bar: grows leftwards, so the right end is the slow (green) colour
        p = new Pic(64, 10);
        for (int x = 0; x < 64; x++) p.fill(x / 4, x, 0, 1, 10);
        png("I_PANEL", p, false, gradient(16, 0xE02010, 0xF0E020, 0x20C020));
        p = new Pic(64, 10);
        p.c(1).drawRect(0, 0, 63, 9);
        for (int x = 8; x < 64; x += 8) p.fill(1, x, 1, 1, 2);
        png("I_PANEL2", p, true, 0, 0x101010);

        // HUD digits from the 5x7 bitmaps below: FIS rows 0-9 : / - + (6x8 cells), FIB rows 0-5 doubled (12x16 cells)
        p = new Pic(6, 8 * 14);
        for (int i = 0; i < 14; i++) digit(p, i, i * 8, 1);
        png("FIS", p, true, 0, 0xF8F8F8, 0x181818);
        p = new Pic(12, 16 * 6);
        for (int i = 0; i < 6; i++) digit(p, i, i * 16, 2);
        png("FIB", p, true, 0, 0xF8E000, 0x181818);

        p = new Pic(48, 24);
        Font go = SANS.deriveFont(Font.BOLD, 22f);
        p.text(1, 2, go, "GO!", (47 - ink(go, "GO!")[1]) / 2, 21);
        png("GO", p, true, 0, 0x30E030, 0x104010);
        p = new Pic(64, 40).fill(3, 0, 0, 64, 40).checker(2, 2, 60, 36, 6, 1, 2);
        png("I_FLAG", p, true, 0, 0x101010, 0xF8F8F8, 0x606060);
    }

    /** 5x7 glyphs 0-9 : / - + (the colon in the left columns: the clock advances only 4 px after it). */
    static final String[] DIGITS = {
            ".###. ..#.. .###. ##### ...#. ##### ..##. ##### .###. .###. ..... ....# ..... .....",
            "#...# .##.. #...# ...#. ..##. #.... .#... ....# #...# #...# ..... ....# ..... ..#..",
            "#...# ..#.. ....# ..#.. .#.#. ####. #.... ...#. #...# #...# .#... ...#. ..... ..#..",
            "#...# ..#.. ...#. ...#. #..#. ....# ####. ..#.. .###. .#### ..... ..#.. ####. #####",
            "#...# ..#.. ..#.. ....# ##### ....# #...# .#... #...# ....# ..... .#... ..... ..#..",
            "#...# ..#.. .#... #...# ...#. #...# #...# .#... #...# ...#. .#... #.... ..... ..#..",
            ".###. .###. ##### .###. ...#. .###. .###. .#... .###. .##.. ..... #.... ..... ....."};

    /** Draws glyph i of DIGITS at (0, y), each pixel s x s, over a shadow one pixel down and right. */
    static void digit(Pic p, int i, int y, int s) {
        for (int k = 2; k > 0; k--)
            for (int r = 0; r < 7; r++)
                for (int c = 0; c < 5; c++)
                    if (DIGITS[r].charAt(i * 6 + c) == '#') p.fill(k, c * s + k - 1, y + r * s + k - 1, s, s);
    }

    // ---------------------------------------------------------------- bikes

    /** Bike colours: 0 transparent, 1-2 team (recoloured per rider), 3 tyre, 4 marker or rim, 5 white, 6 grey, 7 dark. */
    static int[] bikePalette(int[] team, int c4, int c6, int c7) {
        return new int[] {0, team[0], team[1], 0x202020, c4, 0xF8F8F8, c6, c7};
    }

    /**
     * MOTOR1: atlas of top-down bikes (18x24 cells, 14 a row) for the MOTOR animation: frames 0-8 headings N..S in
     * 22.5 degree steps, 9-17 the same turning right, 18-26 turning left, 27 = frame 0, 28-33 crash, 34-38 ramp and
     * jumps. Layer 0 copies the bike cell, layer 1 the player marker. BIKE1/BIKE: the side-view bike of the bike screen.
     */
    static void bikes() {
        Pic atlas = new Pic(252, 72);
        Bytes motor = new Bytes().u16(40).u16(64).u8(39);
        for (int f = 0; f < 39; f++) {
            int cell = f == 27 ? 0 : f < 27 ? f : f - 1, cx = cell % 14 * 18, cy = cell / 14 * 24;
            atlas.g.setClip(cx, cy, 18, 24);
            if (f < 27) topBike(atlas.g, cx + 9, cy + 14, f % 9 * 22.5, f < 9 ? 0 : f < 18 ? 1 : -1, 1, 0);
            else if (f > 27 && f < 34) topBike(atlas.g, cx + 9, cy + 14, f < 33 ? 60 * (f - 27) : 90, 0, 1, f - 27);
            else if (f > 33) topBike(atlas.g, cx + 9, cy + 14, 90, 0, new double[] {1.05, 1.1, 1.15, 1.2, 1.1}[f - 34], 0);
            motor.u8(4).u16(11).u16(48).u16(18).u16(24).u8(0x82).u16(16)
                    .u16(1).u8(cx).u8(cy).u8(18).u8(24).u8(0).u8(0)
                    .u16(1 << 10 | 1).u8(180).u8(48).u8(7).u8(4).u8(6).u8(0);
        }
        atlas.g.setClip(null);
        atlas.c(7).fillPolygon(new int[] {180, 187, 183}, new int[] {48, 48, 52}, 3);
        atlas.c(4).fillPolygon(new int[] {181, 186, 183}, new int[] {48, 48, 51}, 3);
        for (int t = 0; t < 4; t++) {
            int[] pal = bikePalette(TEAMS[t], 0xF8E000, 0xA0A0A0, 0x404040);
            if (t == 0) rle("MOTOR1", atlas, pal);
            else pals.put("MOTOR" + (t + 1), pal);
        }
        anims.put("MOTOR", motor.toByteArray());

        Pic side = new Pic(80, 56);
        Graphics2D g = side.g;
        side.c(3).setStroke(new BasicStroke(3));
        g.drawLine(16, 40, 34, 38);
        side.c(6).setStroke(new BasicStroke(3));
        g.drawLine(62, 40, 54, 14);
        g.drawLine(28, 44, 4, 36);
        for (int x : new int[] {4, 50}) {
            side.c(3).fillOval(x, 28, 26, 26);
            side.c(4).fillOval(x + 5, 33, 16, 16);
            side.c(7).fillOval(x + 8, 36, 10, 10);
            side.c(6).fillOval(x + 11, 39, 4, 4);
        }
        side.c(1).fillPolygon(new int[] {14, 30, 52, 60, 56, 46, 34}, new int[] {26, 22, 16, 14, 26, 34, 34}, 7);
        side.c(2).fillPolygon(new int[] {30, 50, 52, 34}, new int[] {22, 16, 24, 26}, 4);
        side.c(7).fillPolygon(new int[] {12, 30, 32, 14}, new int[] {20, 18, 22, 26}, 4);
        side.fill(4, 30, 30, 16, 12).fill(7, 32, 33, 12, 1).fill(7, 32, 37, 12, 1);
        side.c(5).fillOval(56, 15, 9, 9);
        for (int t = 0; t < 4; t++) {
            int[] pal = bikePalette(TEAMS[t], 0x909098, 0xD0D0D8, 0x303030);
            if (t == 0) rle("BIKE1", side, pal);
            else pals.put("BIKE" + (t + 1), pal);
        }
        anims.put("BIKE", new Bytes().u16(80).u16(56).u8(1).u8(4).u16(38).u16(52).u16(80).u16(56).u8(0x81).u16(8)
                .u16(1).u8(0).u8(0).u8(80).u8(56).u8(0).u8(0).toByteArray());
    }

    /** Top-down bike centred at (x, y) heading `deg` (0 = north, clockwise), front wheel turned by `turn`, rider thrown `off` px. */
    static void topBike(Graphics2D g, int x, int y, double deg, int turn, double scale, int off) {
        AffineTransform saved = g.getTransform();
        g.translate(x, y);
        g.rotate(Math.toRadians(deg));
        g.scale(scale, scale);
        fill(g, 3, new Rectangle2D.Double(-1, 3, 2, 4.5));
        AffineTransform body = g.getTransform();
        g.translate(0, -4);
        g.rotate(turn * 0.4);
        fill(g, 3, new Rectangle2D.Double(-1, -3.5, 2, 4));
        g.setTransform(body);
        fill(g, 1, new Polygon(new int[] {0, 3, 3, -3, -3}, new int[] {-6, -1, 4, 4, -1}, 5));
        fill(g, 5, new Rectangle2D.Double(-0.5, -5, 1, 1.5));
        fill(g, 2, new Ellipse2D.Double(-2 + turn + off, -1 - off / 2.0, 4, 4));
        g.setTransform(saved);
    }

    static void fill(Graphics2D g, int k, Shape s) {
        g.setColor(new Color(k));
        g.fill(s);
    }

    // ---------------------------------------------------------------- tracks

    /** Racing-line rectangle (w x h tiles) and corner cut of each track. */
    static final int[][] SIZES = {{30, 26, 5}, {34, 26, 7}, {30, 30, 6}, {36, 28, 8}, {32, 32, 5}, {38, 26, 6}, {30, 34, 8}, {36, 32, 7}};
    static final int M = 9, HW = 3;

    /**
     * Track n: a clockwise rounded rectangle of racing-line tiles (attributes 38-45 = E, SE, S, SW, W, NW, N, NE), road
     * (1-8) within HW tiles of it, rough ground (14-21) beyond, a wall ring (30-37) at the edge, the start (13) in the
     * middle of the top straight, corners cut diagonally. Road and rough take the direction of the line 4 tiles further
     * on, so riders turn in time. Tiles: 0 grass, 1 asphalt, 2 racing line, 3 chequer, 4 wall, 5 kerb. Also writes L<n>C and the TRACKS thumbnails.
     */
    static void tracks() {
        Pic tiles = new Pic(48, 8).fill(0, 0, 0, 8, 8).fill(2, 8, 0, 16, 8).fill(4, 19, 3, 2, 2).checker(24, 0, 8, 8, 4, 5, 6);
        for (int[] d : new int[][] {{1, 1}, {5, 2}, {3, 5}, {6, 6}}) tiles.fill(1, d[0], d[1], 1, 1).fill(3, 8 + d[1], d[0], 1, 1);
        tiles.fill(8, 32, 0, 8, 8).fill(9, 32, 3, 8, 1).fill(9, 32, 7, 8, 1).fill(9, 35, 0, 1, 3).fill(9, 39, 4, 1, 3);
        tiles.checker(40, 0, 8, 8, 4, 7, 5);
        png("TILES", tiles, false, 0x40A040, 0x308030, 0x585860, 0x686870, 0xC8C8C8, 0xF8F8F8, 0x181818, 0xD02818, 0x909090, 0x505050);
        Pic thumbs = new Pic(64, 48 * 8);
        int[] thumbColour = {1, 2, 3, 5, 4, 6};
        for (int n = 0; n < 8; n++) {
            int w = SIZES[n][0], h = SIZES[n][1], C = SIZES[n][2], x1 = M + w, y1 = M + h, cols = w + 2 * M + 1, rows = h + 2 * M + 1;
            List<int[]> line = new ArrayList<>();
            int[][] legs = {{M + C, M, 1, 0, w - 2 * C + 1}, {x1 - C + 1, M + 1, 1, 1, C - 1}, {x1, M + C, 0, 1, h - 2 * C + 1},
                    {x1 - 1, y1 - C + 1, -1, 1, C - 1}, {x1 - C, y1, -1, 0, w - 2 * C + 1}, {M + C - 1, y1 - 1, -1, -1, C - 1},
                    {M, y1 - C, 0, -1, h - 2 * C + 1}, {M + 1, M + C - 1, 1, -1, C - 1}};
            for (int dir = 0; dir < 8; dir++)
                for (int k = 0; k < legs[dir][4]; k++) line.add(new int[] {legs[dir][0] + k * legs[dir][2], legs[dir][1] + k * legs[dir][3], dir});
            int sx = M + w / 2, len = line.size();
            int[][] tile = new int[rows][cols], attr = new int[rows][cols];
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++) {
                    int best = 0, bestD = Integer.MAX_VALUE;
                    for (int i = 0; i < len; i++) {
                        int dx = line.get(i)[0] - x, dy = line.get(i)[1] - y;
                        if (dx * dx + dy * dy < bestD) { bestD = dx * dx + dy * dy; best = i; }
                    }
                    int[] l = line.get(best);
                    int cheb = Math.max(Math.abs(l[0] - x), Math.abs(l[1] - y)), ahead = line.get((best + 4) % len)[2];
                    tile[y][x] = cheb == 0 ? 2 : cheb < HW ? 1 : cheb == HW ? 5 : 0;
                    attr[y][x] = cheb == 0 ? 38 + l[2] : cheb <= HW ? 1 + ahead : 14 + ahead;
                    if (x == sx && Math.abs(y - M) <= HW) tile[y][x] = 3;
                    int edge = x == 0 ? (y == 0 ? 31 : y == rows - 1 ? 37 : 30) : x == cols - 1 ? (y == 0 ? 33 : y == rows - 1 ? 35 : 34)
                            : y == 0 ? 32 : y == rows - 1 ? 36 : 0;
                    if (edge > 0) { tile[y][x] = 4; attr[y][x] = edge; }
                }
            attr[M][sx] = 13;
            Bytes map = new Bytes().u16(cols).u16(rows).u16(6).u16(1).u8(1);
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++) {
                    map.u16(tile[y][x]).u8(attr[y][x]);
                    if (Math.abs(2 * x - M - x1) <= w + 8 && Math.abs(2 * y - M - y1) <= h + 8) // road and a tile of grass
                        thumbs.fill(thumbColour[tile[y][x]], 32 + x - (M + x1) / 2, 48 * n + 24 + y - (M + y1) / 2, 1, 1);
                }
            bundles.put("L" + (n + 1), map.toByteArray());
            bundles.put("L" + (n + 1) + "C", new Bytes().u16(sx * 8 + 4).u16(M * 8 + 4).u8(1).u8(12).u8(1)
                    .u16((M + x1) / 2 * 8 - 4).u16(y1 * 8 - 8).toByteArray());
        }
        png("TRACKS", thumbs, false, 0x102040, 0x40A040, 0x707078, 0xC8C8C8, 0x404040, 0xF8F8F8, 0xD02818);
    }

    // ---------------------------------------------------------------- texts and colours

    /**
     * T_EN from lines "id=text" (text in double quotes keeps its outer spaces). Record: format low byte (align 1 =
     * centred, style bits 0x10 = small for id 255), id, spacing 0, text.
     */
    static void texts(List<String> lines) {
        Bytes t = new Bytes();
        int count = 0;
        for (String s : lines) {
            if (s.isEmpty() || s.startsWith("#")) continue;
            int id = Integer.parseInt(s.substring(0, s.indexOf('='))), n = s.indexOf('=') + 1;
            String text = s.endsWith("\"") && s.charAt(n) == '"' ? s.substring(n + 1, s.length() - 1) : s.substring(n);
            if (text.replace("<VER>", "").indexOf('<') >= 0 || !text.chars().allMatch(c -> c >= 32 && c < 127))
                throw new IllegalArgumentException("text " + id + ": bad character");
            t.u8(id == 255 ? 0x11 : 0x01).u8(id).u8(0).str(text);
            count++;
        }
        bundles.put("T_EN", new Bytes().u8(count).add(t.toByteArray()).toByteArray());
    }

    /** Bundle C: frame, outline, line, selection, logo background, 4 dust, 4 menu debris, gauge, menu, bar, highlight. */
    static void colours() {
        Bytes c = new Bytes();
        for (int v : new int[] {0xFFFFFF, 0xFFCC00, 0xFF8800, 0xFFFF00, 0x000000, 0x806040, 0x907050, 0xA08060, 0x705030,
                0xFF8000, 0xFFC000, 0xFFFF40, 0xFFFFFF, 0xFFFFFF, 0x102040, 0x203060, 0x404080})
            c.u32(v);
        bundles.put("C", c.toByteArray());
    }

    // ---------------------------------------------------------------- sounds

    static void sounds() {
        bundles.put("MMENU", midi(80, 60, 2, 64, 2, 67, 2, 72, 2, 67, 2, 64, 2, 67, 4));
        bundles.put("MLOSE", midi(80, 67, 3, 65, 3, 64, 3, 60, 8));
        bundles.put("MWIN", midi(80, 60, 2, 64, 2, 67, 2, 72, 6));
        bundles.put("MRACE", midi(81, 45, 2, 45, 2, 52, 2, 45, 2, 48, 2, 48, 2, 55, 2, 50, 2));
        bundles.put("WSEL", wav(60, 880, 880, false));
        bundles.put("WCHAN", wav(40, 660, 660, false));
        bundles.put("W321", wav(150, 440, 440, false));
        bundles.put("WGO", wav(300, 880, 880, false));
        bundles.put("WLAP", wav(200, 660, 990, false));
        bundles.put("WCRASH", wav(300, 0, 0, true));
    }

    /** Format-0 Standard MIDI File, 96 ticks a quarter, tempo 500000: program, then (key, sixteenths) pairs. */
    static byte[] midi(int program, int... notes) {
        Bytes t = new Bytes().be(0x00FF5103, 4).be(500000, 3).u8(0).u8(0xC0).u8(program);
        for (int i = 0; i < notes.length; i += 2) {
            int ticks = notes[i + 1] * 24;
            t.u8(0).u8(0x90).u8(notes[i]).u8(100);
            if (ticks > 127) t.u8(0x80 | ticks >> 7);
            t.u8(ticks & 127).u8(0x80).u8(notes[i]).u8(0);
        }
        t.be(0x00FF2F00, 4);
        return new Bytes().ascii("MThd").be(6, 4).be(0, 2).be(1, 2).be(96, 2).ascii("MTrk").be(t.size(), 4).add(t.toByteArray()).toByteArray();
    }

    /** RIFF WAVE, PCM 8-bit unsigned mono 8000 Hz: a fading square wave sweeping f0 to f1 Hz, or fading noise. */
    static byte[] wav(int ms, double f0, double f1, boolean noise) {
        int n = ms * 8;
        Random r = new Random(1);
        Bytes b = new Bytes().ascii("RIFF").u32(36 + n).ascii("WAVEfmt ").u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8)
                .ascii("data").u32(n);
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double fade = 1 - (double) i / n;
            phase += (f0 + (f1 - f0) * i / n) / 8000;
            double v = noise ? r.nextDouble() * 2 - 1 : phase % 1 < 0.5 ? 1 : -1;
            b.u8(128 + (int) Math.round(v * 90 * fade));
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- output

    static int rgb15(int c) { return (c >> 19 & 31) | (c >> 11 & 31) << 5 | (c >> 3 & 31) << 10; }

    static void write(Path out) throws IOException {
        Bytes b = new Bytes().u16(pals.size()), c = new Bytes(), d = new Bytes(), a = new Bytes(), e = new Bytes();
        for (Map.Entry<String, int[]> p : pals.entrySet()) {
            b.str(p.getKey()).u16(c.size());
            for (int v : p.getValue()) c.u16(rgb15(v));
        }
        b.u16(images.size());
        for (Map.Entry<String, byte[]> i : images.entrySet()) {
            b.str(i.getKey()).u24(d.size()).u8(0);
            d.add(i.getValue());
        }
        b.u16(anims.size());
        for (Map.Entry<String, byte[]> i : anims.entrySet()) {
            b.str(i.getKey()).u24(a.size());
            a.u24(i.getValue().length).add(i.getValue());
        }
        b.u16(bundles.size());
        for (Map.Entry<String, byte[]> i : bundles.entrySet()) {
            b.str(i.getKey()).u24(e.size()).u8(0);
            e.u24(i.getValue().length).add(i.getValue());
        }
        // settings: 176x208 rendering type on the 176x220 screen, 5 scores of 5-char names in 1 table of store MOTORACER, 54 values, 20 fps
        b.u8(2).u8(5).u8(5).str("MOTORACER").u8(1).u16(54).u16(W).u16(H).u8(20);
        Files.createDirectories(out);
        Files.write(out.resolve("b.vth"), b.toByteArray());
        Files.write(out.resolve("c.vth"), c.toByteArray());
        Files.write(out.resolve("d0.vth"), d.toByteArray());
        Files.write(out.resolve("a.vth"), a.toByteArray());
        Files.write(out.resolve("e0.vth"), e.toByteArray());
    }
}
