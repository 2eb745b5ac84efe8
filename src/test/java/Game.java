import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMIDlet in MicroEmulator's headless mode and drives its canvas as the phone does: keys
 * through keyPressed and keyReleased, what is shown from the emulator's display image, and state
 * read by reflection (the MIDlet's classes live in MicroEmulator's own class loader).
 */
final class Game {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STATE_GAME = 3, STATE_GAME_OVER = 4, STATE_SUMMARY = 5, STATE_MENU = 6, STATE_PAUSE = 8, STATE_NAME = 10,
            STATE_CHAPTER = 11, STATE_TITLE = 70, STATE_STORY = 71, STATE_ERROR = 999;

    interface Check {
        boolean ok() throws Exception;
    }

    final MIDlet midlet;
    final Object canvas;

    private Game(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static Game start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "176", "208", "GameMIDlet" });
        return attach();
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record store. */
    static Game restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static Game attach() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current != null && current.getClass().getName().equals("DragonCanvas")) {
                return new Game(midlet, current);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the canvas never showed");
    }

    private static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(String name) throws Exception {
        return field(canvas, name).get(canvas);
    }

    int i(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    int[][] rows(String name) throws Exception {
        return (int[][]) get(name);
    }

    int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    Object map(String name) throws Exception {
        Object view = get("mapView");
        return field(view, name).get(view);
    }

    /** Position x and y, health (3) and energy (4). */
    int[] player() throws Exception {
        return ints("playerStats");
    }

    /** The first live monster of the given kind (1 ordinary, 2 elite, 3 boss), or -1. */
    int monster(int kind) throws Exception {
        int[][] monsters = rows("monsters");
        for (int m = 0; m < monsters.length; m++) {
            if (monsters[m][4] != -1 && monsters[m][15] == kind) {
                return m;
            }
        }
        return -1;
    }

    /**
     * Steers left onto the strip of hurt tiles on map columns 1 and 2, which the map brings down near
     * the start; a death on the way ends the steering.
     */
    void steerOntoHurtStrip() throws Exception {
        hold(LEFT, () -> player()[0] <= 40 || is("dying") || state() != STATE_GAME, 0);
    }

    void set(String name, Object value) throws Exception {
        field(canvas, name).set(canvas, value);
    }

    int state() throws Exception {
        return i("screenState");
    }

    void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    void waitState(final int state, long millis) throws Exception {
        waitFor("screen state " + state, () -> state() == state, millis);
    }

    void key(String method, int code) throws Exception {
        Method handler = canvas.getClass().getDeclaredMethod(method, int.class);
        handler.setAccessible(true);
        handler.invoke(canvas, code);
    }

    /** A press held for at least one 80 ms frame, and until the game loop has taken it. */
    void press(int code) throws Exception {
        hold(code, () -> !is("keyJustPressed"), 150);
    }

    /** Holds a key until the check holds, and for at least minimum ms. */
    void hold(int code, Check until, long minimum) throws Exception {
        waitFor("the key cooldown", () -> i("keyCooldown") == 0, 5000);
        long start = System.currentTimeMillis();
        key("keyPressed", code);
        try {
            waitFor("key " + code + " to take effect", until, 30000);
            long left = minimum - (System.currentTimeMillis() - start);
            if (left > 0) {
                Thread.sleep(left);
            }
        } finally {
            key("keyReleased", code);
        }
    }

    /** The colour shown at x, y on the phone's screen. */
    int pixel(int x, int y) throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        J2SEMutableImage image = (J2SEMutableImage) ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator()))
                .getDisplayComponent().getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) | 0xff000000;
    }

    /** The flat colour of a placeholder image. */
    static int colour(String resource) throws Exception {
        return ImageIO.read(Game.class.getResourceAsStream(resource)).getRGB(0, 0) | 0xff000000;
    }

    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Long", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    void toMenu() throws Exception {
        waitState(STATE_MENU, 20000);
    }

    /** From the first menu item, steps down to another and opens its page. */
    void openPage(int steps, final int page) throws Exception {
        toMenu();
        for (int i = 0; i < steps; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        waitFor("menu page " + page, () -> i("menuPage") == page, 5000);
    }

    /** From the menu on Start: Shadowblade and the stage-0 fight. */
    void startFight() throws Exception {
        press(LEFT_SOFT);
        waitState(2, 5000);
        press(LEFT_SOFT);
        waitState(STATE_GAME, 5000);
    }

    /** Menu, Start, Shadowblade, the stage-0 fight, the story skipped, and Chapter 1 into stage 1. */
    void toStage1() throws Exception {
        toMenu();
        startFight();
        waitState(STATE_STORY, 60000);
        press(LEFT_SOFT);
        waitFor("stage 1", () -> state() == STATE_GAME && i("stageNumber") == 1, 10000);
    }
}
