/**
 * Turns touch input into digit, '#', '*' and softkey presses sent to a Game. pressAt, dragTo and
 * releaseAt store a cursor point and the static gestureState. update, run once per frame, rebuilds
 * the touch layout whenever Game.state or confirm mode changes, then hit-tests the cursor against
 * three tables: soft-key slots in keySlots, menu regions in regionData and id-tagged areas in
 * hitRegions. Hits reach the game through pressKey and releaseKey, with releases usually deferred
 * to the next update by scheduleRelease and some presses deferred by a frame countdown. Static
 * fields such as gestureState, menuActive and inSelection share gesture and selection state with
 * other classes, and getInstance keeps a single controller.
 */
public final class SoftKeyController {
    private int dragCount = 0;
    private int releaseCount = 0;
    /**
     * lastState and lastFlag hold the Game.state and confirm-mode flag (1 or 0) seen by the
     * previous update; starting at -1 makes the first update count as a state change.
     */
    private int lastState = -1;
    private int lastFlag = -1;
    private int lastSubState = -1;
    /**
     * True only on the update where a new state was detected; each state case in update builds its
     * buttons and regions only then.
     */
    private boolean stateChanged = true;
    /**
     * One flag per keySlots row, set by scheduleRelease and consumed together with releasePending
     * at the start of the next update, which releases that row's key.
     */
    private boolean[] slotReleased = new boolean[14];
    private boolean releasePending = false;
    /**
     * delayActive, delayFrames and delayType describe a pending press counted down by update: type
     * 1 fires a slot using delayedSlot, delayedSlotState and delayAction, type 2 fires delayedKey
     * from a menu region.
     */
    private boolean delayActive = false;
    /**
     * Starts at -1; isBlinkOn tests its parity, and in Java -1 % 2 is -1, so blinking reads false
     * until a countdown starts.
     */
    private int delayFrames = -1;
    private int delayType = 0;
    private boolean setupDone = false;
    /**
     * One row per soft key, indexed as the trailing comments show. Columns: 0 to 3 the touch
     * rectangle x, y, width, height; 4 the key code sent; 5 the state, 0 off, 1 shown, 2 held
     * under the finger; 6 the type, 0 held while touched, 1 fires on lift, 2 fires on drag; 7 the
     * countdown used before a type 1 or 2 press fires. A state change zeroes every column except
     * 4.
     */
    private int[][] keySlots = new int[][]{
            {-1, -1, -1, -1, 48, 0, 0, 0},  // 0  '0'
            {-1, -1, -1, -1, 49, 0, 0, 0},  // 1  '1'
            {-1, -1, -1, -1, 50, 0, 0, 0},  // 2  '2'
            {-1, -1, -1, -1, 51, 0, 0, 0},  // 3  '3'
            {-1, -1, -1, -1, 52, 0, 0, 0},  // 4  '4'
            {-1, -1, -1, -1, 53, 0, 0, 0},  // 5  '5'
            {-1, -1, -1, -1, 54, 0, 0, 0},  // 6  '6'
            {-1, -1, -1, -1, 55, 0, 0, 0},  // 7  '7'
            {-1, -1, -1, -1, 56, 0, 0, 0},  // 8  '8'
            {-1, -1, -1, -1, 57, 0, 0, 0},  // 9  '9'
            {-1, -1, -1, -1, 35, 0, 0, 0},  // 10 '#'
            {-1, -1, -1, -1, 42, 0, 0, 0},  // 11 '*'
            {-1, -1, -1, -1, -6, 0, 0, 0},  // 12 left softkey
            {-1, -1, -1, -1, -7, 0, 0, 0}   // 13 right softkey
    };
    private int delayedSlot = -1;
    private int delayedSlotState = -1;
    private int delayAction = 0;
    /**
     * pressedSlot and pressedTimer let isSlotPressed report a slot that just fired for one more
     * frame: markPressed sets the timer to 1 and the next handleSlotHits counts it down to 0 and
     * clears the slot.
     */
    private int pressedSlot = -1;
    private int pressedTimer = 0;
    /**
     * Public flag that findHitRegion sets while a finger presses or drags over a menu region and
     * clears when the finger lifts on that same region.
     */
    public static boolean inSelection = false;
    /**
     * Number of entries in regionData; addRegion caps it at 20.
     */
    private int regionCount;
    /**
     * Menu regions packed five ints each: x, y, width, height and the key code to send; 100 ints
     * hold the 20 regions addRegion allows.
     */
    private int[] regionData = new int[100];
    /**
     * Index of the region last pressed or dragged on, scroll offset included outside confirm mode,
     * or -1; a lift only fires a key when it lands on this same index.
     */
    private int lastRegion;
    /**
     * Countdown length before a menu region's key is sent; 0 sends it at once. clearRegions resets
     * it to 0.
     */
    private int regionDelay = 0;
    private int delayedKey = 0;
    /**
     * Id-tagged touch areas, six ints each: id, x, y, width, height and flags (1 active, 2
     * visible, 4 touched this frame). At most 20 entries, kept sorted by id for the binary search
     * in isRegionHit.
     */
    private int[] hitRegions = new int[120];
    private int hitRegionCount = 0;
    /**
     * Gesture state seen by the previous processTouch, -9999 until the first; it lets the idle
     * case clear the touched flags only once.
     */
    private int lastPhase = -9999;
    /**
     * touchX and touchY copy the cursor on each processTouch call that has regions to test, and
     * getDirectionKey measures from them; startX and startY hold where the current drag began.
     */
    private int touchX = -9999;
    private int startX = -9999;
    private int touchY = -9999;
    private int startY = -9999;
    /**
     * Index into hitRegions of the region under the finger this frame, or -1; update compares it
     * with lastHoverIndex to run releaseHold when the finger leaves a region.
     */
    private int hoverIndex = -1;
    private int lastHoverIndex = -1;
    /**
     * Id, not index, of the region a lift landed on, or -1; update runs releaseHold for it and
     * clears it.
     */
    private int releasedRegion = -1;
    /**
     * Offset of the touch from where the drag began, -9999 while no drag is tracked; reset on
     * every lift and on entering state 17.
     */
    private int dragDx = -9999;
    private int dragDy = -9999;
    /**
     * Set by updateHold when the finger rests in the dead zone of the pad at region 10000;
     * processTouch then runs the 500 ms hold timer kept in holdStartMs.
     */
    private boolean holdArmed = false;
    private long holdStartMs = 0L;
    /**
     * Set when a press or drag touches region 991 and cleared when a lift lands on it.
     */
    private boolean dragStarted = false;
    /**
     * Last key sent through pressKey, -1 at start; pressKey releases it before pressing a
     * different key.
     */
    private int heldKey = -1;
    private int frameCounter = 0;
    /**
     * Whether drawSoftkeys places slots 12 and 13; setSoftkeys sets both, and every state change
     * first turns both off.
     */
    private boolean leftSoftkeyVisible = false;
    private boolean rightSoftkeyVisible = false;
    /**
     * Moves the left softkey (slot 12) from (0, 210) to a 50 by 35 rectangle at (0, 33); state 17
     * turns it on, states 20, 21 and 25 turn it off.
     */
    private boolean alternateLayout = false;
    /**
     * Three digit keys per quadrant, picked by getDirectionKey at index quadrant (0, 3, 6 or 9)
     * plus 0, 1 or 2 for the sector nearest the folded x axis, the diagonal or the folded y axis.
     */
    private static int[] directionKeys = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
    /**
     * Public; set in state 17 unless the game is in auto play, and cleared on every state change.
     * updateHold and releaseHold do nothing while it is false.
     */
    public static boolean menuActive = false;
    /**
     * Pad key under the finger on region 10000, -9999 in its dead zone, -1 when none;
     * getSelectedDigit maps it to 0 to 8.
     */
    private static int hoveredKey = -1;
    /**
     * The pad key updateHold is keeping pressed, or -1.
     */
    private static int lockedKey = -1;
    /**
     * Set to 0 on entering state 17; updateHold acts only when it is 0, and the press in
     * releaseHold only when it is not.
     */
    private static int mode = -1;
    private static boolean resultFlag = false;
    /**
     * The Game from the first getInstance call; it receives every keyPressed, keyReleased and
     * onDrag sent from here.
     */
    private static Game gameRef;
    private static int gestureState = -1;
    private static SoftKeyController instance;
    /**
     * Current touch point after rotation handling, -9999 when there is none, which lies outside
     * every rectangle used here; clearCursor resets it together with gestureState.
     */
    private int cursorX;
    private int cursorY;

    /**
     * Records a drag point and forwards it to gameRef.onDrag at once; key handling for it waits
     * for the next update.
     */
    final void dragTo(int x, int y) {
        // In rotated mode the raw coordinates are turned into screen coordinates
        if (Settings.rotated) {
            TouchInput.dragged(x, y);
            // Rotated input maps (x, y) to (y, 240 - x); a raw point (10, 100) is stored as (100,
            // 230).
            int tmp = x;
            x = y;
            y = 240 - tmp;
        } else {
            TouchInput.dragged(this.cursorX, this.cursorY);
        }
        int[] pt = makePoint(x, y);
        this.cursorX = pt[0];
        this.cursorY = pt[1];
        // gestureState values: 0 pressed, 2 dragged, 1 released, -1 idle. dragCount counts drags
        // since the last update.
        gestureState = 2;
        dragCount++;
        gameRef.onDrag(this.cursorX, this.cursorY);
    }

    /**
     * Same coordinate handling as dragTo; marks the gesture lifted and counts it, but sends
     * nothing to the game until update processes it.
     */
    final void releaseAt(int x, int y) {
        if (Settings.rotated) {
            TouchInput.released(x, y);
            int tmp = x;
            x = y;
            y = 240 - tmp;
        } else {
            TouchInput.released(this.cursorX, this.cursorY);
        }
        int[] pt = makePoint(x, y);
        this.cursorX = pt[0];
        this.cursorY = pt[1];
        gestureState = 1;
        releaseCount++;
    }

    /**
     * Same coordinate handling; starts a gesture. Unlike dragTo it does not add to dragCount, so a
     * plain tap reaches handleSlotHits with dragCount 0.
     */
    final void pressAt(int x, int y) {
        if (Settings.rotated) {
            TouchInput.pressed(x, y);
            int tmp = x;
            x = y;
            y = 240 - tmp;
        } else {
            TouchInput.pressed(this.cursorX, this.cursorY);
        }
        int[] pt = makePoint(x, y);
        this.cursorX = pt[0];
        this.cursorY = pt[1];
        gestureState = 0;
    }

    /**
     * Resets the cursor to -9999 and idles the gesture, so handleSlotHits and findHitRegion return
     * early until the next touch event; handlers call it after firing a key so later handlers see
     * no touch.
     */
    private void clearCursor() {
        this.cursorX = -9999;
        this.cursorY = -9999;
        gestureState = -1;
    }

    /**
     * Runs once per frame in a fixed order: a pending delayed press blocks everything else; then
     * queued releases go out; then a state change rebuilds the layout; then the current state's
     * case hit-tests the cursor; then hover and hold bookkeeping; finally the per-frame counters
     * reset.
     */
    public final void update() {
        // A delayed press is pending: count down, then fire it
        if (delayActive) {
            // Example: a slot with delay 4 sets delayFrames to 4; the next four updates take it to
            // 3, 2, 1 and 0 and the fifth takes it to -1 and fires. Returning here, even on the
            // firing update, also skips the counter reset at the end of update.
            delayFrames--;
            if (delayFrames < 0) {
                delayActive = false;
                if (delayType == 1) {
                    int slot = delayedSlot;
                    pressKey(keySlots[slot][4]);
                    // delayAction bits: 1 clears the cursor, 2 restores the slot state to
                    // delayedSlotState, and 4 schedules the release. Slot taps always pass 7.
                    if ((delayAction & 1) != 0) {
                        clearCursor();
                    }
                    if ((delayAction & 2) != 0) {
                        keySlots[slot][5] = delayedSlotState;
                    }
                    if ((delayAction & 4) != 0) {
                        scheduleRelease(keySlots[slot][4]);
                    }
                    return;
                }
                if (delayType == 2) {
                    // delayType 2 carries a menu region's key; its release goes out on the
                    // following update through releasePending.
                    pressKey(delayedKey);
                    scheduleRelease(delayedKey);
                }
            }
            return;
        }
        // Sends the releases queued by scheduleRelease during an earlier update, so a press and
        // its release reach the game on separate updates.
        if (releasePending) {
            releasePending = false;
            for (int slot = 0; slot < keySlots.length; slot++) {
                if (slotReleased[slot]) {
                    releaseKey(keySlots[slot][4]);
                    // Idling the gesture here makes handleSlotHits and findHitRegion below treat
                    // the touch as finished.
                    gestureState = -1;
                    slotReleased[slot] = false;
                }
            }
        }

        // lastSubState is only ever -1, so a change is detected whenever Game.state or confirmMode
        // differs from the previous update.
        int state = Game.state;
        int flag = Game.confirmMode ? 1 : 0;
        if (state == lastState && -1 == lastSubState && flag == lastFlag) {
            stateChanged = false;
        } else {
            lastState = state;
            lastFlag = flag;
            lastSubState = -1;
            stateChanged = true;
        }
        if (stateChanged) {
            clearCursor();
            clearRegions();
            // Zeroes each slot's rectangle, state, type and delay but keeps column 4, so every
            // slot starts inactive while the key codes survive.
            for (int i = 0; i < keySlots.length; i++) {
                for (int k = 0; k < keySlots[i].length; k++) {
                    if (k != 4) {
                        keySlots[i][k] = 0;
                    }
                }
            }
            // Hit regions are rebuilt per state; setting the count to 0 drops the old ones without
            // clearing the array.
            hitRegionCount = 0;
            GameCanvas.clearKeys();
            setSoftkeys(false, false);
            for (int i = 0; i < keySlots.length; i++) {
                clearSlot(i);
            }
            menuActive = false;
        }

        boolean handled = true;
        // lastState now equals Game.state. Each case builds its layout only when stateChanged and
        // hit-tests every frame; states without a case leave handled false.
        switch (this.lastState) {
            case 3:
                if (stateChanged) {
                    setupDone = false;
                    if (Game.confirmMode) {
                        Game.confirmChoice = -1;
                        int w = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                        int h = Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                        // Two equal icons side by side for the confirm choice, the first ending 10
                        // pixels left of x = 216 and the second starting there; with a 40-pixel
                        // icon they span 166 to 206 and 216 to 256, vertically centred on y = 127.
                        // Both send key 53.
                        addIconRegions(2, 216 - (w + 10), 127 - (h >> 1), w, h, w + 10, 0, 53);
                        // Must follow addIconRegions, which zeroes regionDelay through
                        // clearRegions.
                        regionDelay = 4;
                    } else {
                        // Outside confirm mode the whole 432 by 240 area is slot 5, a type 1
                        // button, so a tap anywhere sends '5'.
                        setButton(5, 0, 0, 432, 240);
                    }
                    setSoftkeys(false, false);
                    drawSoftkeys();
                }
                if (Game.confirmMode) {
                    // In confirm mode the two regions pick the answer; otherwise only the slots
                    // react.
                    findHitRegion();
                } else {
                    handleSlotHits();
                }
                break;
            case 4:
            case 24:
            case 27:
                if (stateChanged) {
                    setupDone = false;
                    // States 4, 24 and 27 use the same full-area tap on slot 5.
                    setButton(5, 0, 0, 432, 240);
                    setSoftkeys(false, false);
                    drawSoftkeys();
                }
                handleSlotHits();
                break;
            case 6:
                if (stateChanged) {
                    setupDone = false;
                    if (Game.confirmMode) {
                        int w = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                        int h = Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                        Game.confirmChoice = -1;
                        addIconRegions(2, 216 - (w + 10), 127 - (h >> 1), w, h, w + 10, 0, 53);
                    } else {
                        Menu.selected = -1;
                        int count = Menu.itemCount;
                        clearRegions();
                        for (int i = 0; i < count; i++) {
                            int layout;
                            if (TouchInput.useAltLayout()) {
                                layout = 5;
                            } else {
                                layout = 4;
                            }
                            // Each menu item's rectangle comes from Menu at odd indices 1, 3, 5
                            // and so on; layout 5 or 4 depends on TouchInput.useAltLayout.
                            int x = Menu.itemX(layout, (i << 1) + 1);
                            int y = Menu.itemY(layout, (i << 1) + 1);
                            int w = Menu.itemWidth(layout, (i << 1) + 1);
                            int h = Menu.itemHeight(layout, (i << 1) + 1);
                            // The seventh item grows 10 pixels left and up and 10 below; its right
                            // edge stays at the item's original x + w.
                            if (i == 6) {
                                x -= 10;
                                y -= 10;
                                w += 10;
                                h += 20;
                            }
                            addRegion(x, y, w, h, 53);
                        }
                        lastRegion = -1;
                        addRegion(0, 240, 0, 0, 53);
                        addRegion(10, 240, 0, 0, 53);
                        if (TouchInput.useAltLayout()) {
                            addRegion(0, 0, 100, 50, 53);
                        }
                    }
                    regionDelay = 4;
                    setSoftkeys(false, false);
                    drawSoftkeys();
                }
                findHitRegion();
                break;
            case 7: {
                if (stateChanged) {
                    setupDone = false;
                    // Region 990 covers the middle area; processTouch measures dragDx while the
                    // finger is on it.
                    addHitRegion(990, 40, 20, 352, 184);
                    regionDelay = 4;
                    setSoftkeys(true, true);
                    setSlotDelay(13, 4);
                    setSlotDelay(5, 4);
                    setSlotDelay(4, 4);
                    setSlotDelay(6, 4);
                    drawSoftkeys();
                }
                Game.sprites[11].frameWidth(Game.sprites[11].frameIndex(0, 0));
                Game.sprites[11].frameHeight(Game.sprites[11].frameIndex(0, 0));
                // The side buttons are sized from a sprite frame each frame: the frame's height
                // plus 9 gives the width and its width plus 15 the height. The left button is
                // placed so its right edge is at x = 40, the right one starts at x = 392.
                int leftH = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(10, 0)) + 15;
                int leftW = Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(10, 0)) + 9;
                setButton(4, 40 - leftW, 102, leftW, leftH);
                int rightH = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(9, 0)) + 15;
                setButton(6, 392, 102, Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(9, 0)) + 9, rightH);
                // Slot 5 takes the size of sprite 11's first frame, placed at (48, 90).
                setButton(5, 48, 90, Game.sprites[11].frameWidth(Game.sprites[11].frameIndex(0, 0)),
                        Game.sprites[11].frameHeight(Game.sprites[11].frameIndex(0, 0)));
                handleSlotHits();
                findHitRegion();
                // processTouch has to run before the swipe test below, because it computes this
                // frame's dragDx.
                processTouch();
                // A horizontal swipe over the area acts as a direction key
                if (dragDx < -88 && dragDx != -9999) {
                    // More than 88 pixels leftwards presses '6' and more than 88 rightwards
                    // presses '4'; landing at x 300 and dragging to 200 gives dragDx -100 and so
                    // '6'.
                    pressKey(54);
                } else if (dragDx > 88 && dragDx != -9999) {
                    pressKey(52);
                }
                // Both swipe keys are released once the finger lifts or the gesture is idle.
                if (gestureState == 1 || gestureState == -1) {
                    releaseKey(54);
                    releaseKey(52);
                }
                break;
            }
            case 8:
                if (stateChanged) {
                    setupDone = false;
                    int w = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                    int h = Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                    if (Game.confirmMode) {
                        Game.confirmChoice = -1;
                        addIconRegions(2, 216 - (w + 10), 127 - (h >> 1), w, h, w + 10, 0, 53);
                    } else {
                        Menu.selected = -1;
                        int length = Game.mainItems.length;
                        // The last main item gets no region unless Game.showLastMainItem is set.
                        if (!Game.showLastMainItem) {
                            length--;
                        }
                        addIconRegions(length, 19, 9, 53);
                        setSoftkeys(false, true);
                        setSlotDelay(13, 4);
                    }
                    regionDelay = 4;
                    drawSoftkeys();
                }
                // Checking isSlotActive first places the button once, so later frames do not
                // overwrite a held state 2 with 1.
                if (Game.confirmMode && Game.confirmResult == -1 && !isSlotActive(5)) {
                    setButton(5, 0, 0, 432, 240);
                }
                handleSlotHits();
                findHitRegion();
                break;
            case 10:
            case 14:
                if (stateChanged) {
                    setupDone = false;
                    Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                    Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                    // Option items use Menu layout 21, one region per item.
                    addIconRegions(Game.optionItems.length, 21, 9, 53);
                    regionDelay = 4;
                    setSoftkeys(false, false);
                    setSlotDelay(13, 4);
                    drawSoftkeys();
                }
                handleSlotHits();
                findHitRegion();
                break;
            case 11:
                if (stateChanged) {
                    setupDone = false;
                    Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                    Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                    int length = Game.pauseItems.length;
                    // The last pause item gets no region unless Game.showLastPauseItem is set.
                    if (!Game.showLastPauseItem) {
                        length = Game.pauseItems.length - 1;
                    }
                    addIconRegions(length, 20, 9, 53);
                    regionDelay = 4;
                    setSoftkeys(false, true);
                    setSlotDelay(13, 4);
                    drawSoftkeys();
                }
                handleSlotHits();
                findHitRegion();
                break;
            case 12:
                if (stateChanged) {
                    setupDone = false;
                    int w = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                    int h = Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                    // Rows hang from Menu anchor points: rowX and rowY come from anchor 1, and the
                    // row spacing is the distance from anchor 1 down to anchor 3.
                    int rowY = Menu.anchorY(6, 1);
                    int rowX = Menu.anchorX(6, 1);
                    int spacing = Menu.anchorY(6, 3) - rowY;
                    if (Game.confirmMode) {
                        Game.confirmChoice = -1;
                        addIconRegions(2, 216 - (w + 10), 127 - (h >> 1), w, h, w + 10, 0, 53);
                    } else {
                        Menu.selected = -1;
                        // At most three rows, stacked by spacing at x = 216 - w/2 + 7.
                        addIconRegions(Game.slotItems.length < 3 ? Game.slotItems.length : 3, 216 - (w >> 1) + 7,
                                rowY - (h >> 1), w, h, 0, spacing, 53);
                    }
                    if (!Game.confirmMode) {
                        // Up and down buttons on slots 2 and 8 share an x 10 pixels left of being
                        // centred on rowX. Example with buttonH 40, h 30, rowY 60 and spacing 50:
                        // upY = 60 - 80 + 27 = 7 and downY = 60 + 60 + 50 + 15 - 9 = 176.
                        int buttonW = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(11, 0)) + 20;
                        int buttonH = Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(11, 0)) + 18;
                        int buttonX = rowX - (buttonW >> 1) - 10;
                        int upY = rowY - (buttonH << 1) + 27;
                        int downY = rowY + h * 2 + spacing + (h >> 1) - 9;
                        setButton(2, buttonX, upY, buttonW, buttonH);
                        setButton(8, buttonX, downY, buttonW, buttonH);
                    }
                    regionDelay = 4;
                    setSoftkeys(false, false);
                    drawSoftkeys();
                }
                handleSlotHits();
                findHitRegion();
                break;
            case 13:
                if (stateChanged) {
                    setupDone = false;
                    Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                    Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                    Menu.selected = -1;
                    // Two fewer items than the main menu; the four-argument addIconRegions adds 47
                    // to each item's y while Game.state is 13.
                    addIconRegions(Game.mainItems.length - 2, 19, 9, 53);
                    setSoftkeys(false, true);
                    setSlotDelay(13, 4);
                    regionDelay = 4;
                    drawSoftkeys();
                }
                handleSlotHits();
                findHitRegion();
                break;
            case 15:
            case 16:
                if (stateChanged) {
                    setupDone = false;
                    // Arrow buttons on slots 4 and 6; the left one ends at x = 30, the right one
                    // starts at x = 402.
                    setButton(4, 30 - ArrowButton.width, 120, ArrowButton.width, ArrowButton.height);
                    setButton(6, 402, 120, ArrowButton.width, ArrowButton.height);
                    setSoftkeys(false, true);
                    setSlotDelay(13, 4);
                    drawSoftkeys();
                }
                handleSlotHits();
                break;
            case 17: {
                if (stateChanged) {
                    setupDone = false;
                    // Entering state 17 resets the drag offsets, the pad keys, mode and
                    // resultFlag.
                    this.dragDx = -9999;
                    this.dragDy = -9999;
                    menuActive = false;
                    hoveredKey = -1;
                    lockedKey = -1;
                    mode = 0;
                    resultFlag = false;
                    // Region 10000 is the pad, 130 pixels square at (0, 110); updateHold reads its
                    // touched flag through isRegionHit, and getDirectionKey measures from its
                    // centre (65, 175).
                    addHitRegion(10000, 0, 110, 130, 130);
                    if (Game.isAutoPlay()) {
                        menuActive = false;
                    } else {
                        menuActive = true;
                    }
                    // The second call on the same slot replaces the first, so slot 5 starts as a
                    // 70-pixel type 0 button at (307, 170).
                    setButton(5, 0, 0, 432, 240, 2);
                    setButton(5, 307, 170, 70, 70, 0);
                    if (Game.isAutoPlay()) {
                        // In auto play the whole area is region 991, whose 3 by 3 grid in
                        // processTouch gives direction keys.
                        addHitRegion(991, 0, 0, 432, 240);
                    }
                    alternateLayout = true;
                    setSoftkeys(true, true);
                    setSlotDelay(13, 4);
                    setSlotDelay(12, 4);
                    drawSoftkeys();
                }
                // Slot 5 is set again each frame. The full-area drag-fired form (type 2) is used
                // only when the player kind is 56 or 66 and Game.lookup returns 2; otherwise the
                // 70-pixel held button is shown unless a key other than 5 heads the queue.
                int lookupResult = Game.lookup(16416, 0, 100, 15);
                if (Game.player.kind != 56 && Game.player.kind != 66 || lookupResult != 2) {
                    if (Game.hasQueue && Game.queuedKeys[0] == 5) {
                        setButton(5, 307, 170, 70, 70, 0);
                    } else if (!Game.hasQueue) {
                        setButton(5, 307, 170, 70, 70, 0);
                    } else if (Game.hasQueue && Game.queuedKeys[0] != 5) {
                        clearSlot(5);
                    }
                } else {
                    setButton(5, 307, 170, 70, 70, 2);
                }
                // Auto play hides slot 5 while the player is not ready or a dialog exists.
                if (Game.isAutoPlay() && !Game.player.ready) {
                    clearSlot(5);
                }
                if (Game.isAutoPlay() && Game.dialog != null) {
                    clearSlot(5);
                }
                // During a cutscene or dialog with player flag 0x10000 clear, a queue shows the
                // fire button in place of the right softkey; with no queue, an open finished
                // dialog or a message turns the whole area into a drag-fired slot 5.
                if ((Game.cutscene || Game.dialog != null) && (Game.player.flags & 0x10000) == 0) {
                    if (Game.hasQueue) {
                        if (Player.showFireButton) {
                            setButton(5, 307, 170, 70, 70, 0);
                            clearSlot(13);
                        }
                    } else if (Game.dialog != null && Game.dialog.isOpen() && Game.dialog.isDone()
                            || Game.message != null) {
                        setButton(5, 0, 0, 432, 240, 2);
                    }
                }
                // Slot 13 moves by priority: bottom right for a visible popup, top right while the
                // player is busy, and (377, 162) when the player can interact and is ready.
                if (Game.popup != null && Game.popup.visible && Game.state == 17) {
                    if (Game.state == 17) {
                        setButton(13, 370, 210, 62, 30);
                    }
                } else if (Game.player.isBusy()) {
                    setButton(13, 361, 0, 82, 30);
                } else if (Game.player.canInteract && !Player.interactionBlocked) {
                    if (Game.player.ready) {
                        setButton(13, 377, 162, 50, 50);
                    } else {
                        clearSlot(13);
                    }
                } else if (Game.dialog != null && !Game.dialog.isOpen()) {
                    clearSlot(5);
                } else {
                    clearSlot(13);
                }
                // The '*' button on slot 11 shows only while Player.starButtonVisible is set and
                // Game.hideStarButton is not.
                if (Player.starButtonVisible && !Game.hideStarButton) {
                    setButton(11, 377, 175, 50, 50);
                } else {
                    clearSlot(11);
                }
                // Slot 0 ('0') has three placements tried in order; the second needs stats[21] of
                // at least 10 and no overlay, auto play, popup or hide flag.
                if (Player.zeroButtonVisible) {
                    setButton(0, 377, 175, 50, 50);
                } else if (Game.player.stats[21] >= 10 && Game.player.kind != 9 && !Overlay.active
                        && !Game.isAutoPlay() && Game.popup == null && !Game.hideZeroButton) {
                    setButton(0, 377, 75, 50, 50);
                } else if (Player.zeroButtonLarge) {
                    setButton(0, 307, 170, 70, 70);
                } else {
                    clearSlot(0);
                }
                // Slots claim the touch first; processTouch then sets region flags and
                // touchX/touchY, which updateHold reads through isRegionHit and getDirectionKey.
                handleSlotHits();
                processTouch();
                updateHold();
                break;
            }
            case 18:
                if (stateChanged) {
                    setupDone = false;
                    // A full-area region 995, so any drag gives a dragDy for scrolling.
                    addHitRegion(995, 0, 0, 432, 240);
                    // Only one softkey: the left one when Game.leftOnly, else the right.
                    if (Game.leftOnly) {
                        setSoftkeys(true, false);
                    } else {
                        setSoftkeys(false, true);
                    }
                    setSlotDelay(13, 4);
                    drawSoftkeys();
                }
                handleSlotHits();
                processTouch();
                // A drag upwards (negative dragDy) sets scrollUp and downwards sets scrollDown;
                // with no drag tracked both are false.
                if (dragDy < 0 && dragDy != -9999) {
                    Game.scrollUp = true;
                } else {
                    Game.scrollUp = false;
                }
                if (dragDy > 0 && dragDy != -9999) {
                    Game.scrollDown = true;
                } else {
                    Game.scrollDown = false;
                }
                break;
            case 20:
                if (stateChanged) {
                    setupDone = false;
                    alternateLayout = false;
                    setSoftkeys(true, true);
                    // Both softkeys fire 4 countdown frames after a tap; states 21 and 25 below
                    // delay only the left one.
                    setSlotDelay(12, 4);
                    setSlotDelay(13, 4);
                    drawSoftkeys();
                }
                handleSlotHits();
                break;
            case 21:
            case 25:
                if (stateChanged) {
                    setupDone = false;
                    alternateLayout = false;
                    setSoftkeys(true, true);
                    setSlotDelay(12, 4);
                    drawSoftkeys();
                }
                handleSlotHits();
                break;
            case 22:
            case 23:
                if (stateChanged) {
                    setupDone = false;
                    Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
                    Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
                    addIconRegions(Game.extraItems.length, 22, 9, 53);
                    regionDelay = 4;
                    setSoftkeys(false, true);
                    setSlotDelay(13, 4);
                    drawSoftkeys();
                }
                handleSlotHits();
                findHitRegion();
                break;
            case 28:
                if (stateChanged) {
                    setupDone = false;
                    // Both softkey flags are off after the state-change reset, so this leaves
                    // slots 12 and 13 cleared.
                    drawSoftkeys();
                }
                break;
            default:
                // Unknown states skip the hover and lift handling below.
                handled = false;
                break;
        }
        if (handled) {
            // When the finger moves off a hit region it was on, releaseHold runs once before the
            // new index is stored.
            if (lastHoverIndex != hoverIndex) {
                if (lastHoverIndex >= 0) {
                    releaseHold();
                }
                lastHoverIndex = hoverIndex;
            }
            // A lift on a region also runs releaseHold once, then clears the marker.
            if (releasedRegion >= 0) {
                releaseHold();
                releasedRegion = -1;
            }
        }
        // updateHold runs whenever menuActive is set, also in states whose case did not call it.
        if (menuActive) {
            updateHold();
        }
        // These counters cover a single frame. handleSlotHits reads dragCount within the same
        // update.
        dragCount = 0;
        releaseCount = 0;
    }

    /**
     * Queues a release of keyCode for the start of the next update by flagging the first slot
     * whose column 4 equals it. The key codes in keySlots are distinct, so one slot matches; a
     * code no slot carries is not queued.
     */
    private void scheduleRelease(int keyCode) {
        for (int slot = 0; slot < keySlots.length; slot++) {
            if (keySlots[slot][4] == keyCode) {
                this.releasePending = true;
                this.slotReleased[slot] = true;
                return;
            }
        }
    }

    /**
     * Active means shown (1) or held (2).
     */
    private boolean isSlotActive(int slot) {
        return keySlots[slot][5] > 0;
    }

    public final void clearSlot(int slot) {
        keySlots[slot][5] = 0;
    }

    /**
     * Places and activates a slot; writing state 1 also ends a held state 2.
     */
    public final void setButton(int slot, int x, int y, int w, int h, int type) {
        keySlots[slot][0] = x;
        keySlots[slot][1] = y;
        keySlots[slot][2] = w;
        keySlots[slot][3] = h;
        keySlots[slot][5] = 1;
        keySlots[slot][6] = type;
    }

    /**
     * Type 1 by default: a button that fires when the finger lifts on it.
     */
    private void setButton(int slot, int x, int y, int w, int h) {
        setButton(slot, x, y, w, h, 1);
    }

    /**
     * Hit-tests the cursor against active slots from 13 down to 0; the first slot containing the
     * point claims the touch and every slot after it, even one under the point, is handled as
     * missed. Rectangles include both edges: a 70-wide slot at x = 307 accepts cx from 307 to 377.
     */
    private void handleSlotHits() {
        int cx = this.cursorX;
        int cy = this.cursorY;

        // Decrement pressed feedback timer and clear if expired
        if (this.pressedTimer > 0 && --this.pressedTimer == 0) {
            this.pressedSlot = -1;
        }

        // With the gesture idle there is nothing to test; only the timer above advances.
        if (gestureState == -1) return;

        boolean hitFound = false;
        for (int i = this.keySlots.length - 1; i >= 0; i--) {
            int type = this.keySlots[i][6];
            if (isSlotActive(i)) {
                switch (type) {
                    case 0:
                        // Type 0 acts as a held key: on every frame a gesture is active, each miss
                        // sends a release for the slot's key and sets its state back to 1.
                        if (hitFound
                                || cx < this.keySlots[i][0] || cx > this.keySlots[i][0] + this.keySlots[i][2]
                                || cy < this.keySlots[i][1] || cy > this.keySlots[i][1] + this.keySlots[i][3]) {
                            releaseKey(this.keySlots[i][4]);
                            this.keySlots[i][5] = 1;
                            break;
                        }
                        hitFound = true;
                        // On a lift, if this update also saw drags the key is pressed now and
                        // released next update, otherwise it is released at once; the cursor is
                        // then cleared so the touch ends here.
                        if (gestureState == 1) {
                            if (this.dragCount > 0) {
                                pressKey(this.keySlots[i][4]);
                                scheduleRelease(this.keySlots[i][4]);
                            } else {
                                releaseKey(this.keySlots[i][4]);
                            }
                            gestureState = -1;
                            this.keySlots[i][5] = 1;
                            markPressed(i);
                            this.clearCursor();
                        } else if (gestureState == 2 || gestureState == 0) {
                            // State 2 marks the key as already pressed, so a finger held on the
                            // slot sends one press instead of one per frame.
                            if (this.keySlots[i][5] != 2) {
                                pressKey(this.keySlots[i][4]);
                            }
                            markPressed(i);
                            this.keySlots[i][5] = 2;
                        }
                        break;
                    case 1:
                        if (hitFound
                                || cx < this.keySlots[i][0] || cx > this.keySlots[i][0] + this.keySlots[i][2]
                                || cy < this.keySlots[i][1] || cy > this.keySlots[i][1] + this.keySlots[i][3]) {
                            this.keySlots[i][5] = 1;
                            break;
                        }
                        hitFound = true;
                        // Type 1 fires when the finger lifts on it; with a delay the press is
                        // handed to update's countdown instead, and markPressed is skipped.
                        if (gestureState == 1) {
                            int delay = this.keySlots[i][7];
                            if (delay > 0) {
                                this.delayActive = true;
                                this.delayType = 1;
                                this.delayFrames = delay;
                                this.delayedSlot = i;
                                this.delayedSlotState = 1;
                                this.delayAction = 7;
                                break;
                            }
                            pressKey(this.keySlots[i][4]);
                            this.clearCursor();
                            this.keySlots[i][5] = 1;
                            scheduleRelease(this.keySlots[i][4]);
                            markPressed(i);
                            break;
                        }
                        // Pressing or dragging on a type 1 slot only shows it held.
                        if (gestureState == 2 || gestureState == 0) {
                            markPressed(i);
                            this.keySlots[i][5] = 2;
                            break;
                        }
                        break;
                    case 2:
                        if (hitFound
                                || cx < this.keySlots[i][0] || cx > this.keySlots[i][0] + this.keySlots[i][2]
                                || cy < this.keySlots[i][1] || cy > this.keySlots[i][1] + this.keySlots[i][3]) {
                            this.keySlots[i][5] = 1;
                            break;
                        }
                        hitFound = true;
                        // Type 2 fires on a drag over it, not on a lift. Without a delay,
                        // clearCursor sets gestureState to -1, so the check below fails and the
                        // slot stays at 1; with a delay gestureState stays 2 and the slot shows
                        // held until the countdown restores state 1.
                        if (gestureState == 2) {
                            int delay = this.keySlots[i][7];
                            if (delay > 0) {
                                this.delayActive = true;
                                this.delayType = 1;
                                this.delayFrames = delay;
                                this.delayedSlot = i;
                                this.delayedSlotState = 1;
                                this.delayAction = 7;
                            } else {
                                pressKey(this.keySlots[i][4]);
                                this.clearCursor();
                                scheduleRelease(this.keySlots[i][4]);
                                this.keySlots[i][5] = 1;
                            }
                        }
                        if (gestureState == 2 || gestureState == 0) {
                            markPressed(i);
                            this.keySlots[i][5] = 2;
                        }
                        break;
                }
            }
        }

        // A '5' the game still reports down is released when no slot holds the touch and no pad
        // key is hovered.
        if (!hitFound && Game.isKeyDown(53) && hoveredKey == -1) {
            releaseKey(53);
        }
    }

    /**
     * True while held, or for one frame after a tap marked it. Example: a type 1 tap calls
     * markPressed and leaves state 1 with timer 1; the next handleSlotHits drops the timer to 0,
     * which ends the highlight.
     */
    public final boolean isSlotPressed(int slot) {
        return this.keySlots[slot][5] == 2
                || (slot == this.pressedSlot
                && this.keySlots[slot][5] == 1
                && this.pressedTimer > 0);
    }

    /**
     * Writes the slot's countdown into column 7, which handleSlotHits copies into delayFrames when
     * the slot fires.
     */
    private void setSlotDelay(int slot, int frames) {
        keySlots[slot][7] = 4;
    }

    private void markPressed(int slot) {
        this.pressedSlot = slot;
        this.pressedTimer = 1;
    }

    /**
     * True on even countdown values; a wait starting at 4 reads on, off, on, off, on for 4, 3, 2,
     * 1 and 0.
     */
    public final boolean isBlinkOn() {
        return this.delayFrames % 2 == 0;
    }

    /**
     * Empties the menu regions and forgets the last touched one; regionDelay also goes back to 0.
     */
    private void clearRegions() {
        this.regionCount = 0;
        this.lastRegion = -1;
        this.regionDelay = 0;
    }

    /**
     * Lays out count equal regions in a line, each one step of (stepX, stepY) from the last; every
     * region sends 53.
     */
    private void addIconRegions(int count, int startX, int startY, int width, int height, int stepX, int stepY,
            int keyCode) {
        clearRegions();
        int x = startX;
        int y = startY;
        for (int i = 0; i < count; i++) {
            addRegion(x, y, width, height, 53);
            x += stepX;
            y += stepY;
        }
        this.lastRegion = -1;
    }

    /**
     * One region per menu item, each the size of sprite 9's first frame and centred on the item's
     * point from Menu.itemX and itemY at odd indices.
     */
    private void addIconRegions(int count, int layout, int spriteIndex, int keyCode) {
        clearRegions();
        for (int i = 0; i < count; i++) {
            short x = Menu.itemX(layout, (i << 1) + 1);
            int y = Game.state == 13
                    ? Menu.itemY(layout, (i << 1) + 1) + 47
                    : Menu.itemY(layout, (i << 1) + 1);
            int w = Game.sprites[9].frameWidth(Game.sprites[9].frameIndex(0, 0));
            int h = Game.sprites[9].frameHeight(Game.sprites[9].frameIndex(0, 0));
            addRegion(x - (w >> 1), y - (h >> 1), w, h, 53);
        }
        this.lastRegion = -1;
    }

    /**
     * Regions past the 20th are dropped without notice.
     */
    private void addRegion(int x, int y, int w, int h, int value) {
        if (this.regionCount < 20) {
            int offset = this.regionCount * 5;
            this.regionData[offset] = x;
            this.regionData[offset + 1] = y;
            this.regionData[offset + 2] = w;
            this.regionData[offset + 3] = h;
            this.regionData[offset + 4] = value;
            this.regionCount++;
        }
    }

    /**
     * Finds the first menu region holding the cursor, using a half-open test where left and top
     * edges are inside and right and bottom edges are not, and turns it into a selection or a key.
     * Outside confirm mode the index adds Menu.scrollOffset, so with offset 3 the first region
     * stands for item 3.
     */
    private int findHitRegion() {
        int cx = this.cursorX;
        int cy = this.cursorY;
        int index = -1;
        if (gestureState == -1) {
            return -1;
        }

        int offset = 0;
        for (int i = 0; i < this.regionCount; i++) {
            int x = this.regionData[offset];
            int y = this.regionData[offset + 1];
            int w = this.regionData[offset + 2];
            int h = this.regionData[offset + 3];
            offset += 5;
            if (cx >= x && cy >= y && cx < x + w && cy < y + h) {
                index = Game.confirmMode ? i : Menu.scrollOffset + i;
                break;
            }
        }

        if (index >= 0) {
            // A press or drag on a region highlights it; in confirm mode index 0 means choice 1
            // and index 1 choice 0.
            switch (gestureState) {
                case 0: // pressed
                case 2: // dragged
                    this.lastRegion = index;
                    switch (Game.state) {
                        case 3:
                            Game.confirmChoice = index == 0 ? 1 : 0;
                            break;
                        case 6:
                        case 8:
                        case 12:
                            if (Game.confirmMode) {
                                Game.confirmChoice = index == 0 ? 1 : 0;
                            } else {
                                Menu.selected = index;
                            }
                            break;
                        case 7:
                            Game.choice = index;
                            Game.highlight = index;
                            break;
                        default:
                            Menu.selected = index;
                            break;
                    }
                    inSelection = true;
                    break;
                case 1: // released
                    // A lift only counts on the region where the finger last was; lifting
                    // elsewhere clears the cursor instead.
                    if (this.lastRegion == index) {
                        inSelection = false;
                        switch (Game.state) {
                            case 7:
                                Game.choice = index;
                                break;
                            default:
                                Menu.selected = index;
                                break;
                        }
                        // With regionDelay set, the key reaches the game that many frames later
                        // through the countdown in update. isBlinkOn alternates during the wait.
                        // offset has just passed the region touched, so its key is at offset - 1.
                        if (this.regionDelay > 0) {
                            this.delayActive = true;
                            this.delayType = 2;
                            this.delayFrames = this.regionDelay;
                            this.delayedKey = this.regionData[offset - 1];
                        } else {
                            pressKey(this.regionData[offset - 1]);
                            scheduleRelease(this.regionData[offset - 1]);
                        }
                    } else {
                        this.clearCursor();
                    }
                    break;
            }
        } else if (this.lastRegion >= 0) {
            this.lastRegion = index;
            switch (Game.state) {
                case 3:
                    Game.confirmChoice = -1;
                    break;
                case 6:
                case 8:
                case 12:
                    if (Game.confirmMode) {
                        Game.confirmChoice = -1;
                    } else {
                        Menu.selected = -1;
                    }
                    break;
                case 7:
                    Game.highlight = -1;
                    break;
                default:
                    Menu.selected = -1;
                    break;
            }
        }
        return index;
    }

    /**
     * Adds or moves region id. It reuses the entry with that id, else the first entry whose active
     * bit is clear, else appends while fewer than 20 exist; with none free nothing is stored. A
     * stored entry gets flags 3, which drops any touched bit.
     */
    private void addHitRegion(int id, int x, int y, int w, int h) {
        int slot = -1;
        int offset = 0;

        // Find existing entry with matching id
        for (int i = 0; i < this.hitRegionCount; i++) {
            if (this.hitRegions[offset] == id) {
                slot = i;
                break;
            }
            offset += 6;
        }

        if (slot == -1) {
            // Find a free slot (bit 0 == 0 means inactive)
            offset = 0;
            for (int i = 0; i < this.hitRegionCount; i++) {
                if ((this.hitRegions[offset + 5] & 1) == 0) {
                    slot = i;
                    break;
                }
                offset += 6;
            }
        }

        if (slot == -1 && this.hitRegionCount < 20) {
            slot = this.hitRegionCount;
            this.hitRegionCount++;
        }

        if (slot >= 0) {
            int base = slot * 6;
            this.hitRegions[base] = id;
            this.hitRegions[base + 1] = x;
            this.hitRegions[base + 2] = y;
            this.hitRegions[base + 3] = w;
            this.hitRegions[base + 4] = h;
            this.hitRegions[base + 5] = 3; // active (bit0) + visible (bit1)
        }

        // Sort ascending by id
        offset = 0;
        int stride = 6;
        int size = this.hitRegionCount;
        int[] tmp = new int[stride];
        // Exchange sort over whole six-int records: each outer pass leaves the smallest remaining
        // id at position i. Example: ids 10000 then 991 are swapped so isRegionHit searches 991,
        // 10000.
        for (int i = 0; i < size - 1; i++) {
            int outer = offset;
            int inner = outer + stride;
            for (int j = i + 1; j < size; j++) {
                if (this.hitRegions[outer] > this.hitRegions[inner]) {
                    System.arraycopy(this.hitRegions, outer, tmp, 0, stride);
                    System.arraycopy(this.hitRegions, inner, this.hitRegions, outer, stride);
                    System.arraycopy(tmp, 0, this.hitRegions, inner, stride);
                }
                inner += stride;
            }
            offset += stride;
        }
    }

    /**
     * Tests the cursor against hit regions in id order and drives drag offsets, touched flags, the
     * 991 grid and the 500 ms hold. While no hit regions exist it returns at once, leaving touchX
     * and touchY unchanged.
     */
    private void processTouch() {
        int cx = this.cursorX;
        int cy = this.cursorY;
        if (this.hitRegionCount == 0) {
            return;
        }

        this.touchX = cx;
        this.touchY = cy;
        this.hoverIndex = -1;
        this.releasedRegion = -1;

        switch (gestureState) {
            case 0: // pressed
            case 2: {
                this.lastPhase = gestureState;
                int offset = 0;
                boolean hit = false;
                for (int i = 0; i < this.hitRegionCount; i++) {
                    // bit 0 (active) and bit 1 (visible) must both be set
                    if ((this.hitRegions[offset + 5] & 1) != 0
                            && (this.hitRegions[offset + 5] & 2) != 0) {
                        int regId = this.hitRegions[offset];
                        int regX = this.hitRegions[offset + 1];
                        int regY = this.hitRegions[offset + 2];
                        int regW = this.hitRegions[offset + 3];
                        int regH = this.hitRegions[offset + 4];
                        int pressedKey = -1;

                        // Region 991 marks a drag start when touched
                        if (regId == 991 && !this.dragStarted && pointInRect(cx, cy, regX, regY, regW, regH)) {
                            this.dragStarted = true;
                        }

                        // Region 991 selects a direction by screen area while no soft button is pressed
                        if (regId == 991) {
                            // The grid does nothing while any of slots 0, 11, 13, 12 or 5 is held
                            // or just tapped, so a finger on one of those buttons does not also
                            // steer.
                            boolean noSlot = !isSlotPressed(0)
                                    && !isSlotPressed(11)
                                    && !isSlotPressed(13)
                                    && !isSlotPressed(12)
                                    && !isSlotPressed(5);
                            if (noSlot) {
                                // The 432 by 240 area splits into a 3 by 3 grid of 144 by 80
                                // cells; the eight outer cells map to the digits around '5' and
                                // the centre cell presses nothing. Points on a cell edge belong to
                                // no cell, since pointInRect excludes edges.
                                if (pointInRect(cx, cy, 0, 80, 144, 80)) {
                                    pressKey(52);
                                    pressedKey = 52;
                                } else if (pointInRect(cx, cy, 288, 80, 144, 80)) {
                                    pressKey(54);
                                    pressedKey = 54;
                                } else if (pointInRect(cx, cy, 144, 160, 144, 80)) {
                                    pressKey(56);
                                    pressedKey = 56;
                                } else if (pointInRect(cx, cy, 144, 0, 144, 80)) {
                                    pressKey(50);
                                    pressedKey = 50;
                                } else if (pointInRect(cx, cy, 0, 0, 144, 80)) {
                                    pressKey(49);
                                    pressedKey = 49;
                                } else if (pointInRect(cx, cy, 288, 0, 144, 80)) {
                                    pressKey(51);
                                    pressedKey = 51;
                                } else if (pointInRect(cx, cy, 0, 160, 144, 80)) {
                                    pressKey(55);
                                    pressedKey = 55;
                                } else if (pointInRect(cx, cy, 288, 160, 144, 80)) {
                                    pressKey(57);
                                    pressedKey = 57;
                                }
                                // pressKey already releases a different held key and sets heldKey,
                                // so this only runs when no cell was hit: moving from the left
                                // cell to the centre leaves pressedKey -1 against heldKey 52, and
                                // all eight keys are released.
                                if (this.heldKey != pressedKey) {
                                    releaseKey(49);
                                    releaseKey(50);
                                    releaseKey(51);
                                    releaseKey(52);
                                    releaseKey(54);
                                    releaseKey(55);
                                    releaseKey(56);
                                    releaseKey(57);
                                }
                                this.heldKey = pressedKey;
                            }
                        }

                        // Only the first matching region, the one with the lowest id, takes the
                        // touch. Drag offsets are measured from the point where the touch first
                        // landed on a region after the last reset.
                        if (!hit && pointInRect(cx, cy, regX, regY, regW, regH)) {
                            if (this.dragDx != -9999 && this.dragDy != -9999) {
                                // drag already started, continue
                            } else {
                                this.startX = this.touchX;
                                this.startY = this.touchY;
                            }
                            this.dragDx = this.touchX - this.startX;
                            this.dragDy = this.touchY - this.startY;
                            this.hitRegions[offset + 5] |= 4; // hit flag
                            hit = true;
                            this.hoverIndex = i;

                            // Hold detection: after 500 ms a left or right key is pressed
                            if (this.holdArmed) {
                                if (this.holdStartMs == 0L) {
                                    this.holdStartMs = System.currentTimeMillis();
                                }
                                long elapsed = System.currentTimeMillis() - this.holdStartMs;
                                if (elapsed >= 500L && this.holdStartMs > 0L) {
                                    Game.holdActive = true;
                                    if ((Game.player.flags & 1) != 0) {
                                        pressKey(52);
                                        Game.holdLeft = true;
                                    } else {
                                        pressKey(54);
                                        Game.holdRight = true;
                                    }
                                    this.holdStartMs = 0L;
                                }
                            } else if ((Game.holdLeft || Game.holdRight) && Game.holdActive) {
                                releaseKey(52);
                                releaseKey(54);
                                Game.holdLeft = false;
                                Game.holdRight = false;
                                Game.holdActive = false;
                                this.holdStartMs = 0L;
                            } else {
                                this.holdStartMs = 0L;
                            }
                        } else {
                            // Regions that do not take the touch lose their touched bit.
                            this.hitRegions[offset + 5] &= ~4;
                        }
                    }
                    offset += 6;
                }
                break;
            }
            case 1: { // released
                // A lift while a dialog exists sets waitingForTouch; the next pressKey or
                // releaseKey clears it.
                if (Game.dialog != null) {
                    Game.waitingForTouch = true;
                }
                this.dragDx = -9999;
                this.dragDy = -9999;
                this.lastPhase = gestureState;
                int offset = 0;
                for (int i = 0; i < this.hitRegionCount; i++) {
                    // The first active, visible region under the finger supplies releasedRegion, which
                    // is its id. update then runs releaseHold for it.
                    if (this.releasedRegion < 0
                            && (this.hitRegions[offset + 5] & 1) != 0
                            && (this.hitRegions[offset + 5] & 2) != 0
                            && pointInRect(cx, cy, this.hitRegions[offset + 1], this.hitRegions[offset + 2],
                            this.hitRegions[offset + 3], this.hitRegions[offset + 4])) {
                        this.releasedRegion = this.hitRegions[offset];
                        this.frameCounter = 0;
                        if (this.releasedRegion == 991) {
                            this.dragStarted = false;
                        }
                        if (this.holdArmed) {
                            if ((Game.player.flags & 1) != 0) {
                                releaseKey(52);
                            } else {
                                releaseKey(54);
                            }
                            Game.holdLeft = false;
                            Game.holdRight = false;
                            Game.holdActive = false;
                        }
                    }
                    // Every region, matched or not, loses its touched bit, and the hold timer
                    // resets.
                    this.holdStartMs = 0L;
                    this.hitRegions[offset + 5] &= ~4;
                    offset += 6;
                }
                // Idling the gesture after a lift on a region means later handlers in this update
                // see no touch.
                if (this.releasedRegion >= 0) {
                    this.clearCursor();
                }
                // Auto play lifts all eight grid keys on any lift.
                if (Game.isAutoPlay()) {
                    releaseKey(49);
                    releaseKey(50);
                    releaseKey(51);
                    releaseKey(52);
                    releaseKey(54);
                    releaseKey(55);
                    releaseKey(56);
                    releaseKey(57);
                }
                break;
            }
            case -1:
                if (Game.dialog != null) {
                    Game.waitingForTouch = true;
                }
                // Touched bits are cleared once when the gesture goes idle, not on every idle
                // frame.
                if (this.lastPhase != -1) {
                    this.lastPhase = -1;
                    int offset = 0;
                    for (int i = 0; i < this.hitRegionCount; i++) {
                        this.hitRegions[offset + 5] &= ~4;
                        offset += 6;
                    }
                }
                break;
        }

        // Counts processTouch runs that got past the empty-table check; a lift on a region resets
        // it to 0.
        this.frameCounter++;
    }

    /**
     * Reports whether the pad region, id 10000, is touched this frame, found by binary search over
     * the id-sorted entries; absent means false. Example with ids 991 and 10000: lo 0 and hi 2
     * give mid 1, which holds 10000, so its bit 4 decides.
     */
    public final boolean isRegionHit(int key) {
        int target = 10000;

        // Binary search for id 10000 in hitRegions (sorted ascending by id)
        int lo = 0;
        int hi = this.hitRegionCount;
        int found;
        while (true) {
            if (hi <= lo) {
                found = -1;
                break;
            }
            int mid = lo + (hi - lo >> 1);
            int id = this.hitRegions[mid * 6];
            if (target > id) {
                lo = mid + 1;
            } else if (target < id) {
                hi = mid;
            } else {
                found = mid;
                break;
            }
        }
        return found >= 0 && (this.hitRegions[found * 6 + 5] & 4) != 0;
    }

    /**
     * Places or clears slots 12 and 13 from the visibility flags. A hidden left softkey in the
     * alternate layout also switches that layout off, and in state 17 slot 13 is left to that
     * state's own per-frame placement.
     */
    private void drawSoftkeys() {
        if (!alternateLayout) {
            if (leftSoftkeyVisible) {
                setButton(12, 0, 210, 62, 30);
            } else {
                clearSlot(12);
            }
        } else if (leftSoftkeyVisible) {
            setButton(12, 0, 33, 50, 35);
        } else {
            clearSlot(12);
            alternateLayout = false;
        }

        if (rightSoftkeyVisible) {
            if (Game.state != 17) {
                setButton(13, 370, 210, 62, 30);
            }
        } else {
            clearSlot(13);
        }
    }

    private void setSoftkeys(boolean left, boolean right) {
        leftSoftkeyVisible = left;
        rightSoftkeyVisible = right;
    }

    /**
     * Strict test: points on the rectangle's edges count as outside.
     */
    private static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        return px > rx && py > ry && px < rx + rw && py < ry + rh;
    }

    /**
     * Drives the pad while region 10000 is touched: the direction under the finger stays pressed
     * as lockedKey, is swapped by a release and a press when it changes, and is dropped in the
     * dead zone. Example: with lockedKey 52 and the finger moving to 49, 52 is released and 49
     * pressed. Leaving the pad releases the hovered and locked keys and ends any hold.
     */
    private void updateHold() {
        if (!menuActive) {
            return;
        }
        if (menuActive && mode == 0) {
            if (isRegionHit(10000)) {
                hoveredKey = getDirectionKey();
                // A dead-zone touch (-9999) arms the 500 ms hold in processTouch.
                this.holdArmed = hoveredKey == -9999;
                if (lockedKey == hoveredKey) {
                    return;
                }
                if (lockedKey >= 0) {
                    releaseKey(lockedKey);
                }
                if (lockedKey == -1) {
                    if (hoveredKey >= 0) {
                        lockedKey = hoveredKey;
                        pressKey(lockedKey);
                    }
                } else if (hoveredKey >= 0) {
                    lockedKey = hoveredKey;
                    pressKey(lockedKey);
                } else {
                    lockedKey = -1;
                }
                return;
            }
            if (hoveredKey >= 0) {
                releaseKey(hoveredKey);
            }
            if (lockedKey >= 0) {
                releaseKey(lockedKey);
            }

            hoveredKey = -1;
            lockedKey = -1;
            if ((Game.holdLeft || Game.holdRight) && Game.holdActive) {
                releaseKey(52);
                releaseKey(54);
                Game.holdLeft = false;
                Game.holdRight = false;
                Game.holdActive = false;
                this.holdStartMs = 0L;
            }
        }
    }

    /**
     * Called by update when the finger leaves or lifts off a region. With menuActive set and mode
     * not 0 it taps the current pad direction, pressed now and released next update; whenever
     * menuActive is set, hoveredKey returns to -1.
     */
    private void releaseHold() {
        if (!menuActive) {
            return;
        }
        if (menuActive && mode != 0) {
            hoveredKey = getDirectionKey();
            if (hoveredKey >= 0) {
                pressKey(hoveredKey);
                scheduleRelease(hoveredKey);
            }
        }
        hoveredKey = -1;
    }

    /**
     * Maps touchX and touchY to one of eight keys around the pad centre (65, 175), or to -9999
     * within 20 pixels on both axes. The offset is folded into quadrant 0, where dx and dy are not
     * negative, by negating or swapping, so the slope test handles only one quadrant.
     */
    public final int getDirectionKey() {
        int dy = this.touchY - 175;
        int dx = this.touchX - 65;
        int quadrant = 0;
        if (dx < 0 && dy < 0) {
            dx = -dx;
            dy = -dy;
            quadrant = 6;
        } else if (dx < 0) {
            quadrant = 3;
            int tmp = -dx;
            dx = dy;
            dy = tmp;
        } else if (dy < 0) {
            quadrant = 9;
            int tmp = -dy;
            dy = dx;
            dx = tmp;
        }

        // The dead zone is a square, tested after folding when dx and dy are both non-negative.
        if (dx < 20 && dy < 20) {
            return -9999;
        }
        // After folding, dx 0 lies along the quadrant's second axis. Example: (15, 175) gives dx
        // -50 and dy 0, folded to dx 0 and dy 50 in quadrant 3, so the result is directionKeys[5],
        // 52 ('4').
        if (dx == 0) {
            return directionKeys[quadrant + 2];
        }
        // ratio is 256 times dy/dx and scaled is 256 times its square, so the limits 54 and 1200
        // split at slopes near 0.46 and 2.17, about 25 and 65 degrees. For (115, 225): dx 50, dy
        // 50, ratio 256, scaled 256, the middle sector, directionKeys[1] = 57 ('9').
        int ratio = dy << 8;
        ratio /= dx;
        int scaled = ratio * ratio;
        scaled >>= 8;
        if (scaled <= 54) {
            return directionKeys[quadrant];
        }
        if (scaled <= 1200) {
            return directionKeys[quadrant + 1];
        }
        return directionKeys[quadrant + 2];
    }

    /**
     * Numbers the eight pad keys 1 to 8 in keypad order without '5': '1' to '4' give 1 to 4, '6'
     * gives 5 and '7' to '9' give 6 to 8. No key (-1), the dead zone (-9999) and any other value
     * give 0.
     */
    public static int getSelectedDigit() {
        int mappedDigit = 0;
        switch (hoveredKey) {
            case -1:
                mappedDigit = 0;
                break;
            case 49:
                mappedDigit = 1;
                break;
            case 50:
                mappedDigit = 2;
                break;
            case 51:
                mappedDigit = 3;
                break;
            case 52:
                mappedDigit = 4;
                break;
            case 54:
                mappedDigit = 5;
                break;
            case 55:
                mappedDigit = 6;
                break;
            case 56:
                mappedDigit = 7;
                break;
            case 57:
                mappedDigit = 8;
                break;
        }
        return mappedDigit;
    }

    private static int[] makePoint(int x, int y) {
        return new int[]{x, y};
    }

    /**
     * Sends a press to the game, first releasing the previous held key when it differs; heldKey
     * then records the new key. Any key event sent from here clears Game.waitingForTouch.
     */
    private void pressKey(int key) {
        if (this.heldKey != key) {
            releaseKey(this.heldKey);
        }

        this.heldKey = key;
        gameRef.keyPressed(key);

        if (Game.waitingForTouch) {
            Game.waitingForTouch = false;
        }
    }

    /**
     * Sends a release without changing heldKey.
     */
    private static void releaseKey(int key) {
        gameRef.keyReleased(key);
        if (Game.waitingForTouch) {
            Game.waitingForTouch = false;
        }
    }

    /**
     * Private, so instances come only from getInstance; the cursor starts at -9999, outside every
     * rectangle.
     */
    private SoftKeyController(Game game) {
        gameRef = game;
        this.cursorX = -9999;
        this.cursorY = -9999;
    }

    /**
     * Creates the single controller on first use; the Game from the first call is kept and later
     * arguments are ignored.
     */
    public static SoftKeyController getInstance(Game game) {
        if (instance == null) {
            instance = new SoftKeyController(game);
        }
        return instance;
    }

    /**
     * Both queries read the static gesture state, so they answer for the shared controller without
     * an instance.
     */
    public static boolean isDragging() {
        return gestureState == 2;
    }

    public static boolean isPressing() {
        return gestureState == 0;
    }
}
