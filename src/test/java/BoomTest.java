/*
 * Runs BoomMidlet once in MicroEmulator's headless device and checks its canvas by calling the
 * game's timer task by hand, one tick at a time. start boots the MIDlet, records each repainted
 * screen in frame, measures the live timer's rate and then cancels that timer, so every later tick
 * runs on the test thread and in order. All tests share one BoomCanvas through static fields. Each
 * test therefore first writes the fields it needs (state, playerIndex, map, counts, timers, player
 * position), directly or through play, emptyLevel, clearMap and placePlayer. It then ticks and
 * checks fields, or checks pixels of the last frame through shows and bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts BoomMidlet once in MicroEmulator's headless device, then drives it one GameTimer tick at a
 * time with the keys the device sends. Each test brings the game to the state it starts from.
 */
public class BoomTest {

    /**
     * Read from MIDletBridge after the headless start; the same instance serves every test.
     */
    static BoomMidlet midlet;
    /**
     * Taken from midlet.game; tests write its package-visible fields directly to set up each case.
     */
    static BoomCanvas game;
    /** The last screen the device painted. */
    static volatile BufferedImage frame;
    /**
     * Counted once in start while the real timer still ran; the first test requires 7 to 11,
     * allowing jitter around the 100 ms period.
     */
    static int ticksInOneSecond;

    @BeforeClass
    public static void start() throws Exception {
        // Boots the emulator with an in-memory record store and the system class loader, naming
        // BoomMidlet as the MIDlet to run.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BoomMidlet"});
        midlet = (BoomMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        // Waiting until the canvas is shown ensures it is current before the repaint listener is
        // attached and ticks are counted.
        waitUntilShown(game);
        // Repaints arrive on the emulator's thread, which is why frame is volatile; the J2SE
        // device wraps a BufferedImage that the pixel checks read.
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(
                image -> frame = (BufferedImage) ((J2SEMutableImage) image).getImage());
        // The first tick comes after 500 ms; then count the live timer's ticks for one second.
        Thread.sleep(600);
        int first = game.frameCounter;
        Thread.sleep(1000);
        // The difference is masked to 8 bits so a counter that wraps past 255 still gives a
        // positive count: 250 then 3 gives (3 - 250) & 0xff = 9.
        ticksInOneSecond = (game.frameCounter - first) & 0xff;
        // Cancelling stops the live ticks. The loop then waits out any tick still running, because
        // a later hand-driven run() overlapping it would race on the same fields.
        game.gameTimer.timer.cancel();
        while (game.gameTimer.running) {
            Thread.sleep(10);
        }
    }

    static void waitUntilShown(Displayable shown) throws InterruptedException {
        // At most 300 polls of 10 ms, about three seconds, before the assertion fails.
        for (int i = 0; i < 300 && !shown.isShown(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shown.isShown());
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Runs synchronously on the calling thread, so all effects of n ticks are visible on
            // return; run() still honours the running flag, as the last test shows.
            game.gameTimer.run();
        }
    }

    /** Ticks until the game reaches state, at most limit times. */
    static void tickUntilState(int state, int limit) {
        // Stops on the first tick that reaches the state; the assertion fails if limit ticks pass
        // first.
        for (int i = 0; i < limit && game.state != state; i++) {
            game.gameTimer.run();
        }
        assertEquals(state, game.state);
    }

    static void press(int gameAction) {
        // Key codes come from the canvas's own mapping, so the test follows whatever keys the
        // device assigns to each game action.
        int code = game.getKeyCode(gameAction);
        game.keyPressed(code);
        // Released before any tick runs, yet the menu still reacts on the next tick, so the canvas
        // keeps the press until a tick reads it.
        game.keyReleased(code);
    }

    /** Fire held through one tick, as the end screens read it. */
    static void holdFireForATick() {
        int code = game.getKeyCode(Canvas.FIRE);
        game.keyPressed(code);
        // The tick runs between press and release, so the key is down while the end screen reads
        // it.
        tick(1);
        game.keyReleased(code);
    }

    /** Alice on the menu, Fire, then ticks through the map build and the scroll until play. */
    static void play() {
        // Forces the menu state 1 with the first player whatever the previous test left behind.
        game.state = 1;
        game.playerIndex = 0;
        // A fixed seed makes the map build and placements repeat, so start positions such as 3,117
        // hold on every run.
        game.random.setSeed(1);
        press(Canvas.FIRE);
        tickUntilState(2, 200);
    }

    /** Play on a map with border walls and nothing inside: no walls, bombs or items. */
    static void emptyLevel() {
        play();
        // 37 columns by 25 rows; border tiles get 3 and every inner tile 0.
        for (int x = 0; x < 37; x++) {
            for (int y = 0; y < 25; y++) {
                game.map[x][y] = (byte) (x == 0 || y == 0 || x == 36 || y == 24 ? 3 : 0);
            }
        }
        // Zero counts make the game ignore whatever stale entries the bomb and item arrays still
        // hold.
        game.bombCount = 0;
        game.itemCount = 0;
    }

    /**
     * Unlike emptyLevel this also clears the border, so only movePlayer's own clamps limit
     * movement.
     */
    static void clearMap() {
        for (int x = 0; x < 37; x++) {
            Arrays.fill(game.map[x], (byte) 0);
        }
    }

    static void placePlayer(int x, int y) {
        // Pixel position, not a tile index; the comments beside the callers name the footprint
        // tiles each position covers.
        game.playerX = x;
        game.playerY = y;
    }

    /** Whether the last frame holds s where drawText puts it: every pixel of the text's own colour. */
    static boolean shows(String s, int x, int y, int size, int anchor) {
        // The reference is drawn on black at the same 176x220 size as the screen, so the pixel
        // indices match the frame one to one.
        Image expected = Image.createImage(176, 220);
        Graphics g = expected.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        game.drawText(s, g, x, y, size, anchor);
        int[] want = new int[176 * 220];
        expected.getRGB(want, 0, 176, 0, 0, 176, 220);
        int matched = 0;
        for (int i = 0; i < want.length; i++) {
            // Only pixels drawText painted in the text colour are compared; the rest of the frame
            // may hold anything.
            if ((want[i] & 0xffffff) == 0x3f7fff) {
                // getRGB filled want row by row with scan length 176, so index i is the pixel at i
                // % 176, i / 176.
                if ((frame.getRGB(i % 176, i / 176) & 0xffffff) != 0x3f7fff) {
                    return false;
                }
                matched++;
            }
        }
        // Requires at least one text pixel, so a string that drew nothing cannot pass trivially.
        return matched > 0;
    }

    /** Length of the run of rgb pixels in the last frame from x along row y. */
    static int bar(int x, int y, int rgb) {
        int n = 0;
        // Stops at the first pixel of another colour or at the right edge; a non-matching start
        // pixel gives 0.
        while (x + n < frame.getWidth() && (frame.getRGB(x + n, y) & 0xffffff) == rgb) {
            n++;
        }
        return n;
    }

    static void assertMenuShows(String name, int speedBar, String maxBombs, int powerBar) {
        assertTrue(name, shows(name, 88, 47, 8, 65));
        // The speed and power bars are green runs starting at x 89 on rows 88 and 108.
        assertEquals(speedBar, bar(89, 88, 0xff00));
        assertTrue(shows("Max bombs:", 88, 94, 8, 24));
        assertTrue(maxBombs, shows(maxBombs, 89, 94, 8, 20));
        assertEquals(powerBar, bar(89, 108, 0xff00));
    }

    @Test
    public void startMakesTheCanvasCurrentFullScreenTicksAndShowsTheMenu() {
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        // full screen: the default device's whole 176x220 display, not the 176x176 normal canvas
        assertEquals(220, game.getHeight());
        // A 100 ms period means ten ticks a second, the centre of the range checked next.
        assertEquals(100, game.gameTimer.period);
        assertTrue("ticks in one second: " + ticksInOneSecond, ticksInOneSecond >= 7 && ticksInOneSecond <= 11);
        game.state = 1;
        game.playerIndex = 0;
        // One tick paints the menu into frame for the pixel checks below.
        tick(1);
        assertTrue(shows("BOOM", 88, 20, 16, 65));
        assertTrue(shows("Player select", 88, 33, 8, 65));
        assertTrue(shows("Speed:", 88, 84, 8, 24));
        assertTrue(shows("Power time:", 88, 104, 8, 24));
        // The first player's values: speed bar 50 px, five bombs, power bar 40 px.
        assertMenuShows("Alice", 50, "5", 40);
    }

    @Test
    public void upAndDownStepOncePerPressThroughThePlayersAndWrap() {
        game.state = 1;
        game.playerIndex = 0;
        // UP from index 0 wraps to 3, and three ticks still make only one step, so a press moves
        // one entry however long it waits.
        press(Canvas.UP);
        tick(3);
        assertEquals(3, game.playerIndex);
        assertMenuShows("Mark", 55, "4", 50);
        press(Canvas.DOWN);
        tick(1);
        assertEquals(0, game.playerIndex);
        press(Canvas.DOWN);
        tick(1);
        // The order is Alice 0, Lenny 1, Bob 2, Mark 3, cycling in both directions.
        assertMenuShows("Lenny", 45, "5", 50);
        press(Canvas.DOWN);
        tick(1);
        assertEquals(2, game.playerIndex);
        assertMenuShows("Bob", 40, "7", 60);
    }

    @Test
    public void fireOnTheMenuResetsBuildsDrawsScrollsAndStartsALevel() {
        game.state = 1;
        game.playerIndex = 0;
        game.score = 55;
        game.level = 3;
        game.random.setSeed(7);
        Graphics buffer = game.buffer.getGraphics();
        // Blacking the buffer first makes the later corner pixel check prove that the new map was
        // painted.
        buffer.setColor(0);
        buffer.fillRect(0, 0, 222, 150);
        press(Canvas.FIRE);
        // Fire leads to state 4, then 5, which resets score and level, then 10 once the map is
        // built, one tick per step.
        tick(1);
        assertEquals(4, game.state);
        tick(1);
        assertEquals(5, game.state);
        assertEquals(0, game.score);
        assertEquals(0, game.level);
        tick(1);
        assertEquals(10, game.state);

        byte[][] map = game.map;
        assertEquals(37, map.length);
        int walls = 0;
        for (int x = 0; x < 37; x++) {
            assertEquals(25, map[x].length);
            for (int y = 0; y < 25; y++) {
                int v = map[x][y];
                // Border tiles must be 1 to 3; tiles on every fourth column or row hold walls; all
                // other tiles are empty or a 4 or 5 block.
                if (x == 0 || y == 0 || x == 36 || y == 24) {
                    assertTrue("border " + x + "," + y, v >= 1 && v <= 3);
                } else if (x % 4 == 0 || y % 4 == 0) {
                    // wall arms and junctions, some turned to groups of 1 or 2
                    assertTrue("wall line " + x + "," + y, v >= 0 && v <= 3);
                    walls += v == 0 ? 0 : 1;
                } else {
                    // inside a cell: empty or a 4/5 block
                    assertTrue("cell " + x + "," + y, v == 0 || v == 4 || v == 5);
                }
            }
        }
        assertTrue(walls > 0);
        // Three tiles at each of the four corners, twelve in all, must hold 1.
        int[][] corners = {{0, 0}, {1, 0}, {0, 1}, {36, 24}, {36, 23}, {35, 24}, {36, 0}, {36, 1}, {35, 0}, {0, 24}, {0, 23}, {1, 24}};
        for (int[] c : corners) {
            assertEquals(1, map[c[0]][c[1]]);
        }
        assertTrue(game.bombCount >= 4 && game.bombCount < 14);
        // A single list across bombs and items also proves that no bomb and item share a tile.
        List<String> taken = new ArrayList<String>();
        for (int i = 0; i < game.bombCount; i++) {
            assertPlacedOnAnEmptyTile(game.bombX[i], game.bombY[i], taken);
            assertEquals(0, game.bombState[i]);
        }
        assertTrue(game.itemCount >= 2 && game.itemCount <= 5);
        for (int i = 0; i < game.itemCount; i++) {
            assertPlacedOnAnEmptyTile(game.itemX[i], game.itemY[i], taken);
            assertTrue(game.itemType[i] >= 0 && game.itemType[i] <= 3);
        }
        // paint drew the new map into the buffer: the corner tile of 1 is the outlined tile
        int[] corner = new int[1];
        game.buffer.getRGB(corner, 0, 1, 0, 0, 1, 1);
        // Tile 0,0 is a 1 corner tile, so its top-left buffer pixel carries the outline colour
        // 0x3fff7f.
        assertEquals(0x3fff7f, corner[0] & 0xffffff);

        StringBuilder states = new StringBuilder();
        int widest = 0;
        // Records each change of state once; the scroll must pass through 11, 12 and 13 before
        // play, state 2, begins.
        for (int i = 0; i < 200 && game.state != 2; i++) {
            tick(1);
            widest = Math.max(widest, game.scrollX);
            if (!states.toString().endsWith(" " + game.state)) {
                states.append(" ").append(game.state);
            }
        }
        assertEquals(" 11 12 13 2", states.toString());
        // 45 is the largest scrollX seen during the scroll; then the player starts at 3,117 with a
        // fuse of 120 ticks.
        assertEquals(45, widest);
        assertEquals(3, game.playerX);
        assertEquals(117, game.playerY);
        assertEquals(120, game.fuseTimer);
    }

    static void assertPlacedOnAnEmptyTile(int x, int y, List<String> taken) {
        // Placements stay off the border, were empty after the build and are unique.
        assertTrue(x + "," + y, x >= 1 && x <= 35 && y >= 1 && y <= 23);
        assertEquals(0, game.map[x][y]);
        assertFalse(taken.contains(x + "," + y));
        taken.add(x + "," + y);
    }

    @Test
    public void heldArrowMovesThePlayerBySpeedAndLeavesATrail() {
        emptyLevel();
        int right = game.getKeyCode(Canvas.RIGHT);
        game.keyPressed(right);
        tick(16);
        game.keyReleased(right);
        // 1 px a tick, 2 on the 10 of 16 ticks whose bit-reversed counter is under Alice's speed 10
        assertEquals(3 + 26, game.playerX);
        assertEquals(117, game.playerY);
        // Only row 22 gets the 5 trail over columns 2 to 6; the rows above and below stay empty.
        for (int x = 2; x <= 6; x++) {
            assertEquals(5, game.map[x][22]);
            assertEquals(0, game.map[x][21]);
            assertEquals(0, game.map[x][23]);
        }
    }

    @Test
    public void walkingOverLyingBombsTakesThemWhileUnderTheMax() {
        emptyLevel();
        game.bombCount = 2;
        // Both bombs lie in the player's footprint at 3,117; bomb 0 is taken first, which brings
        // the hand to Alice's maximum of 5.
        game.bombX[0] = 3;
        game.bombY[0] = 22;
        game.bombX[1] = 2;
        game.bombY[1] = 23;
        game.bombState[0] = 0;
        game.bombState[1] = 0;
        game.bombsInHand = 4;
        tick(1);
        assertEquals(-1, game.bombState[0]);
        assertEquals(5, game.bombsInHand);
        // Alice carries at most 5
        assertEquals(0, game.bombState[1]);
    }

    @Test
    public void itemsScoreOrStartTimersShownAsBarsThatCountDown() {
        emptyLevel();
        game.itemCount = 4;
        // All four items lie in the footprint, one of each type 0 to 3, so a single tick takes
        // them all.
        int[][] items = {{1, 21}, {2, 21}, {3, 21}, {1, 22}};
        for (int t = 0; t < 4; t++) {
            game.itemX[t] = items[t][0];
            game.itemY[t] = items[t][1];
            game.itemType[t] = t;
        }
        tick(1);
        assertEquals(10000, game.score);
        // each timer got Alice's power time 80, then counted down once in paint
        assertEquals(79, game.speedTimer);
        assertEquals(79, game.invincibleTimer);
        assertEquals(79, game.powerTimer);
        tick(2);
        // Two more ticks bring each timer to 77; each bar is half its timer, 77 >> 1 = 38 px, in
        // cyan, red and green on rows 212, 214 and 216.
        assertEquals(77 >> 1, bar(64, 212, 0xffff));
        assertEquals(77 >> 1, bar(64, 214, 0xff0000));
        assertEquals(77 >> 1, bar(64, 216, 0xff00));
        // taken once only
        tick(1);
        assertEquals(10000, game.score);

        // power freezes the flames and the fuse; invincibility keeps the fire from killing
        game.map[2][22] = -20;
        int fuse = game.fuseTimer;
        tick(3);
        assertEquals(-20, game.map[2][22]);
        assertEquals(fuse, game.fuseTimer);
        assertFalse(game.playerDead);
    }

    @Test
    public void fireDropsABombNearThePlayerOffTheBorderOnlyWithOneInHand() {
        emptyLevel();
        // With no bomb in hand Fire does nothing.
        press(Canvas.FIRE);
        tick(1);
        assertEquals(0, game.bombCount);
        assertEquals(0, game.bombsInHand);

        game.bombsInHand = 1;
        press(Canvas.FIRE);
        tick(1);
        assertEquals(0, game.bombsInHand);
        assertEquals(1, game.bombCount);
        // A dropped bomb gets state 1, unlike the 0 of bombs laid by the map build.
        assertEquals(1, game.bombState[0]);
        // footprint columns 1..3, rows 21..23
        assertTrue(game.bombX[0] >= 1 && game.bombX[0] <= 3);
        assertTrue(game.bombY[0] >= 21 && game.bombY[0] <= 23);

        // footprint on the top left border: drops land on 1..2, never on 0
        clearMap();
        placePlayer(-3, -9);
        game.bombsInHand = 20;
        // Twenty drops at the corner test the placement range many times; bombCount reaches 21
        // because clearMap leaves the earlier bomb in the arrays.
        for (int i = 0; i < 20; i++) {
            press(Canvas.FIRE);
            tick(1);
        }
        assertEquals(21, game.bombCount);
        for (int i = 1; i < 21; i++) {
            assertTrue(game.bombX[i] >= 1 && game.bombX[i] <= 2);
            assertTrue(game.bombY[i] >= 1 && game.bombY[i] <= 2);
        }
    }

    @Test
    public void theFuseLightsFireThatSpreadsStepsThroughColoursBurnsOutAndExplodesBombs() {
        emptyLevel();
        // Moves the player away from row 22 so the fire cannot reach or kill it.
        placePlayer(99, 63);
        // A row of 5s from column 3 to 10 carries the fire to the bomb at 11,21.
        for (int x = 3; x <= 10; x++) {
            game.map[x][22] = 5;
        }
        game.bombCount = 1;
        game.bombX[0] = 11;
        game.bombY[0] = 21;
        game.bombState[0] = 0;
        // At 1 the fuse runs out on the next tick, which lights the fuse tile at tileX, tileY.
        game.fuseTimer = 1;
        tick(1);
        assertTrue(game.map[game.tileX][game.tileY] < 0);

        List<Integer> colours = new ArrayList<Integer>();
        int[] pixel = new int[1];
        boolean exploded = false;
        // Runs until the bomb has exploded and tile 2,22 is empty again, giving up after 400
        // ticks.
        for (int i = 0; i < 400 && (game.map[2][22] != 0 || !exploded); i++) {
            // each tick adds the tiles that the last paint's flame pass burned
            int expected = game.score + game.flamesDrawn;
            tick(1);
            assertEquals(expected, game.score);
            if (!exploded && game.bombState[0] == -1) {
                exploded = true;
                // radius 4 at level 0, and as long a shake
                assertEquals(4, game.shakeAmount);
                // Radius 4 from 11,21 lights 14,21, three tiles away, but not 15,21, which lies
                // exactly on the circle.
                assertTrue(game.map[14][21] < 0);
                assertEquals(0, game.map[15][21]);
            }
            // With 6 px tiles the buffer pixel 15,135 is the centre of tile 2,22; each change of
            // its colour is recorded.
            game.buffer.getRGB(pixel, 0, 1, 2 * 6 + 3, 22 * 6 + 3, 1, 1);
            int rgb = pixel[0] & 0xffffff;
            if (colours.isEmpty() || colours.get(colours.size() - 1) != rgb) {
                colours.add(rgb);
            }
        }
        assertTrue(exploded);
        assertFalse(game.playerDead);
        assertEquals(0, game.map[2][22]);
        // The tile's last five colours must be this fade ending in black.
        assertEquals(Arrays.asList(0xcf3f00, 0xcf0000, 0x7f3f00, 0x7f0000, 0x000000), colours.subList(colours.size() - 5, colours.size()));
    }

    @Test
    public void fireKillsThePlayerThenGameOverAndFireGoesBackToTheMenu() {
        emptyLevel();
        // the fuse lights the tile inside the player's footprint
        game.fuseTimer = 1;
        // The first tick lights the fuse tile and the second kills the player standing on it.
        tick(2);
        assertTrue(game.playerDead);
        tickUntilState(16, 200);
        assertTrue(shows("GAME OVER", 88, 80, 16, 65));
        assertTrue(shows("Score:" + game.score, 88, 130, 8, 65));
        // State 16 holds without input; only Fire held through a tick moves on to 17, and one more
        // tick returns to the menu.
        tick(3);
        assertEquals(16, game.state);
        holdFireForATick();
        assertEquals(17, game.state);
        tick(1);
        assertEquals(1, game.state);
    }

    /** Ends a round at the exit on an empty map holding one leftover tile; returns the last tick's score gain. */
    static int endRound(byte leftover) {
        emptyLevel();
        // footprint at tile 33,1
        placePlayer(195, -3);
        // Standing on the exit for one tick sets levelComplete.
        tick(1);
        assertTrue(game.levelComplete);
        // Clearing leaves only the leftover tile to judge the bonus on; the fuse then ends the
        // round.
        clearMap();
        game.map[20][10] = leftover;
        game.fuseTimer = 1;
        int gain = 0;
        for (int i = 0; i < 200 && game.state == 2; i++) {
            int score = game.score;
            tick(1);
            // Only the gain of the tick that ends the round is kept, which is where the bonus is
            // paid.
            gain = game.score - score;
        }
        assertEquals(14, game.state);
        assertEquals(1, game.level);
        return gain;
    }

    @Test
    public void reachingTheExitEndsTheRoundWithTheBonusAndFireBuildsTheNextLevel() {
        assertEquals(10000, endRound((byte) 0));
        assertTrue(shows("ROUND OVER", 88, 80, 16, 65));
        assertTrue(shows("Burn all bonus: 10000", 88, 100, 8, 65));
        assertTrue(shows("Score:" + game.score, 88, 130, 8, 65));
        byte[][] oldMap = game.map;
        // Fire leads to 15, then through the same build states 5 and 10 as a new game, but the
        // level stays 1 and the map array is replaced.
        holdFireForATick();
        assertEquals(15, game.state);
        tick(1);
        assertEquals(5, game.state);
        tick(1);
        assertEquals(10, game.state);
        assertNotSame(oldMap, game.map);
        assertEquals(1, game.level);
    }

    @Test
    public void theBonusIsNotPaidWhileATileHoldsTwoToFive() {
        // Each value 2 to 5 runs a whole round through endRound, and none earns the bonus.
        for (byte leftover = 2; leftover <= 5; leftover++) {
            assertEquals(0, endRound(leftover));
            assertFalse(game.bonusCleared);
            assertFalse(shows("Burn all bonus: 10000", 88, 100, 8, 65));
        }
    }

    @Test
    public void starOrHidingTheCanvasPausesPlayAndStarResumes() throws Exception {
        emptyLevel();
        // Star switches play into state 18 at once, before any tick.
        game.keyPressed(Canvas.KEY_STAR);
        game.keyReleased(Canvas.KEY_STAR);
        assertEquals(18, game.state);
        int right = game.getKeyCode(Canvas.RIGHT);
        game.keyPressed(right);
        int fuse = game.fuseTimer;
        // While paused a held arrow does not move the player and the fuse does not run.
        tick(3);
        assertEquals(3, game.playerX);
        assertEquals(fuse, game.fuseTimer);
        assertTrue(shows("PAUSE", 88, 210, 8, 17));
        game.keyPressed(Canvas.KEY_STAR);
        game.keyReleased(Canvas.KEY_STAR);
        assertEquals(2, game.state);
        // The arrow, still held, moves the player on the first tick after resuming.
        tick(1);
        game.keyReleased(right);
        assertTrue(game.playerX > 3);

        // Showing another screen pauses the game from the display thread, so the test polls for up
        // to three seconds.
        Display.getDisplay(midlet).setCurrent(new Form("away"));
        for (int i = 0; i < 300 && game.state != 18; i++) {
            Thread.sleep(10);
        }
        assertEquals(18, game.state);
        Display.getDisplay(midlet).setCurrent(game);
        waitUntilShown(game);
        assertEquals(18, game.state);
        Form call = new Form("call");
        Display.getDisplay(midlet).setCurrent(call);
        waitUntilShown(call);
        // Coming back to the canvas, after any screen, leaves the game paused; only star resumes
        // it.
        Display.getDisplay(midlet).setCurrent(game);
        waitUntilShown(game);
        assertEquals(18, game.state);
        game.keyPressed(Canvas.KEY_STAR);
        game.keyReleased(Canvas.KEY_STAR);
        assertEquals(2, game.state);
    }

    /** One 1-px step right from footprint 5,12, whose right side probes column 8, rows 12..14. */
    static void stepRightPast(int row, byte tile) {
        clearMap();
        placePlayer(27, 63);
        game.map[8][row] = tile;
        // Pinning the counter keeps the step at 1 px, since held movement otherwise takes 2 px on
        // some ticks.
        game.frameCounter = 15;
        game.movePlayer(1);
    }

    @Test
    public void movePlayerIsBlockedByOneToThreeSlidesRoundCornersAndStaysInTheClamps() {
        emptyLevel();
        // burning tiles do not kill while invincible; movePlayer alone does not count it down
        game.invincibleTimer = 100;
        for (byte tile : new byte[] {1, 2, 3, 4, 5, -8}) {
            stepRightPast(13, tile);
            // Tiles 1 to 3 block the step; 4, 5 and burning tiles let it through to 28.
            assertEquals("tile " + tile, tile >= 1 && tile <= 3 ? 27 : 28, game.playerX);
            assertEquals(63, game.playerY);
        }
        // one solid tile at an end of the side slides one pixel away from it
        stepRightPast(12, (byte) 3);
        assertEquals(27, game.playerX);
        assertEquals(64, game.playerY);
        stepRightPast(14, (byte) 3);
        assertEquals(62, game.playerY);

        clearMap();
        placePlayer(-3, -9);
        // Moves from the two clamp corners leave the position unchanged.
        game.movePlayer(3);
        game.movePlayer(0);
        assertEquals(-3, game.playerX);
        assertEquals(-9, game.playerY);
        placePlayer(201, 123);
        game.movePlayer(1);
        game.movePlayer(2);
        assertEquals(201, game.playerX);
        assertEquals(123, game.playerY);
    }

    @Test
    public void explodeLightsOnlyTheTilesStrictlyInsideItsCircleAndMinusFourAfterDeath() {
        emptyLevel();
        clearMap();
        // Radius 2 centred on 10,10 lights only the 3x3 block: its corners are sqrt 2 away, but
        // 12,10 is 2 away, not strictly inside.
        game.explode(2, 10, 10, game.bufferGraphics);
        assertEquals(2, game.shakeAmount);
        int lit = 0;
        for (int x = 0; x < 37; x++) {
            for (int y = 0; y < 25; y++) {
                if (game.map[x][y] < 0) {
                    lit++;
                    assertTrue(Math.abs(x - 10) <= 1 && Math.abs(y - 10) <= 1);
                    // Each lit value, negated, is 16 plus some of the bits 4, 8 and 32.
                    assertEquals(0, (-game.map[x][y] - 16) & ~0x2c);
                }
            }
        }
        assertEquals(9, lit);
        // cells off the grid are skipped
        clearMap();
        // Lighting near 0,0 must skip the cells outside the grid, not fail on them.
        game.explode(2, 0, 0, game.bufferGraphics);
        assertTrue(game.map[0][0] < 0 && game.map[1][1] < 0);

        clearMap();
        game.playerDead = true;
        // After death radius 3 writes -4 over the whole 5x5 block, since its corners are sqrt 8
        // away, under 3; 23,10 is exactly 3 away and stays 0.
        game.explode(3, 20, 10, game.bufferGraphics);
        for (int x = 18; x <= 22; x++) {
            for (int y = 8; y <= 12; y++) {
                assertEquals(-4, game.map[x][y]);
            }
        }
        assertEquals(0, game.map[23][10]);
    }

    @Test
    public void aBurnedOutTileSpreadsTwoAndFourAsMinusFourAndThreeAndFiveAsBurning() {
        emptyLevel();
        clearMap();
        game.map[10][10] = -1;
        game.map[9][10] = 2;
        game.map[11][10] = 4;
        game.map[10][9] = 3;
        game.map[10][11] = 5;
        game.map[9][9] = 1;
        game.map[11][9] = 0;
        game.map[9][11] = -8;
        game.map[11][11] = 5;
        // the sweep starts at 10,10 and stops after advancing that one tile
        game.wipePhase = 0;
        game.wipeX = 5;
        game.wipeY = 5;
        game.flameProgress = 34;
        game.drawFlames(game.bufferGraphics);
        assertEquals(1, game.flamesDrawn);
        // The burned-out tile is cleared; 2 and 4 neighbours get -4, while 1, 0 and burning tiles
        // stay as they were.
        assertEquals(0, game.map[10][10]);
        assertEquals(-4, game.map[9][10]);
        assertEquals(-4, game.map[11][10]);
        assertEquals(1, game.map[9][9]);
        assertEquals(0, game.map[11][9]);
        assertEquals(-8, game.map[9][11]);
        // 3 and 5 neighbours, diagonals included, start burning with values in the range explode
        // uses.
        for (int[] c : new int[][] {{10, 9}, {10, 11}, {11, 11}}) {
            int v = -game.map[c[0]][c[1]];
            assertTrue(v >= 16 && v <= 60 && ((v - 16) & ~0x2c) == 0);
        }
    }

    @Test
    public void gameTimerSkipsATickWhileThePreviousOneRuns() {
        game.state = 1;
        game.playerIndex = 0;
        press(Canvas.DOWN);
        int frames = game.frameCounter;
        // With running set, run() returns at once: no frame counted and the pending press
        // untouched.
        game.gameTimer.running = true;
        tick(1);
        assertEquals(0, game.playerIndex);
        assertEquals(frames, game.frameCounter);
        game.gameTimer.running = false;
        // Once the flag clears, the next tick still acts on the earlier DOWN press.
        tick(1);
        assertEquals(1, game.playerIndex);
    }
}
