/*
 * Drives the one SoftKeyController with touches and updates, then reads Game's key table, the
 * selection and the controller's queries. Keys, selections and countdowns are checked after
 * update, so every touch helper calls it. Game, Player, Menu and TouchInput keep their state in
 * statics, so resetGame puts back each field a test changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of the controller, one test each, then the rules they rest on. There is one controller
 * for the run: each test enters its screen through screen 28 and ends its touches and countdowns.
 */
public class SoftKeyControllerTest {
    /**
     * JUnit makes a new test object for every test, so this runs before each one.
     */
    private final SoftKeyController c = SoftKeyController.getInstance(new Game());

    @After
    public void resetGame() {
        Settings.rotated = false;
        TouchInput.altLayout = false;
        Game.autoPlay = false;
        Game.confirmMode = false;
        Game.confirmResult = 0;
        Game.leftOnly = false;
        Game.showLastMainItem = false;
        Game.lookupTable = new int[0];
        Game.popup = null;
        Game.hasQueue = false;
        Game.queuedKeys = new int[1];
        // A new Player resets kind, flags, busy and stats, but not Player's statics, which the
        // next lines clear.
        Game.player = new Player();
        Player.starButtonVisible = false;
        Player.zeroButtonVisible = false;
        Menu.scrollOffset = 0;
        Menu.itemCount = 0;
    }

    private void show(int state, boolean confirm) {
        // The update at screen 28 with no prompt makes the target a change of screen, even when a
        // test shows the same screen twice, as the screen 18 test does after setting leftOnly.
        Game.state = 28;
        Game.confirmMode = false;
        c.update();
        Game.state = state;
        Game.confirmMode = confirm;
        c.update();
    }

    private void show(int state) {
        show(state, false);
    }

    private void press(int x, int y) {
        c.pressAt(x, y);
        c.update();
    }

    private void drag(int x, int y) {
        c.dragTo(x, y);
        c.update();
    }

    private void release(int x, int y) {
        c.releaseAt(x, y);
        c.update();
    }

    /**
     * Taps (x, y) and checks that key is sent: on that update, or on the fifth after it when
     * delayed. It is up again on the next update.
     */
    private void assertTapSends(int key, int x, int y, boolean delayed) {
        press(x, y);
        release(x, y);
        if (delayed) {
            assertSentAfterCountdown(key);
            return;
        }
        // An undelayed tap is a pulse: down on the release's update and up on the next.
        assertTrue(Game.isKeyDown(key));
        c.update();
        assertFalse(Game.isKeyDown(key));
    }

    /**
     * Checks that key goes down on the fifth update from now and up on the next.
     */
    private void assertSentAfterCountdown(int key) {
        for (int i = 0; i < 5; i++) {
            assertFalse(Game.isKeyDown(key));
            c.update();
        }
        assertTrue(Game.isKeyDown(key));
        c.update();
        assertFalse(Game.isKeyDown(key));
    }

    private void assertNoKeyDown() {
        int[] keys = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -6, -7};
        for (int i = 0; i < keys.length; i++) {
            assertFalse("key " + keys[i], Game.isKeyDown(keys[i]));
        }
    }

    // 1
    @Test
    public void touchInputTurnsRawPointsWhenRotated() {
        show(28);
        c.dragTo(30, 40);
        assertEquals(30, Game.dragX);
        assertEquals(40, Game.dragY);
        Settings.rotated = true;
        c.pressAt(100, 50);
        assertTrue(SoftKeyController.isPressing());
        assertTrue(TouchInput.down);
        c.dragTo(120, 60);
        assertTrue(SoftKeyController.isDragging());
        assertEquals(120, TouchInput.x);
        assertEquals(60, TouchInput.y);
        // Rotated, raw (120, 60) becomes (60, 240 − 120) = (60, 120) for the game, while
        // TouchInput keeps the raw point.
        assertEquals(60, Game.dragX);
        assertEquals(120, Game.dragY);
        c.releaseAt(120, 60);
        assertFalse(TouchInput.down);
        assertFalse(SoftKeyController.isPressing() || SoftKeyController.isDragging());
    }

    // 2
    @Test
    public void tapAnywhereScreensSend53() {
        int[] states = new int[]{3, 4, 24, 27};
        for (int i = 0; i < states.length; i++) {
            show(states[i]);
            assertTapSends(53, 10, 10, false);
        }
    }

    // 3
    @Test
    public void confirmPromptsChooseBoxAndSend53AfterCountdown() {
        int[] states = new int[]{3, 6, 8, 12};
        for (int i = 0; i < states.length; i++) {
            show(states[i], true);
            // In a prompt, (150, 127) lies in the box of choice 1 and (250, 127) in that of choice
            // 0; leaving both gives -1.
            press(150, 127);
            assertEquals(1, Game.confirmChoice);
            drag(250, 127);
            assertEquals(0, Game.confirmChoice);
            drag(10, 10);
            assertEquals(-1, Game.confirmChoice);
            drag(250, 127);
            assertTapSends(53, 250, 127, true);
        }
    }

    // 4
    @Test
    public void mainMenuSelectsEntryAndSends53AfterCountdown() {
        show(8);
        // Item 1 is element 3 of layout 19, anchored at (216, 22 + 3 × 18) = (216, 76); item 2,
        // element 5, gives y 112.
        press(216, 76);
        assertEquals(1, Menu.selected);
        assertTrue(SoftKeyController.inSelection);
        drag(30, 150);
        assertEquals(-1, Menu.selected);
        drag(216, 112);
        assertEquals(2, Menu.selected);
        release(216, 112);
        assertFalse(SoftKeyController.inSelection);
        assertSentAfterCountdown(53);
        assertTapSends(-7, 400, 225, true);
    }

    // 5
    @Test
    public void saveSlotsSelectRowsAndScroll() {
        show(12);
        assertTapSends(50, 200, 20, false);
        assertTapSends(56, 200, 180, false);
        // Row 2 of layout 6 is element 5, with y 126 to 154 and x 166 to 266, so (216, 140) hits
        // it.
        assertTapSends(53, 216, 140, true);
        assertEquals(2, Menu.selected);
    }

    // 6
    @Test
    public void carouselButtonsSoftkeysAndSwipe() {
        show(7);
        // On screen 7 the arrows, the centre and the right softkey wait for the countdown; only
        // the left softkey is sent at once.
        assertTapSends(52, 20, 120, true);
        assertTapSends(54, 410, 120, true);
        assertTapSends(53, 200, 140, true);
        assertTapSends(-7, 400, 225, true);
        assertTapSends(-6, 30, 225, false);
        press(300, 50);
        // A leftward drag of 150 holds 54, a return of 10 keeps it, and release lets go; a
        // rightward drag holds 52.
        drag(150, 50);
        assertTrue(Game.isKeyDown(54));
        drag(160, 50);
        assertTrue(Game.isKeyDown(54));
        release(160, 50);
        assertFalse(Game.isKeyDown(54));
        press(150, 50);
        drag(300, 50);
        assertTrue(Game.isKeyDown(52));
        release(300, 50);
        assertFalse(Game.isKeyDown(52));
    }

    // 7
    @Test
    public void arrowScreensSendLeftAndRight() {
        show(15);
        // A later test shows the right arrow's slot runs from x 402 to 426 and y 120 to 160, both
        // edges inside, matching ArrowButton's 24×40.
        assertTapSends(52, 15, 140, false);
        assertTapSends(54, 414, 140, false);
        assertTapSends(-7, 400, 225, true);
    }

    // 8
    @Test
    public void inGamePadHoldsSectorKeyAndFireButtonHolds53() {
        show(17);
        // x, y, the sector's key and its digit
        int[] sectors = new int[]{120, 175, 54, 5, 105, 215, 57, 8, 65, 235, 56, 7, 25, 215, 55, 6,
                10, 175, 52, 4, 25, 135, 49, 1, 65, 115, 50, 2, 105, 135, 51, 3};
        // The points sit around (65, 175), going clockwise from (55, 0); the keys are the keypad
        // digits around 5, and the digit numbers the eight sectors 1 to 8 in keypad reading order.
        press(120, 175);
        for (int i = 0; i < sectors.length; i += 4) {
            drag(sectors[i], sectors[i + 1]);
            assertEquals(sectors[i + 2], c.getDirectionKey());
            assertTrue("key " + sectors[i + 2], Game.isKeyDown(sectors[i + 2]));
            // Index i − 2, wrapping to 30 for the first row, is the previous sector's key, which
            // moving on must let go.
            assertFalse(Game.isKeyDown(sectors[(i + sectors.length - 2) % sectors.length]));
            assertEquals(sectors[i + 3], SoftKeyController.getSelectedDigit());
        }
        // Through the dead zone and back to the same sector presses it again.
        drag(65, 175);
        assertFalse(Game.isKeyDown(51));
        drag(105, 135);
        assertTrue(Game.isKeyDown(51));
        // Off the pad, at (200, 100), no key is held; (340, 200) is the fire button, held only
        // while touched.
        drag(200, 100);
        assertNoKeyDown();
        drag(340, 200);
        assertTrue(Game.isKeyDown(53));
        release(340, 200);
        assertFalse(Game.isKeyDown(53));
        assertTapSends(-6, 20, 50, true);
    }

    // 9
    @Test
    public void autoPlayGridHoldsCellKeys() {
        Game.autoPlay = true;
        show(17);
        // A 3×3 grid of 144×80 cells over the screen; each point is a cell's centre, the keys run
        // 49 to 57 in reading order, and the centre cell gives none.
        int[] cells = new int[]{72, 40, 49, 216, 40, 50, 360, 40, 51, 72, 120, 52,
                360, 120, 54, 72, 200, 55, 216, 200, 56, 360, 200, 57};
        press(216, 120);
        for (int i = 0; i < cells.length; i += 3) {
            drag(cells[i], cells[i + 1]);
            assertTrue("cell key " + cells[i + 2], Game.isKeyDown(cells[i + 2]));
            drag(216, 120);
            assertNoKeyDown();
        }
        drag(72, 40);
        release(72, 40);
        assertNoKeyDown();
    }

    // 10
    @Test
    public void scrollingTextFollowsVerticalDrag() {
        show(18);
        press(200, 150);
        // Direction counts from the press point at y 150: above it scrolls up, below it down, and
        // back at 150 neither.
        drag(200, 100);
        assertTrue(Game.scrollUp);
        assertFalse(Game.scrollDown);
        drag(200, 180);
        assertTrue(Game.scrollDown);
        assertFalse(Game.scrollUp);
        drag(200, 150);
        assertFalse(Game.scrollUp || Game.scrollDown);
        drag(200, 100);
        release(200, 100);
        assertFalse(Game.scrollUp || Game.scrollDown);
        assertTapSends(-7, 400, 225, true);
        // With leftOnly, screen 18's softkey is the left one, sent at once.
        Game.leftOnly = true;
        show(18);
        assertTapSends(-6, 30, 225, false);
    }

    // 11
    @Test
    public void softkeyScreensAndScreensWithoutControls() {
        show(20);
        // Screen 20 delays both softkeys; screen 21 delays only the left one.
        assertTapSends(-6, 30, 225, true);
        assertTapSends(-7, 400, 225, true);
        show(21);
        assertTapSends(-6, 30, 225, true);
        assertTapSends(-7, 400, 225, false);
        int[] states = new int[]{28, 2};
        for (int i = 0; i < states.length; i++) {
            show(states[i]);
            press(30, 225);
            assertNoKeyDown();
            release(30, 225);
            assertNoKeyDown();
        }
    }

    // 12
    @Test
    public void whatTheGameDrawsFrom() {
        show(4);
        press(10, 10);
        // Slot 5 still reads pressed on the release's update and clears on the one after.
        assertTrue(c.isSlotPressed(5));
        release(10, 10);
        assertTrue(c.isSlotPressed(5));
        c.update();
        assertFalse(c.isSlotPressed(5));
        assertFalse(SoftKeyController.menuActive);
        show(8);
        press(216, 40);
        release(216, 40);
        // (216, 40) is item 0 of the main menu (element 1: 22 + 18); during its countdown the
        // blink alternates, on first.
        boolean[] blink = new boolean[]{true, false, true, false, true, false};
        for (int i = 0; i < blink.length; i++) {
            assertEquals("blink on update " + i, blink[i], c.isBlinkOn());
            c.update();
        }
        show(17);
        assertTrue(SoftKeyController.menuActive);
        press(20, 175);
        // (20, 175) falls in region 10000; a later test shows x 0 does not, as region edges count
        // outside.
        assertTrue(c.isRegionHit(10000));
        release(20, 175);
        assertFalse(c.isRegionHit(10000));
    }

    // 13
    @Test
    public void gamePlacesAndRemovesButtons() {
        show(4);
        c.clearSlot(5);
        press(10, 10);
        release(10, 10);
        assertNoKeyDown();
        // Mode 0 holds the key while touched, mode 1 sends a tap pulse, and mode 2 sends a
        // one-update pulse only on a drag.
        c.setButton(2, 100, 100, 50, 50, 0);
        press(120, 120);
        assertTrue(Game.isKeyDown(50));
        release(120, 120);
        assertFalse(Game.isKeyDown(50));
        c.setButton(2, 100, 100, 50, 50, 1);
        assertTapSends(50, 120, 120, false);
        c.setButton(2, 100, 100, 50, 50, 2);
        press(120, 120);
        assertFalse(Game.isKeyDown(50));
        drag(125, 125);
        assertTrue(Game.isKeyDown(50));
        c.update();
        assertFalse(Game.isKeyDown(50));
    }

    @Test
    public void directionSectorsDeadZoneAndVerticalOffsets() {
        show(17);
        // x, y and the key: purely vertical offsets, the slope limits and the dead zone's edges
        int[] points = new int[]{65, 235, 56, 65, 115, 50, 125, 202, 54, 125, 203, 57,
                90, 229, 57, 90, 230, 56, 85, 175, 54, 84, 194, -9999, 46, 156, -9999};
        // Around (65, 175): offset (60, 27) is right but (60, 28) down-right, (25, 54) down-right
        // but (25, 55) down; (20, 0) is right, while (19, 19) and (−19, −19) lie in the dead zone,
        // read as -9999.
        for (int i = 0; i < points.length; i += 3) {
            press(points[i], points[i + 1]);
            assertEquals("at " + points[i] + ", " + points[i + 1], points[i + 2], c.getDirectionKey());
            release(points[i], points[i + 1]);
        }
    }

    @Test
    public void padHoldsFacingSideAfterHalfSecondInDeadZone() throws InterruptedException {
        // Flag bit 0 marks the player as facing left.
        Game.player.flags = 1;
        show(17);
        press(65, 175);
        c.update();
        assertNoKeyDown();
        // Over half a second still in the dead zone makes the pad hold the facing side's key.
        Thread.sleep(520);
        c.update();
        assertTrue(Game.isKeyDown(52));
        assertFalse(Game.isKeyDown(54));
        release(65, 175);
        assertNoKeyDown();
        assertFalse(Game.holdActive || Game.holdLeft);
    }

    @Test
    public void inGameButtonsFollowPlayerAndGameFlags() {
        show(17);
        // On plain screen 17 the bottom-right corner has no button; a visible popup puts the right
        // softkey there.
        press(400, 225);
        release(400, 225);
        assertNoKeyDown();
        Game.popup = new Popup();
        Game.popup.visible = true;
        assertTapSends(-7, 400, 225, true);
        Game.popup = null;
        Game.player.busy = true;
        // While the player is busy the right softkey answers at (400, 15); when it can interact
        // and is ready, at (400, 185).
        assertTapSends(-7, 400, 15, true);
        Game.player.busy = false;
        Game.player.canInteract = true;
        Game.player.ready = true;
        assertTapSends(-7, 400, 185, true);
        Game.player.canInteract = false;
        Player.starButtonVisible = true;
        assertTapSends(42, 400, 200, false);
        Player.starButtonVisible = false;
        // With stats[21] at 10, a button at (400, 100) sends 48.
        Game.player.stats[21] = 10;
        assertTapSends(48, 400, 100, false);
        Game.hasQueue = true;
        Game.queuedKeys[0] = 3;
        press(340, 200);
        assertNoKeyDown();
        release(340, 200);
        Game.hasQueue = false;
        Game.player.kind = 56;
        Game.lookupTable = new int[]{16416, 0, 100, 15, 2};
        // Kind 56 plus this lookup row makes the fire button act as setButton's mode 2: down only
        // when dragged, up on the next update.
        press(340, 200);
        assertFalse(Game.isKeyDown(53));
        drag(345, 205);
        assertTrue(Game.isKeyDown(53));
        c.update();
        assertFalse(Game.isKeyDown(53));
        release(345, 205);
    }

    @Test
    public void slotEdgesCountInsideButPadGridAndRegionEdgesOutside() {
        show(15);
        assertTapSends(54, 402, 120, false);
        assertTapSends(54, 426, 160, false);
        show(17);
        press(0, 175);
        assertFalse(c.isRegionHit(10000));
        release(0, 175);
        Game.autoPlay = true;
        show(17);
        // x 144 is the border between the first two grid cells, and gives no key.
        press(144, 40);
        assertNoKeyDown();
        release(144, 40);
        show(8);
        // x 266 is the right edge of the 100-wide icon centred at 216, and counts outside.
        press(266, 40);
        assertEquals(-1, Menu.selected);
        release(266, 40);
        assertEquals(-1, Menu.selected);
    }

    @Test
    public void menuScreensLayOutTheirEntries() {
        Menu.itemCount = 7;
        show(6);
        press(110, 200);
        assertEquals(6, Menu.selected);
        release(110, 240);
        // Layout 4 ends at x 116 + 200 = 316, so (340, 20) misses it; the touch layout 5 reaches
        // 130 + 220 = 350 and selects item 0.
        press(340, 20);
        assertEquals(-1, Menu.selected);
        release(340, 20);
        TouchInput.altLayout = true;
        show(6);
        press(340, 20);
        assertEquals(0, Menu.selected);
        release(340, 0);
        show(8);
        // Item 4 of the main menu is element 9, at y 22 + 9 × 18 = 184.
        press(216, 184);
        assertEquals(-1, Menu.selected);
        release(216, 184);
        Game.showLastMainItem = true;
        show(8);
        press(216, 184);
        assertEquals(4, Menu.selected);
        release(216, 0);
        // The heights 60, 70 and 80 match element 1's anchors in layouts 20 (40 + 20), 21 (45 +
        // 25) and 22 (60 + 20).
        int[] screens = new int[]{13, 87, 10, 70, 14, 70, 11, 60, 22, 80, 23, 80};
        for (int i = 0; i < screens.length; i += 2) {
            show(screens[i]);
            press(216, screens[i + 1]);
            assertEquals("screen " + screens[i], 0, Menu.selected);
            release(216, 0);
        }
    }

    @Test
    public void releaseSendsKeyOfRegionTouchedWhateverTheScrollOffset() {
        Menu.scrollOffset = 18;
        show(12);
        assertTapSends(53, 216, 140, true);
        // The selection adds the scroll offset to row 2: 18 + 2 = 20.
        assertEquals(20, Menu.selected);
    }

    @Test
    public void countdownEndsBeforeTheNextScreenIsLaidOut() {
        show(8);
        press(216, 40);
        release(216, 40);
        // The screen changes mid-countdown without show; the pending 53 still arrives, and after
        // it screen 4's tap-anywhere sends at once.
        Game.state = 4;
        assertSentAfterCountdown(53);
        assertTapSends(53, 10, 10, false);
    }

    @Test
    public void mainMenuConfirmWithoutResultSends53AtOnce() {
        // With confirmResult -1, the prompt on screen 8 takes a tap anywhere as 53 at once.
        Game.confirmResult = -1;
        show(8, true);
        assertTapSends(53, 10, 10, false);
    }
}
