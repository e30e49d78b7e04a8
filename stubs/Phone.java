// Stands in for the phone, the host, which is not rebuilt: its touch screen and frame clock.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The project's start. Reads commands from standard input, one a line, until the input ends:
 * press X Y, drag X Y, release X Y (a touch, in raw coordinates); frame [N] (N frames about 50 ms
 * apart, each printing the keys held, the pressed slots and blink); set PATH VALUE and get PATH (a
 * field of the game, by reflection, such as Game.player.kind, or a static method without arguments).
 */
public class Phone {
    private static final int[] KEYS = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -6, -7};

    public static void main(String[] args) throws Exception {
        Game game = new Game();
        SoftKeyController controller = SoftKeyController.getInstance(game);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int frame = 0;
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            try {
                switch (words[0]) {
                    case "press":
                        controller.pressAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                        break;
                    case "drag":
                        controller.dragTo(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                        break;
                    case "release":
                        controller.releaseAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                        break;
                    case "frame":
                        int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                        for (int i = 0; i < count; i++) {
                            Thread.sleep(50);
                            controller.update();
                            frame++;
                            System.out.println(describe(controller, frame));
                        }
                        break;
                    case "set":
                        set(words[1], line.trim().split("\\s+", 3)[2]);
                        break;
                    case "get":
                        System.out.println(words[1] + " = " + show(get(words[1])));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown command");
                }
            } catch (Exception e) {
                System.out.println("cannot read: " + line.trim() + " (" + e + ")");
            }
        }
    }

    private static String describe(SoftKeyController controller, int frame) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < KEYS.length; i++) {
            if (Game.isKeyDown(KEYS[i])) {
                keys.append(' ').append(KEYS[i]);
            }
        }
        StringBuilder slots = new StringBuilder();
        for (int slot = 0; slot < 14; slot++) {
            if (controller.isSlotPressed(slot)) {
                slots.append(' ').append(slot);
            }
        }
        return "frame " + frame + (keys.length() > 0 ? " keys" + keys : "")
                + (slots.length() > 0 ? " pressed" + slots : "") + (controller.isBlinkOn() ? " blink" : "");
    }

    /**
     * The object that holds the last name of PATH (null for a static field) and that field.
     */
    private static Object[] resolve(String path) throws Exception {
        String[] names = path.split("\\.");
        Class<?> type = Class.forName(names[0]);
        Object owner = null;
        Field field = null;
        for (int i = 1; i < names.length; i++) {
            if (field != null) {
                owner = field.get(owner);
                type = owner.getClass();
            }
            field = type.getDeclaredField(names[i]);
        }
        return new Object[]{owner, field};
    }

    private static void set(String path, String text) throws Exception {
        Object[] target = resolve(path);
        Field field = (Field) target[1];
        field.set(target[0], parse(field.getType(), text));
    }

    private static Object get(String path) throws Exception {
        try {
            Object[] target = resolve(path);
            return ((Field) target[1]).get(target[0]);
        } catch (NoSuchFieldException e) {
            int dot = path.lastIndexOf('.');
            return Class.forName(path.substring(0, dot)).getMethod(path.substring(dot + 1)).invoke(null);
        }
    }

    private static Object parse(Class<?> type, String text) throws Exception {
        if (text.equals("null")) {
            return null;
        }
        if (text.equals("new")) {
            return type.getDeclaredConstructor().newInstance();
        }
        if (type.isArray()) {
            String[] parts = text.isEmpty() ? new String[0] : text.split(",");
            Object array = Array.newInstance(type.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) {
                Array.set(array, i, parse(type.getComponentType(), parts[i].trim()));
            }
            return array;
        }
        if (type == int.class) {
            return Integer.parseInt(text);
        }
        if (type == short.class) {
            return Short.parseShort(text);
        }
        if (type == long.class) {
            return Long.parseLong(text);
        }
        if (type == boolean.class) {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("not true or false: " + text);
            }
            return text.equals("true");
        }
        if (type == String.class) {
            return text;
        }
        throw new IllegalArgumentException("cannot read a " + type.getSimpleName());
    }

    private static String show(Object value) {
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return String.valueOf(value);
    }
}
