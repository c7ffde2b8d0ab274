package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class in several roles: a sprite template (frame table and image), an animated sprite
 * playing one of its template's animations, a bitmap font, a menu or dialog model, and the
 * static helpers for fixed-point maths (4096 = 1.0) and resource loading.
 */
public class Sprite {
    static String[] imagePaths;
    static String[] spriteFiles;
    static String[] frameFiles;

    // animated sprite
    Sprite animation;
    int frameIndex;
    int currentFrame;
    int elapsedTicks;
    int sequenceIndex;
    boolean finished;
    boolean animationDone;
    int sequence;
    int delay;
    int direction;
    int status;
    int mode;
    int color;

    // template
    Image image;

    // menu model
    Object[] state;

    Sprite(boolean dialog) {
        state = new Object[]{new int[]{-1, 0, 0, -3, -3, -1, -1, 0}};
    }

    Sprite(int fontId, boolean unused) {
    }

    Sprite(Sprite template, int anim, boolean loop) {
        this.animation = template;
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage(resourceName(name));
        } catch (java.io.IOException e) {
            throw new RuntimeException(name);
        }
    }

    static Sprite create(String data, String images, short[] table) {
        return null;
    }

    static void resetCache() {
    }

    /** Resources come from the jar one by one, so none is found in a pack. */
    static int findResource(String name) {
        return -1;
    }

    static byte[] loadBytes(int index) {
        return null;
    }

    static byte[] loadBytes(String name) {
        try {
            InputStream in = openStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(name);
        }
    }

    static DataInputStream openStream(String name) {
        InputStream in = Sprite.class.getResourceAsStream(resourceName(name));
        if (in == null) {
            throw new RuntimeException(name);
        }
        return new DataInputStream(in);
    }

    static String resourceName(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }

    static void loadFont(int[] ids, String name) {
    }

    static int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    static int sin(int angle) {
        return 0;
    }

    static int sqrt(int value) {
        return 0;
    }

    static int fixedAtan2(int y, int x) {
        return 0;
    }

    static int randomFixed(int min, int max) {
        return min;
    }

    static int scale(int a, int b) {
        return 0;
    }

    static int parseFixed(String text) {
        return 0;
    }

    static int frameTableStart(short[] data) {
        return 0;
    }

    static int animationTableOffset(short[] data) {
        return 0;
    }

    // menu model: state[0] holds id, type, selected item, left and right targets, timeout,
    // tick period and first shown line; the items' texts are kept as wrapped lines
    char[][] lines;
    char[][][] items;
    int[] itemIds;
    int[] targets;
    Object leftCommand;
    Object rightCommand;

    /** The target of a soft key command: -2 select, -1 handled in code, else a screen id. */
    int resolve(Object cmd) {
        int[] values = (int[]) state[0];
        if (cmd == leftCommand) {
            return values[3];
        }
        return cmd == rightCommand ? values[4] : -3;
    }

    int getType() {
        return ((int[]) state[0])[1];
    }

    char[][] getLines() {
        return lines;
    }

    char[][][] getItems() {
        return items;
    }

    int getItemCount() {
        return items == null ? 0 : items.length;
    }

    int getLineCount() {
        return getOffset(getItemCount());
    }

    /** The line at which an item starts. */
    int getOffset(int item) {
        int line = 0;
        for (int i = 0; i < item && i < getItemCount(); i++) {
            line += items[i].length;
        }
        return line;
    }

    void setSelected(int index) {
        int[] values = (int[]) state[0];
        values[2] = index;
        values[7] = getOffset(index);
    }

    int getSelectedIndex() {
        return ((int[]) state[0])[2];
    }

    void setDelay(int ticks) {
        ((int[]) state[0])[6] = ticks;
    }

    void setTimeout(int ms) {
        ((int[]) state[0])[5] = ms;
    }

    // font
    void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
    }

    int charsWidth(char[] chars, int offset, int length) {
        return 0;
    }

    int measureText(char[] chars, int offset, int length) {
        return 0;
    }

    int getHeight() {
        return 0;
    }

    // template
    short[] getMetrics() {
        return null;
    }

    short[] getAttributes() {
        return null;
    }

    void drawFrame(Graphics g, int frame, int flags, int x, int y) {
    }

    void draw(Graphics g, int srcX, int srcY, int width, int height, byte transform, int x, int y) {
    }

    // animated sprite
    void animate(int dt) {
    }

    void update(int dt) {
    }

    void advanceFrame(int dt) {
    }

    void set(int anim, int mode, int frame, boolean loop) {
    }

    void setAnimation(int anim) {
    }

    void setAnimation(int anim, int mode, int frame, boolean loop) {
    }

    void setFrame(int frame) {
    }

    void setLoopMode(int mode) {
    }

    void draw(Graphics g, int x, int y) {
    }
}
