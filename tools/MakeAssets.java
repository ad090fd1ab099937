// Writes the game's placeholder assets under src/main/assets, in the formats the loaders read:
// plain shapes in solid colours, buttons with their word, the font's glyphs from DejaVu Sans
// (fonts-dejavu-core), box meshes for the car and sky, and two flat road loops.
// Run from the project's root: java tools/MakeAssets.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;

/**
 * Everything is written under ROOT, relative to the working directory, so running it from anywhere
 * but the project root puts the files elsewhere.
 */
public class MakeAssets {
    static final String ROOT = "src/main/assets/";
    static final Font FONT;
    static {
        try {
            // The font is read from a fixed system path when the class loads, so without that file
            // the static block throws and nothing is written.
            FONT = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static void main(String[] args) throws IOException {
        // Headless mode is set before any image or graphics object is made, so drawing works
        // without a display.
        System.setProperty("java.awt.headless", "true");
        String[][] buttons = {
            {"buttons/common/up", "GAS"}, {"buttons/common/down", "BRAKE"}, {"buttons/common/left", "LEFT"},
            {"buttons/common/right", "RIGHT"}, {"buttons/common/yes", "YES"}, {"buttons/common/no", "NO"},
            {"buttons/ingame/flip", "FLIP"}, {"buttons/ingame/flag", "FLAG"}, {"buttons/ingame/handbrake", "HAND"},
            {"buttons/difficulty/easy", "EASY"}, {"buttons/difficulty/pro", "PRO"}, {"buttons/difficulty/nuts", "NUTS"},
            {"buttons/track_select/select", "SELECT"}, {"title_screen/play", "PLAY"},
            {"title_screen/high_scores", "SCORES"}, {"title_screen/credits", "CREDITS"}};
        // normal: dark blue with white text; active (pressed): yellow with black text
        for (String[] b : buttons) {
            // The arguments are 128 by 64 pixels, format 4 (with alpha) and shape 1 (a rounded
            // box), so the label stays readable on both states.
            image(b[0] + "_normal", 128, 64, 4, new Color(30, 60, 150), 1, b[1], Color.WHITE);
            image(b[0] + "_active", 128, 64, 4, new Color(250, 210, 40), 1, b[1], Color.BLACK);
        }
        image("title_screen/bbrally_partA", 128, 128, 4, new Color(200, 30, 30), 2, null, null);
        image("title_screen/bbrally_partB", 128, 128, 4, new Color(240, 240, 240), 2, null, null);
        image("title_screen/swarm_logo", 64, 64, 4, new Color(255, 140, 0), 2, null, null);
        image("confirm_exit/exit_bbrally", 256, 128, 4, new Color(120, 20, 20), 1, "EXIT?", Color.WHITE);
        image("confirm_quit/quit_race", 256, 128, 4, new Color(120, 20, 20), 1, "QUIT RACE?", Color.WHITE);
        // Format 3 drops the alpha byte; it is used only where the shape fills the whole image
        // (shape 0), so nothing transparent is lost.
        image("bg/cloud-09-wrap", 64, 64, 3, new Color(120, 170, 230), 0, null, null);
        image("car/golf_mk2", 64, 64, 3, new Color(210, 30, 30), 0, null, null);
        image("puff", 32, 32, 4, new Color(230, 230, 230, 200), 2, null, null);
        image("dash/speedo", 128, 128, 4, new Color(20, 20, 20, 220), 2, null, null);
        image("dash/speedo_mph_needle", 8, 64, 4, Color.WHITE, 0, null, null);
        image("dash/speedo_rpm_needle", 8, 64, 4, new Color(255, 60, 60), 0, null, null);
        image("car/wheel", 32, 32, 3, new Color(40, 40, 40), 0, null, null);
        image("car/shadow", 32, 32, 4, new Color(0, 0, 0, 140), 2, null, null);

        // The keys are split on single spaces, so each multi-letter name stands for one glyph
        // file.
        String keys = "0 1 2 3 4 5 6 7 8 9 A B C D E F G H I J K L M N O P Q R S T U V W X Y Z colon space dot comma BACKSPACE DONE";
        for (String key : keys.split(" ")) {
            // Single characters are drawn as they are; the five names map to their symbols, and
            // anything else (here only DONE) falls through to "OK".
            String text = key.length() == 1 ? key : key.equals("colon") ? ":" : key.equals("space") ? " "
                    : key.equals("dot") ? "." : key.equals("comma") ? "," : key.equals("BACKSPACE") ? "DEL" : "OK";
            glyph("font/normal/font_bluestone_" + key, text, new Color(235, 235, 235));
            glyph("font/active/font_bluestone_" + key, text, new Color(255, 200, 0));
        }

        float[] white = {1, 1, 1, 1};
        mesh("bg/bg_model.dat", "bg/cloud-09-wrap_texture.dat", box(-500, -500, -500, 500, 500, 500, white), false);
        mesh("frontend_mesh_model.dat", "car/golf_mk2_texture.dat", box(-0.8f, -0.6f, -1.9f, 0.8f, 0.6f, 1.9f, white), false);
        mesh("car/wheel_model.dat", "car/wheel_texture.dat", box(-0.12f, -0.35f, -0.35f, 0.12f, 0.35f, 0.35f, white), false);
        mesh("car/golf_model.dat", "car/golf_mk2_texture.dat", box(-0.8f, 0.2f, -1.9f, 0.8f, 1.4f, 1.9f, white), false);
        mesh("car/golf_interior_model.dat", "car/wheel_texture.dat", box(-0.7f, 0.6f, 0.6f, 0.7f, 0.9f, 0.9f, white), false);

        // chassis: the body box's eight corners, 125 each (mass 1000); tyre contact points: the same corners
        DataOutputStream out = open("car/golf_physical.dat");
        // Bits 0, 1 and 2 of i choose x, y and z, so i = 5 gives (0.8, 0.2, 1.9); these are the
        // same corners as the golf_model body box.
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++)
            corners[i] = new float[] {(i & 1) == 0 ? -0.8f : 0.8f, (i & 2) == 0 ? 0.2f : 1.4f, (i & 4) == 0 ? -1.9f : 1.9f};
        // The layout is a count, then mass and x, y, z for each point; the second block is a count
        // followed by bare x, y, z.
        out.writeInt(8);
        for (float[] c : corners) { out.writeFloat(125); for (float f : c) out.writeFloat(f); }
        out.writeInt(8);
        for (float[] c : corners) for (float f : c) out.writeFloat(f);
        out.close();

        track("oval", 120, 70, new Color(90, 160, 60));
        track("ring", 90, 90, new Color(200, 170, 90));
    }

    static DataOutputStream open(String name) throws IOException {
        File f = new File(ROOT + name);
        // The parent directories are made first because the asset folders may not exist yet.
        f.getParentFile().mkdirs();
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    }

    /** shape: 0 fills the image, 1 a rounded box, 2 an ellipse; text is centred on it. */
    static void image(String name, int w, int h, int format, Color color, int shape, String text, Color textColor) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(color);
        if (shape == 0) g.fillRect(0, 0, w, h);
        else if (shape == 1) g.fillRoundRect(2, 2, w - 4, h - 4, h / 2, h / 2);
        else g.fillOval(1, 1, w - 2, h - 2);
        if (text != null) {
            // The text starts at a third of the height; if it is wider than w - h/4 it is scaled
            // down to fit. For example, at 128 by 64 the limit is 112, so a 140-pixel label at
            // size 21.33 becomes 21.33 * 112 / 140 = 17.07.
            g.setFont(FONT.deriveFont((float) h / 3));
            FontMetrics m = g.getFontMetrics();
            if (m.stringWidth(text) > w - h / 4) {
                g.setFont(FONT.deriveFont((float) h / 3 * (w - h / 4) / m.stringWidth(text)));
                m = g.getFontMetrics();
            }
            g.setColor(textColor);
            // The baseline is set at (h + ascent - descent) / 2, which centres the glyphs' visible
            // height vertically.
            g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        }
        write(name + "_texture.dat", img, format);
    }

    /** A glyph, light on black at the left edge, in RGB as Texture.findContentWidth reads it. */
    static void glyph(String name, String text, Color color) throws IOException {
        // Labels longer than one character ("DEL" and "OK") get 64 pixels of width; every other
        // glyph, the space included, gets 28.
        BufferedImage img = new BufferedImage(text.length() > 1 ? 64 : 28, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(FONT.deriveFont(24f));
        g.setColor(color);
        g.drawString(text, 1, 25);
        // The space shows nothing, so one pixel a shade off black gives it its width.
        if (text.equals(" ")) img.setRGB(9, 31, 0xff010101);
        write(name + "_texture.dat", img, 3);
    }

    static void write(String name, BufferedImage img, int format) throws IOException {
        DataOutputStream out = open(name);
        // The header is format, width and height as big-endian ints, followed by pixels row by row
        // from the top.
        out.writeInt(format);
        out.writeInt(img.getWidth());
        out.writeInt(img.getHeight());
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                // DataOutputStream.write keeps only the low 8 bits, so the shifts pick red, green
                // and blue; alpha goes last, and only when the format is not 3.
                out.write(p >> 16); out.write(p >> 8); out.write(p);
                if (format != 3) out.write(p >>> 24);
            }
        out.close();
    }

    /** Triangles: 9 position floats, then 3 normal, 6 uv and 12 colour floats each, in a list. */
    static List<float[]> box(float x0, float y0, float z0, float x1, float y1, float z1, float[] rgba) {
        List<float[]> tris = new ArrayList<>();
        float[][] c = new float[8][];
        // Bits 0, 1 and 2 of the index choose the min or max of x, y and z, which is how the face
        // table names the corners.
        for (int i = 0; i < 8; i++)
            c[i] = new float[] {(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1};
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        for (int[] f : faces) {
            quad(tris, c[f[0]], c[f[1]], c[f[2]], c[f[3]], rgba);
        }
        return tris;
    }

    static void quad(List<float[]> tris, float[] a, float[] b, float[] c, float[] d, float[] rgba) {
        // Each quad a, b, c, d is split along a to c; the uv pairs put the four corners at (0,0),
        // (1,0), (1,1) and (0,1).
        tris.add(tri(a, b, c, new float[] {0, 0, 1, 0, 1, 1}, rgba));
        tris.add(tri(a, c, d, new float[] {0, 0, 1, 1, 0, 1}, rgba));
    }

    static float[] tri(float[] a, float[] b, float[] c, float[] uv, float[] rgba) {
        float[] e1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, e2 = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        // The normal is the cross product of edges a→b and a→c, so the order of the vertices
        // decides which way it faces; a degenerate triangle would divide by zero here.
        float[] n = {e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0]};
        float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // The 30 floats are 9 for positions, 3 for the normal, 6 for uvs and 12 for the colour
        // repeated per vertex, matching the offsets mesh() reads.
        float[] t = new float[30];
        System.arraycopy(a, 0, t, 0, 3); System.arraycopy(b, 0, t, 3, 3); System.arraycopy(c, 0, t, 6, 3);
        for (int i = 0; i < 3; i++) t[9 + i] = n[i] / len;
        System.arraycopy(uv, 0, t, 12, 6);
        for (int i = 0; i < 3; i++) System.arraycopy(rgba, 0, t, 18 + 4 * i, 4);
        return t;
    }

    static DataOutputStream mesh(String name, String texture, List<float[]> tris, boolean keepOpen) throws IOException {
        DataOutputStream out = open(name);
        // writeBytes keeps only the low byte of each char, so the name must be ASCII for its
        // length to match the bytes written.
        out.writeShort(texture.length());
        out.writeBytes(texture);
        out.writeInt(tris.size());
        // Each pair is an offset and a count within a triangle's 30 floats; the file holds all
        // positions first, then all normals, uvs and colours, grouped by attribute rather than by
        // triangle.
        int[][] sections = {{0, 9}, {9, 3}, {12, 6}, {18, 12}};
        for (int[] s : sections)
            for (float[] t : tris)
                for (int i = 0; i < s[1]; i++) out.writeFloat(t[s[0] + i]);
        // With keepOpen the caller gets the stream and appends more data to the same file, and
        // must close it.
        if (keepOpen) return out;
        out.close();
        return null;
    }

    /**
     * A flat loop of road (grey) on an elliptic centre line with radii a (x) and b (z), at y = 0,
     * with ground (the given colour) inside and around it, all facing up; waypoints on the centre
     * line in driving order.
     */
    static void track(String name, float a, float b, Color ground) throws IOException {
        String dir = "tracks/" + name + "/";
        image(dir + "road", 32, 32, 3, new Color(255, 255, 255), 0, null, null);
        image(dir + "photo", 128, 64, 3, ground, 0, null, null);
        int n = 48;
        float[] grass = {ground.getRed() / 255f, ground.getGreen() / 255f, ground.getBlue() / 255f, 1};
        float[] tarmac = {0.45f, 0.45f, 0.45f, 1};
        float[] centre = {0, 0, 0};
        List<float[]> tris = new ArrayList<>();
        // Offsets -7 and 7 mark the road's edges, 14 units across the centre line; 250 marks the
        // outer edge of the ground.
        float[] offsets = {-7, 7, 250};
        for (int i = 0; i < n; i++) {
            // At i = n - 1, q comes from step n, whose angle is 2π and lands back on step 0, so
            // the loop closes.
            float[][] p = ring(a, b, i, n, offsets), q = ring(a, b, i + 1, n, offsets);
            // wound so that every normal points up
            tris.add(tri(centre, q[0], p[0], new float[] {0, 0, 1, 0, 1, 1}, grass));
            quad(tris, p[0], q[0], q[1], p[1], tarmac);
            quad(tris, p[1], q[1], q[2], p[2], grass);
        }
        DataOutputStream out = mesh(dir + "road_sectored_model.dat", dir + "road_texture.dat", tris, true);
        // sectors: a grid over the x/z box, each holding every triangle whose box touches it
        float x0 = -a - 260, z0 = -b - 260, x1 = a + 260, z1 = b + 260;
        int cx = 8, cz = 6;
        // The sector data starts with the grid size, followed for each filled cell by its column,
        // row, triangle count and triangle indices, all as shorts.
        List<Short> shorts = new ArrayList<>(List.of((short) cx, (short) cz));
        int sectors = 0;
        for (int sz = 0; sz < cz; sz++)
            for (int sx = 0; sx < cx; sx++) {
                float sx0 = x0 + (x1 - x0) * sx / cx, sx1 = x0 + (x1 - x0) * (sx + 1) / cx;
                float sz0 = z0 + (z1 - z0) * sz / cz, sz1 = z0 + (z1 - z0) * (sz + 1) / cz;
                List<Short> in = new ArrayList<>();
                for (int t = 0; t < tris.size(); t++) {
                    float[] v = tris.get(t);
                    float minX = Math.min(v[0], Math.min(v[3], v[6])), maxX = Math.max(v[0], Math.max(v[3], v[6]));
                    float minZ = Math.min(v[2], Math.min(v[5], v[8])), maxZ = Math.max(v[2], Math.max(v[5], v[8]));
                    // The overlap test is on the triangle's x/z bounding box and is inclusive, so
                    // a triangle touching a cell boundary is listed in both cells. The indices fit
                    // in a short, since there are 48 × 5 = 240 triangles.
                    if (maxX >= sx0 && minX <= sx1 && maxZ >= sz0 && minZ <= sz1) in.add((short) t);
                }
                // Empty cells are skipped, so the written sector count can be below 48.
                if (in.isEmpty()) continue;
                sectors++;
                shorts.add((short) sx); shorts.add((short) sz); shorts.add((short) in.size());
                shorts.addAll(in);
            }
        // The sector data ends with the number of sectors and of shorts, then 7 bounds floats: 0,
        // then the box's minimum and maximum corners at y = 0.
        out.writeInt(sectors);
        out.writeInt(shorts.size());
        out.writeInt(7);
        for (short s : shorts) out.writeShort(s);
        for (float f : new float[] {0, x0, 0, z0, x1, 0, z1}) out.writeFloat(f);
        out.close();

        DataOutputStream w = open(dir + "waypoints.dat");
        // Eight waypoints are placed 45 degrees apart with the angle increasing, and the first
        // sits at (a, 0, 0).
        w.writeShort(8);
        for (int i = 0; i < 8; i++) {
            double t = 2 * Math.PI * i / 8;
            w.writeFloat((float) (a * Math.cos(t))); w.writeFloat(0); w.writeFloat((float) (b * Math.sin(t)));
        }
        w.close();
    }

    /** Points at the given offsets outwards from the centre line, at step i of n. */
    static float[][] ring(float a, float b, int i, int n, float[] offsets) {
        double t = 2 * Math.PI * i / n;
        // (b cos t, a sin t) is the ellipse's outward normal direction, from the gradient of x²/a²
        // + z²/b² scaled by ab/2. For example, with a = 120, b = 70 and t = 0 it is (1, 0), so the
        // offsets give x = 113, 127 and 370.
        double x = a * Math.cos(t), z = b * Math.sin(t), nx = b * Math.cos(t), nz = a * Math.sin(t);
        double len = Math.hypot(nx, nz);
        float[][] p = new float[offsets.length][];
        for (int k = 0; k < offsets.length; k++)
            p[k] = new float[] {(float) (x + nx / len * offsets[k]), 0, (float) (z + nz / len * offsets[k])};
        return p;
    }
}
