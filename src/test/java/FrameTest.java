import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The frame decoder (decodeFrame) and the variant lookup (findImageIndex): image sizes of frames
 * from the resources, and the pixels of every transform of a frame with distinct pixels. Transform
 * codes: 1 quarter turn clockwise, 2 half turn, 3 quarter turn counterclockwise, 4 mirror left to
 * right, 5 mirror top to bottom, 6 transpose, 7 transpose along the other diagonal.
 */
public class FrameTest {
    @BeforeClass
    public static void start() {
        Emu.start();
        // The start-up question holds the game thread still, so the shared stream is free.
        assertTrue(Emu.waitFor(() -> GameScreen.confirmationOpen, 10000));
    }

    static int slot(int frame, int transform) {
        return (Integer) Emu.call("findImageIndex", frame, transform);
    }

    static String size(int slot) {
        Image im = GameScreen.frameImages[slot];
        return im.getWidth() + "x" + im.getHeight();
    }

    @Test
    public void resourceFramesHaveTheirSizesAndVariants() {
        // Frame 4 (8 x 12) has the turns 1, 2, 3; frame 72 (8 x 16) only the mirror 4.
        int b = GameScreen.indexTable[44 + 4];
        assertEquals(b, slot(4, 0));
        assertEquals(b + 1, slot(4, 1));
        assertEquals(b + 2, slot(4, 2));
        assertEquals(b + 3, slot(4, 3));
        assertEquals("a missing variant gives the last one", b + 3, slot(4, 5));
        assertEquals("8x12", size(b));
        assertEquals("12x8", size(b + 1));
        assertEquals("8x12", size(b + 2));
        assertEquals("12x8", size(b + 3));
        assertEquals(b + 4, GameScreen.indexTable[44 + 5]);
        int m = GameScreen.indexTable[44 + 72];
        assertEquals(m + 1, slot(72, 4));
        assertEquals("8x16", size(m + 1));
        assertEquals("123x50", size(slot(26, 0)));
    }

    /** in[y][x] as ARGB from a 3 x 2 frame, out the variant; checks out against the rule. */
    static void check(int code, int[][] in, Image out) {
        int h = in.length, w = in[0].length;
        boolean swap = code == 1 || code == 3 || code == 6 || code == 7;
        int ow = swap ? h : w, oh = swap ? w : h;
        assertEquals("width of " + code, ow, out.getWidth());
        assertEquals("height of " + code, oh, out.getHeight());
        int[] px = new int[ow * oh];
        out.getRGB(px, 0, ow, 0, 0, ow, oh);
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int want;
                switch (code) {
                    case 1: want = in[h - 1 - x][y]; break;
                    case 2: want = in[h - 1 - y][w - 1 - x]; break;
                    case 3: want = in[x][w - 1 - y]; break;
                    case 4: want = in[y][w - 1 - x]; break;
                    case 5: want = in[h - 1 - y][x]; break;
                    case 6: want = in[x][y]; break;
                    default: want = in[h - 1 - x][w - 1 - y]; break;
                }
                assertEquals("transform " + code + " at " + x + "," + y,
                        Integer.toHexString(want), Integer.toHexString(px[y * ow + x]));
            }
        }
    }

    static int[][] pixels(Image im) {
        int w = im.getWidth(), h = im.getHeight();
        int[] px = new int[w * h];
        im.getRGB(px, 0, w, 0, 0, w, h);
        int[][] out = new int[h][w];
        for (int y = 0; y < h; y++) {
            System.arraycopy(px, y * w, out[y], 0, w);
        }
        return out;
    }

    /** Decodes one record into the free slots after the last group and checks all variants. */
    static void decodeAndCheck(byte[] record, int variants) {
        int s = GameScreen.indexTable[43];
        assertTrue(s + variants + 1 <= GameScreen.frameImages.length);
        DataInputStream saved = GameScreen.dataStream;
        try {
            GameScreen.dataStream = new DataInputStream(new ByteArrayInputStream(record));
            assertEquals(s + variants + 1, Emu.call("decodeFrame", s));
        } finally {
            GameScreen.dataStream = saved;
        }
        int[][] in = pixels(GameScreen.frameImages[s]);
        assertEquals(2, in.length);
        assertEquals(3, in[0].length);
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int[] row : in) {
            for (int c : row) {
                seen.add(c);
            }
        }
        assertEquals("six distinct pixels", 6, seen.size());
        for (int k = 1; k <= variants; k++) {
            assertEquals(k, GameScreen.variantTransforms[s + k - 1]);
            check(k, in, GameScreen.frameImages[s + k]);
        }
        assertEquals(15, GameScreen.variantTransforms[s + variants]);
        for (int k = 0; k <= variants; k++) {
            GameScreen.frameImages[s + k] = null;
        }
    }

    @Test
    public void indexedFrameTransforms() {
        byte[] rec = {0, 3, 0, 2, 0, 1, 2, 3, 4, 5, 6, 7, 1, 2, 3, 4, 5, 6, 7};
        decodeAndCheck(rec, 7);
    }

    @Test
    public void alphaFrameTransforms() {
        byte[] rec = new byte[5 + 24 + 8];
        rec[1] = 3;
        rec[3] = 2;
        rec[4] = (byte) 255;
        for (int p = 0; p < 6; p++) {
            rec[5 + 4 * p] = (byte) (40 * p);
            rec[6 + 4 * p] = (byte) (250 - 30 * p);
            rec[7 + 4 * p] = (byte) (p * p * 7);
            rec[8 + 4 * p] = (byte) 255;
        }
        rec[29] = 7;
        for (int k = 1; k <= 7; k++) {
            rec[29 + k] = (byte) k;
        }
        decodeAndCheck(rec, 7);
    }
}
