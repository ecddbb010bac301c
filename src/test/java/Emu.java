import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The MIDlet {@code start} running in-process on MicroEmulator (one emulator per JVM), driven frame by frame.
 * The game's own loop keeps running on the Display's event thread but is held with {@code running == false};
 * {@link #frame()} runs what one turn of that loop runs (update, then paint) on the same thread, so that
 * each key press is seen by a known number of frames.
 */
final class Emu {
    static final int LSOFT = -6, RSOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY5 = '5';
    static final Map<String, String> JAD = new HashMap<>();
    static Common common;
    static MemoryRecordStoreManager store;
    static volatile boolean destroyed;

    start midlet;
    GameMenuCanvas game;
    MIDletContext context;
    Display display;
    DisplayAccess keys;
    final Image screen = Image.createImage(176, 220);
    boolean logicRunning;
    /** frames run since launch */
    int frames;

    /**
     * This runs once per JVM, since all tests share one emulator; later calls return at once.
     */
    private static synchronized void boot() throws Exception {
        if (common != null) return;
        for (String line : Files.readAllLines(Paths.get("target/motoracer.jad"))) {
            int i = line.indexOf(':');
            // Each line splits at its first colon only, so values with colons stay whole; lines
            // without a key are skipped.
            if (i > 0) JAD.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context) {
            public String getAppProperty(String key) { return JAD.get(key); }
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
        };
        // With "--rms memory", record stores live only in memory.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Starts the MIDlet; with freshStore, on an empty record store (a first start on the phone). */
    static Emu launch(boolean freshStore) throws Exception {
        boot();
        // Without freshStore the earlier launch's store is kept, so a relaunch reads what the
        // previous MIDlet saved.
        if (freshStore || store == null) {
            store = new MemoryRecordStoreManager();
            store.init(common);
            common.setRecordStoreManager(store);
        }
        destroyed = false;
        Emu e = new Emu();
        e.context = new MIDletContext();
        // The context is bound to this thread only while the MIDlet is constructed, and unbound in
        // finally even when the constructor throws.
        MIDletBridge.setThreadMIDletContext(e.context);
        try {
            e.midlet = new start();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletBridge.setCurrentMIDlet(e.midlet);
        e.game = e.midlet.game;
        set(e.game, "randomSeed", 20240611);
        e.logicRunning = e.game.running;
        e.game.running = false; // the frames below run the game's logic, its own loop only idles
        MIDletAccess access = MIDletBridge.getMIDletAccess(e.midlet);
        access.startApp();
        e.display = Display.getDisplay(e.midlet);
        e.keys = access.getDisplayAccess();
        // This waits until the event thread has handled what startApp posted.
        e.sync();
        return e;
    }

    /** Stops the music and ends the MIDlet's display threads (the event dispatcher and its timer). */
    void close() {
        game.stopGame();
        try {
            // Without this, the display's dispatcher and timer threads would outlive the test.
            Object dispatcher = get(display, "eventDispatcher");
            dispatcher.getClass().getMethod("cancel").invoke(dispatcher);
            ((java.util.Timer) get(display, "timer")).cancel();
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        MIDletBridge.destroyMIDletContext(context);
    }

    /** Runs r on the Display's event thread (where the game's loop, keys and paint run) and waits for it. */
    void onEvent(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // The 90 s limit turns a blocked event thread into a failure instead of a hung run.
            if (!done.await(90, TimeUnit.SECONDS)) fail("the event thread did not answer, " + where());
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        // An assertion that fails inside r is rethrown as it is, so its message reaches the
        // report. Anything else is wrapped with the screen and frame count.
        if (error[0] instanceof AssertionError) throw (AssertionError) error[0];
        if (error[0] != null) throw new AssertionError("the game failed, " + where(), error[0]);
    }

    void sync() { onEvent(() -> { }); }

    /** Another screen (a call, say) or the game again: the Display posts the show and then the hide. */
    void show(javax.microedition.lcdui.Displayable d) {
        display.setCurrent(d);
        sync();
        sync();
    }

    String where() { return "screen " + game.currentScreen + " after " + frames + " frames"; }

    /** One turn of the game's loop (GameCanvas.run without its sleep): update unless resuming, then paint. */
    void frame() {
        // running is restored from the copy kept between frames, so a stop the game makes during
        // update survives to the next frame while the game's own loop still only idles.
        game.running = logicRunning;
        // While resumePending holds, the frame only paints, and the update waits until the resume
        // is done.
        if (game.running && !(Boolean) get(game, "resumePending")) game.update();
        // Paint goes to an off-screen 176×220 image, and only while the canvas is shown and the
        // MIDlet not destroyed.
        if (game.isShown() && !destroyed) game.paint(screen.getGraphics());
        logicRunning = game.running;
        game.running = false;
        frames++;
    }

    void frames(int n) { onEvent(() -> { for (int i = 0; i < n && !destroyed; i++) frame(); }); }

    /** Runs frames until cond holds; fails after max frames. */
    void until(String what, int max, BooleanSupplier cond) {
        // cond is checked before each frame, so no frame runs once it holds. It is checked again
        // on the test thread for the failure message.
        onEvent(() -> { for (int i = 0; i < max && !cond.getAsBoolean() && !destroyed; i++) frame(); });
        if (!cond.getAsBoolean()) fail("not reached: " + what + ", " + where());
    }

    void until(int screen) { until("screen " + screen, 400, () -> game.currentScreen == screen); }

    /** A key pressed for one frame, as the Display delivers it. */
    void press(int key) { hold(key, 1); }

    void press(int key, int times) { for (int i = 0; i < times; i++) press(key); }

    void hold(int key, int n) {
        // The key is pressed before the frames and released after, so exactly n frames run with it
        // down.
        keys.keyPressed(key);
        frames(n);
        keys.keyReleased(key);
    }

    /** Loading, the sound prompt answered, the logo skipped: the main menu. */
    void toMenu(boolean sound) {
        // The screens are 6 for the sound prompt, 5 for the logo and 8 for the main menu; LSOFT
        // answers yes and RSOFT no.
        until(6);
        press(sound ? LSOFT : RSOFT);
        until(5);
        press(FIRE);
        until(8);
    }

    /** Moves the main menu cursor to item and selects it. */
    void menu(int item) {
        press(DOWN, item);
        assertEquals("menu item", item, geti("selectedIndex"));
        press(FIRE);
    }

    /** From the bike screen: waits for the bike to drive in, then takes it. */
    void takeBike() {
        until(14);
        // FIRE is sent only once animTimer has reached 0.
        until("bike ready", 20, () -> geti("animTimer") == 0);
        press(FIRE);
    }

    /** In the race screen: "press 5 to start" held, then the count-down to GO. */
    void startCountdown() {
        until(13);
        hold(KEY5, 2);
        until("the start", 60, () -> geti("countdown") >= 0);
    }

    // ---- the player's riding: keys pressed from the racing line, as a player steers ----

    private boolean[] held = new boolean[4];
    private static final int[] STEER = {LEFT, RIGHT, UP, DOWN};

    private void key(int k, boolean down) {
        // Only a change of state sends an event, so a key wanted over many frames is pressed once
        // and released once.
        if (held[k] == down) return;
        held[k] = down;
        if (down) game.keyPressed(STEER[k]); else game.keyReleased(STEER[k]);
    }

    /** Steers the player along the track for up to max frames or until stop holds; returns the frames ridden. */
    int ride(int max, BooleanSupplier stop) {
        int[] n = {0};
        onEvent(() -> {
            // Riding also ends once the game leaves the race screen (13).
            for (; n[0] < max && !stop.getAsBoolean() && game.currentScreen == 13; n[0]++) {
                steer();
                frame();
            }
            // All steering keys are released on leaving, so none stays down for later frames or
            // presses.
            for (int k = 0; k < 4; k++) key(k, false);
        });
        return n[0];
    }

    /** Aims 48 px ahead along the waypoints from the point of the line nearest to the player. */
    private void steer() {
        int count = geti("waypointCount");
        int[] wx = (int[]) get(game, "waypointX"), wy = (int[]) get(game, "waypointY");
        // Positions are fixed point with 8 fraction bits; >> 8 gives whole pixels, as place writes
        // them with << 8.
        int px = arr("posX")[0] >> 8, py = arr("posY")[0] >> 8;
        int best = 0;
        double bestD = Double.MAX_VALUE, bestT = 0;
        // Finds the point of the racing line nearest to the player. Segment i runs from waypoint i
        // to i + 1, so the arrays hold waypointCount + 1 points.
        for (int i = 0; i < count; i++) {
            double dx = wx[i + 1] - wx[i], dy = wy[i + 1] - wy[i], len = dx * dx + dy * dy;
            // t is the player projected onto the segment, clamped to 0..1; a zero-length segment
            // counts as its start point.
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - wx[i]) * dx + (py - wy[i]) * dy) / len));
            double ex = wx[i] + t * dx - px, ey = wy[i] + t * dy - py;
            if (ex * ex + ey * ey < bestD) { bestD = ex * ex + ey * ey; best = i; bestT = t; }
        }
        double ahead = 48, x = wx[best], y = wy[best];
        int i = best;
        double seg = Math.hypot(wx[i + 1] - wx[i], wy[i + 1] - wy[i]);
        // From here ahead counts from the start of segment best, so the 48 px are measured from
        // the nearest point.
        ahead += bestT * seg;
        while (ahead > seg) {
            ahead -= seg;
            // Past the last segment the walk goes on at segment 0, so near the end of a lap the
            // aim lies beyond the start line.
            i = (i + 1) % count;
            seg = Math.hypot(wx[i + 1] - wx[i], wy[i + 1] - wy[i]);
        }
        // This check avoids a division by zero on a zero-length segment; the aim then stays at
        // waypoint best.
        if (seg > 0) {
            x = wx[i] + (wx[i + 1] - wx[i]) * ahead / seg;
            y = wy[i] + (wy[i + 1] - wy[i]) * ahead / seg;
        }
        // Heading units are 1024 per turn, with 0 towards smaller y, growing clockwise on screen.
        // A target straight to the right gives atan2 = π/2, so 256.
        int want = (int) Math.round(Math.atan2(x - px, py - y) * 512 / Math.PI) & 1023;
        // diff is the turn from heading to want, wrapped into -512..511. For example, want 10 and
        // heading 1000 give (10 - 1000 + 1536) & 1023 = 546, minus 512 = 34, a turn to the right.
        int diff = ((want - arr("heading")[0] + 1536) & 1023) - 512;
        // A dead band of ±10 units keeps the rider from swaying left and right on a straight.
        key(0, diff < -10);
        key(1, diff > 10);
        // UP is held within 160 units (about 56°) of the aim and DOWN from 220 units (about 77°),
        // with neither key in between.
        key(2, Math.abs(diff) < 160);
        key(3, Math.abs(diff) >= 220);
    }

    /** Rides until the race is over and the game has left the race screen. */
    void rideToFinish(int maxFrames) {
        ride(maxFrames, () -> (Boolean) get(game, "raceFinished"));
        if (!(Boolean) get(game, "raceFinished")) fail("the race did not finish, laps " + arr("lapsDone")[0] + ", " + where());
        until("the end of the race screen", 200, () -> game.currentScreen != 13);
    }

    /** At the main menu: a race set up as the menus would leave it, started past its count-down. */
    void raceDirect(int mode, int track, int laps, int opponents) {
        onEvent(() -> {
            put("gameMode", mode);
            put("trackNumber", track);
            put("lapCount", laps);
            put("opponentCount", opponents);
            call("enterState", 13);
            // enterState may change running, so its value goes into logicRunning before the game's
            // own loop is held again.
            logicRunning = game.running;
            game.running = false;
            // A countdown of 0 skips the count-down; startCountdown waits for the same condition.
            put("countdown", 0);
        });
    }

    /** {x, y, heading} of the racing line d px after the start line (before it when d is negative). */
    int[] pointAt(int d) {
        int n = geti("waypointCount");
        int[] wx = arr("waypointX"), wy = arr("waypointY");
        double total = 0, at = d;
        for (int i = 0; i < n; i++) total += Math.hypot(wx[i + 1] - wx[i], wy[i + 1] - wy[i]);
        // at is brought into 0..total even for negative d. For example, total 1000 and d = -3 give
        // 997, which is 3 px before the start line.
        at = (at % total + total) % total;
        for (int i = 0; ; i = (i + 1) % n) {
            int dx = wx[i + 1] - wx[i], dy = wy[i + 1] - wy[i];
            double len = Math.hypot(dx, dy);
            if (at <= len) {
                // This uses the same heading units as steer: 1024 per turn, with 0 towards smaller
                // y.
                return new int[] {(int) Math.round(wx[i] + dx * at / len), (int) Math.round(wy[i] + dy * at / len),
                        (int) Math.round(Math.atan2(dx, -dy) * 512 / Math.PI) & 1023};
            }
            at -= len;
        }
    }

    /** Rides the player over the start line from 3 px before it, which takes one frame at this speed. */
    int crossLine() {
        int[] p = pointAt(-3);
        place(0, p[0], p[1], p[2], 1600);
        // With the sector set to the last one, crossing the start line is what sets sectorIndex
        // back to 0.
        arr("sectorIndex")[0] = geti("waypointCount") - 1;
        int start = frames;
        until("the start line", 10, () -> arr("sectorIndex")[0] == 0);
        return frames - start;
    }

    /** Puts a rider at (x, y) px, riding on heading at speed. */
    void place(int car, int x, int y, int heading, int speed) {
        arr("posX")[car] = x << 8;
        arr("posY")[car] = y << 8;
        arr("heading")[car] = heading;
        arr("speed")[car] = speed;
        // A crash timer of -1 and zero impulses clear any crash or push left on this rider.
        arr("crashTimer")[car] = -1;
        arr("impulseX")[car] = 0;
        arr("impulseY")[car] = 0;
    }

    // ---- state ----

    int geti(String field) { return (Integer) get(game, field); }

    int[] arr(String field) { return (int[]) get(game, field); }

    Object field(String name) { return get(game, name); }

    void put(String field, Object value) { set(game, field, value); }

    String text(int id) { return game.getText(id); }

    String lines() { return String.join(" ", (String[]) get(game, "textLines")); }

    Object call(String name, Object... args) {
        // The first declared method with this name and argument count is taken. Argument types are
        // not matched, and inherited methods are not searched.
        for (Method m : GameMenuCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(game, args);
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    // The game's own exception is kept as the cause, not the reflection wrapper.
                    throw new AssertionError("the game failed in " + name + ", " + where(), ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new AssertionError(ex);
                }
            }
        throw new AssertionError("no method " + name);
    }

    /** The record the game keeps in its record store, decoded: [0] = the values, [1] = the score table. */
    Object[] stored() {
        try {
            RecordStore rs = RecordStore.openRecordStore((String) get(game, "storeName"), false);
            byte[] d = rs.getRecord(1);
            rs.closeRecordStore();
            int cells = (Integer) get(game, "columns") * (Integer) get(game, "rows");
            int label = (Integer) get(game, "labelLength");
            int[] values = new int[(Integer) get(game, "valueCount")];
            String[] table = new String[cells];
            int p = 0;
            // Each cell is a 32-bit little-endian value followed by labelLength bytes of
            // ISO-8859-1 text padded with NULs. For example, 5 cells with 5-byte labels take 5 × 9
            // = 45 bytes.
            for (int i = 0; i < cells; i++, p += 4 + label)
                table[i] = new String(d, p + 4, label, "ISO-8859-1").replace("\0", "") + "=" + le32(d, p);
            // The game's values follow the table as 32-bit little-endian ints.
            for (int i = 0; i < values.length; i++, p += 4) values[i] = le32(d, p);
            // p must end exactly at the record's end, so any change of layout fails here.
            assertEquals("record size", p, d.length);
            return new Object[] {values, table};
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    int storedValue(int i) { return ((int[]) stored()[0])[i]; }

    String storedScore(int rank) { return ((String[]) stored()[1])[rank]; }

    static int le32(byte[] d, int p) {
        // The top byte is not masked, so its sign carries into the int: FF FF FF FF gives -1, and
        // E8 03 00 00 gives 1000.
        return d[p] & 255 | (d[p + 1] & 255) << 8 | (d[p + 2] & 255) << 16 | d[p + 3] << 24;
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    private static final Map<String, Field> FIELDS = new java.util.concurrent.ConcurrentHashMap<>();

    private static Field field(Class<?> c, String name) {
        // Fields are cached per requested class and name. The walk below also looks in
        // superclasses, so inherited fields are found.
        String key = c.getName() + "." + name;
        Field f = FIELDS.get(key);
        if (f != null) return f;
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            try {
                f = k.getDeclaredField(name);
                f.setAccessible(true);
                FIELDS.put(key, f);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        throw new AssertionError("no field " + name);
    }
}
