/*
 * Uses JUnit 4. The key table and lookupTable are static, so resetGame clears both after every
 * test, and each later test starts with no keys and no rows. The layout test also holds every menu
 * inside the 432×240 screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * What the controller rests on in the game's classes: the key table, the menu layouts and lookup.
 */
public class GameTest {
    @After
    public void resetGame() {
        GameCanvas.clearKeys();
        Game.lookupTable = new int[0];
    }

    @Test
    public void keyTableHoldsEachCodeApart() {
        Game game = new Game();
        game.keyPressed(-7);
        game.keyPressed(53);
        // -1 masks to 255, a flag no code here uses, so releasing it leaves -7 and 53 down.
        game.keyReleased(-1);
        assertTrue(Game.isKeyDown(-7));
        assertFalse(Game.isKeyDown(-6));
        game.keyReleased(53);
        assertFalse(Game.isKeyDown(53));
        assertTrue(Game.isKeyDown(-7));
        GameCanvas.clearKeys();
        assertFalse(Game.isKeyDown(-7));
    }

    @Test
    public void layoutsStepFromElementZeroAndAnchorAtCentres() {
        assertEquals(116, Menu.itemX(4, 3));
        assertEquals(48, Menu.itemY(4, 3));
        assertEquals(200, Menu.itemWidth(4, 3));
        assertEquals(20, Menu.itemHeight(4, 3));
        assertEquals(216, Menu.anchorX(6, 1));
        assertEquals(60, Menu.anchorY(6, 1));
        // Element 3 of layout 6 lies at 26 + 3 × 20 = 86, and half the 28 height gives 100.
        assertEquals(100, Menu.anchorY(6, 3));
    }

    @Test
    public void menuItemsFitTheScreenWithoutOverlapping() {
        // layout, entries, and whether the controller centres the 100×28 icon on the item
        int[] menus = new int[]{4, 7, 0, 5, 7, 0, 6, 3, 0, 19, Game.mainItems.length, 1,
                20, Game.pauseItems.length, 1, 21, Game.optionItems.length, 1, 22, Game.extraItems.length, 1};
        for (int m = 0; m < menus.length; m += 3) {
            int bottom = 0;
            for (int i = 0; i < menus[m + 1]; i++) {
                int e = (i << 1) + 1;
                int x = Menu.itemX(menus[m], e);
                int y = Menu.itemY(menus[m], e);
                int w = Menu.itemWidth(menus[m], e);
                int h = Menu.itemHeight(menus[m], e);
                // Layouts 19 to 22 have zero size, so the 100×28 icon is centred on the point: 50
                // left and 14 up.
                if (menus[m + 2] == 1) {
                    x -= 50;
                    y -= 14;
                    w = 100;
                    h = 28;
                }
                String item = "layout " + menus[m] + " item " + i;
                assertTrue(item, x >= 0 && y >= bottom && x + w <= 432 && y + h <= 240);
                // Each item must start at or below the previous one's bottom, which also checks
                // that they come in order.
                bottom = y + h;
            }
        }
    }

    @Test
    public void lookupFindsTheRowOfAllFourKeys() {
        assertEquals(0, Game.lookup(16416, 0, 100, 15));
        Game.lookupTable = new int[]{16416, 0, 100, 14, 7, 16416, 0, 100, 15, 2};
        assertEquals(2, Game.lookup(16416, 0, 100, 15));
        assertEquals(7, Game.lookup(16416, 0, 100, 14));
        // One differing key (b) matches no row, so 0 comes back.
        assertEquals(0, Game.lookup(16416, 1, 100, 15));
    }
}
