package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class in several roles: a sprite template (frame table and image), an animated sprite
 * playing one of its template's animations, a bitmap font, a menu or dialog model, and the
 * static helpers for fixed-point maths (4096 = 1.0) and resource loading.
 */
public class Sprite {
    /** Tileset images by tileset type, each split into 32-pixel cells. */
    static String[] imagePaths = {"tiles0.png", "tiles1.png", "tiles2.png", "tiles3.png", "tiles4.png",
            "tiles5.png", "tiles6.png"};
    /** Entity sheets by the ids a level header names: the frame table and its images. */
    static String[] spriteFiles = {"sheet0"};
    static String[] frameFiles = {"sheet0.png"};

    // animated sprite: its template, the animation played (-1 none), the step reached in it, the
    // template frame that step shows, and the time per step
    Sprite templateSprite;
    int animIndex;
    int stepIndex;
    int frameIndex;
    boolean finished;
    boolean loop;
    /** 3 plays the animation backwards, from the step it is set to. */
    int direction;
    int delay;
    int time;
    int status;

    // template: the frame table (see getMetrics) and the images its frames are cut from; a
    // tileset has only its image
    short[] metrics;
    Image[] images;
    Image image;

    /** Images by name, so that templates sharing an image load it once. */
    static Hashtable cache = new Hashtable();

    // menu model
    Object[] state;

    Sprite(boolean dialog) {
        // Both soft key targets are -3, so a menu model not built by addHeader has no soft key
        // commands.
        state = new Object[]{new int[]{-1, 0, 0, -3, -3, -1, -1, 0}};
    }

    /** A font: the face loadFont gave the id. */
    Sprite(int fontId, boolean unused) {
        // The face is null for an id that loadFont never named.
        face = (Font) fonts.get(new Integer(fontId));
    }

    Sprite(Sprite template, int anim, boolean loop) {
        this.templateSprite = template;
        set(anim, 0, 0, loop);
    }

    private Sprite() {
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage(resourceName(name));
        } catch (java.io.IOException e) {
            throw new RuntimeException(name);
        }
    }

    /**
     * A template: the frame table read from the resource data (or the given table when data is
     * null) and the images named, comma separated, in images.
     */
    static Sprite create(String data, String images, short[] table) {
        Sprite template = new Sprite();
        template.metrics = data == null ? table : readTable(data);
        Vector names = new Vector();
        int start = 0;
        int comma;
        // Names are split at commas. The first image is the one a tileset draws.
        while ((comma = images.indexOf(',', start)) != -1) {
            names.addElement(images.substring(start, comma));
            start = comma + 1;
        }
        names.addElement(images.substring(start));
        template.images = new Image[names.size()];
        for (int i = 0; i < template.images.length; i++) {
            String name = (String) names.elementAt(i);
            // The cache is shared by all templates: an image named twice is loaded only once.
            Image image = (Image) cache.get(name);
            if (image == null) {
                image = loadImage(name);
                cache.put(name, image);
            }
            template.images[i] = image;
        }
        template.image = template.images[0];
        return template;
    }

    /** Reads a frame table (see getMetrics), a run of shorts whose counts come first. */
    static short[] readTable(String name) {
        DataInputStream in = openStream(name);
        try {
            short frames = in.readShort();
            short animations = in.readShort();
            // For example, 4 frames and 2 animations give 3 + 28 + 4 = 35 shorts. The header's
            // third short, the time per step, is read by the loop from index 2.
            short[] table = new short[3 + 7 * frames + 2 * animations];
            table[0] = frames;
            table[1] = animations;
            for (int i = 2; i < table.length; i++) {
                table[i] = in.readShort();
            }
            in.close();
            return table;
        } catch (java.io.IOException e) {
            throw new RuntimeException(name);
        }
    }

    static void resetCache() {
        // Templates already made keep their images. Only later loads read the files again.
        cache.clear();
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
            int read;
            // read gives -1 at the end of the stream. 0 only comes with an empty buffer, which
            // this one never is.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(name);
        }
    }

    static DataInputStream openStream(String name) {
        // Made absolute, because Class.getResourceAsStream reads a relative name from inside the
        // class's package.
        InputStream in = Sprite.class.getResourceAsStream(resourceName(name));
        if (in == null) {
            throw new RuntimeException(name);
        }
        return new DataInputStream(in);
    }

    static String resourceName(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }

    /**
     * Gives the ids a font. The names the loader asks for, PROPORTIONAL_PLAIN_MEDIUM and
     * PROPORTIONAL_NUMBERS_MEDIUM, are both the phone's own proportional plain medium face (the
     * numbers are its digits), so no font file is read.
     */
    static void loadFont(int[] ids, String name) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        for (int i = 0; i < ids.length; i++) {
            fonts.put(new Integer(ids[i]), font);
        }
    }

    static int mul(int a, int b) {
        // The product is taken in long so that it does not overflow: 8192 * 6144 >> 12 = 12288 (2
        // * 1.5 = 3).
        return (int) ((long) a * b >> 12);
    }

    static int div(int a, int b) {
        // Shifted in long before dividing: 4096 / 8192 gives 2048 (0.5). A b of 0 throws
        // ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    /** The sine of an angle in radians (25735 = 2 pi). */
    static int sin(int angle) {
        // 6434 (pi / 2) gives 4096. The result is cut toward zero.
        return (int) (Math.sin(angle / 4096.0) * 4096);
    }

    static int sqrt(int value) {
        // Taking the root of value * 4096 keeps the result in fixed point: 16384 (4.0) gives 8192
        // (2.0). A negative value gives 0.
        return (int) Math.sqrt(value * 4096.0);
    }

    /** A decimal such as "0.2" in fixed point, cut toward zero (819). */
    static int parseFixed(String text) {
        return (int) (Double.parseDouble(text) * 4096);
    }

    /** Where a frame table's animations start: after its header and its frames. */
    static int animationTableOffset(short[] data) {
        // For example, a table with 4 frames has its animations from short 31.
        return 3 + 7 * data[0];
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
        // Commands are compared by identity. A command that is neither soft key's resolves to -3.
        if (cmd == leftCommand) {
            return values[3];
        }
        return cmd == rightCommand ? values[4] : -3;
    }

    int getId() {
        return ((int[]) state[0])[0];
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
        // The first shown line moves to where the selected item starts.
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

    // font: the fonts by id (loadFont), and the face of this one
    static Hashtable fonts = new Hashtable();
    Font face;

    /**
     * Draws the chars in white, placed by the anchor as MIDP places text (HCENTER 1, VCENTER 2,
     * LEFT 4, RIGHT 8, TOP 16, BOTTOM 32).
     */
    void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(chars, offset, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(chars, offset, length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        g.setFont(face);
        // a dark edge under the white keeps the text readable on light boxes
        g.setColor(0);
        g.drawChars(chars, offset, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    int charsWidth(char[] chars, int offset, int length) {
        return face.charsWidth(chars, offset, length);
    }

    int getHeight() {
        return face.getHeight();
    }

    // template
    /**
     * The frame table: 3 shorts of header (frame count, animation count, time per step in ms),
     * then 7 shorts a frame (x, y, width, height in its image, x and y offset of the drawn frame
     * from the point given, image index), then 2 shorts an animation (first frame, frame count).
     */
    short[] getMetrics() {
        return metrics;
    }

    /** Draws a frame; flags is -1 in every call: the frame as the table gives it. */
    void drawFrame(Graphics g, int frame, int flags, int x, int y) {
        // Frame f's seven shorts start at 3 + 7 * f: frame 2 starts at short 17.
        int at = 3 + 7 * frame;
        // Transform 0 draws the region unturned. The flags are not read.
        g.drawRegion(images[metrics[at + 6]], metrics[at], metrics[at + 1], metrics[at + 2], metrics[at + 3], 0,
                x + metrics[at + 4], y + metrics[at + 5], Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a part of the image (a tileset cell) with a MIDP transform, its top left at x, y. */
    void draw(Graphics g, int srcX, int srcY, int width, int height, byte transform, int x, int y) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // animated sprite
    /**
     * Plays animation anim of the template (-1: none, nothing is drawn) from step frame; mode 3
     * plays it backwards. A sprite that does not loop is finished after its last step.
     */
    void set(int anim, int mode, int frame, boolean loop) {
        animIndex = anim;
        direction = mode;
        stepIndex = frame;
        this.loop = loop;
        finished = false;
        time = 0;
        // Every step lasts the template's time per step, counted from zero again.
        delay = templateSprite.metrics[2];
        showStep();
    }

    /** 1 loops the animation, 0 plays it once, -1 keeps what it was set with. */
    void setLoopMode(int mode) {
        if (mode != -1) {
            loop = mode == 1;
        }
    }

    /** Moves on by dt ms, one step each delay ms. */
    void update(int dt) {
        if (animIndex == -1 || finished) {
            return;
        }
        int count = templateSprite.metrics[animationTableOffset(templateSprite.metrics) + (animIndex << 1) + 1];
        time += dt;
        // A dt spanning several delays moves on several steps at once.
        while (time >= delay && !finished) {
            time -= delay;
            int next = stepIndex + (direction == 3 ? -1 : 1);
            // Backwards looping wraps to the last step. An animation that does not loop stays on
            // the step it ended on.
            if (next < 0 || next >= count) {
                if (loop) {
                    next = next < 0 ? count - 1 : 0;
                } else {
                    finished = true;
                    next = stepIndex;
                }
            }
            stepIndex = next;
        }
        showStep();
    }

    private void showStep() {
        if (animIndex != -1) {
            // The frame shown is the animation's first frame plus the step reached.
            frameIndex = templateSprite.metrics[animationTableOffset(templateSprite.metrics) + (animIndex << 1)] + stepIndex;
        }
    }

    /** Draws the step reached, the frame's offset taken from x, y. */
    void draw(Graphics g, int x, int y) {
        if (animIndex != -1) {
            templateSprite.drawFrame(g, frameIndex, -1, x, y);
        }
    }
}
