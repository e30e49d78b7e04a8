/**
 * Menu layouts and the selection. Item i of a menu is element (i << 1) + 1 of its layout.
 */
public class Menu {
    /**
     * The tests read -1 here when a touch is off every item.
     */
    public static int selected;
    /**
     * Entries of screen 6.
     */
    public static int itemCount;
    /**
     * The first entry shown.
     */
    public static int scrollOffset;
    /**
     * Rows of seven ints: layout, then x, y, width and height of element 0, then the step (dx, dy)
     * to the next element. Element e lies e steps from element 0. Layouts 19 to 22 are points on
     * which the controller centres the menu icon.
     */
    private static final int[] LAYOUTS = new int[]{
            4, 116, 0, 200, 20, 0, 16,   // screen 6
            5, 130, 0, 220, 22, 0, 16,   // screen 6, touch layout
            6, 166, 26, 100, 28, 0, 20,  // save slots, screen 12
            19, 216, 22, 0, 0, 0, 18,    // main menu
            20, 216, 40, 0, 0, 0, 20,    // pause menu
            21, 216, 45, 0, 0, 0, 25,    // options
            22, 216, 60, 0, 0, 0, 20     // extras
    };

    /**
     * A linear search in steps of seven; the layout must be in the table, as the loop has no end
     * test.
     */
    private static int row(int layout) {
        int offset = 0;
        while (LAYOUTS[offset] != layout) {
            offset += 7;
        }
        return offset;
    }

    public static short itemX(int layout, int element) {
        int r = row(layout);
        // Element e lies e steps from element 0: item 1 of the main menu is element 3 of layout
        // 19, at x 216 + 3 × 0 = 216.
        return (short) (LAYOUTS[r + 1] + element * LAYOUTS[r + 5]);
    }

    public static int itemY(int layout, int element) {
        int r = row(layout);
        // Element 3 of layout 19 has y 22 + 3 × 18 = 76, and element 3 of layout 4 has y 0 + 3 ×
        // 16 = 48.
        return LAYOUTS[r + 2] + element * LAYOUTS[r + 6];
    }

    /**
     * All elements of a layout share one size, so element is not read here or in itemHeight.
     */
    public static int itemWidth(int layout, int element) {
        return LAYOUTS[row(layout) + 3];
    }

    public static int itemHeight(int layout, int element) {
        return LAYOUTS[row(layout) + 4];
    }

    public static int anchorX(int layout, int element) {
        // The element's centre: anchorX(6, 1) is 166 + 100 / 2 = 216; in layouts 19 to 22, of zero
        // size, the anchor is the point itself.
        return itemX(layout, element) + (itemWidth(layout, element) >> 1);
    }

    public static int anchorY(int layout, int element) {
        return itemY(layout, element) + (itemHeight(layout, element) >> 1);
    }
}
