// Stand-in for android.opengl.ETC1's native codec (empty under Robolectric): real PKM headers and a plain ETC1 block encoder/decoder.
package valrarix.host;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ETC1.class)
public class ShadowETC1Codec {
    private static final byte[] MAGIC = {'P', 'K', 'M', ' ', '1', '0'};
    private static final int ETC1_RGB_NO_MIPMAPS = 0;
    private static final int[][] MODIFIERS = {
        {2, 8, -2, -8}, {5, 17, -5, -17}, {9, 29, -9, -29}, {13, 42, -13, -42},
        {18, 60, -18, -60}, {24, 80, -24, -80}, {33, 106, -33, -106}, {47, 183, -47, -183},
    };

    @Implementation
    protected static int getEncodedDataSize(int width, int height) {
        return ((width + 3) / 4) * ((height + 3) / 4) * ETC1.ENCODED_BLOCK_SIZE;
    }

    @Implementation
    protected static void formatHeader(Buffer header, int width, int height) {
        ByteBuffer b = (ByteBuffer) header;
        int p = b.position();
        for (int i = 0; i < MAGIC.length; ++i) b.put(p + i, MAGIC[i]);
        putShort(b, p + 6, ETC1_RGB_NO_MIPMAPS);
        putShort(b, p + 8, (width + 3) & ~3);
        putShort(b, p + 10, (height + 3) & ~3);
        putShort(b, p + 12, width);
        putShort(b, p + 14, height);
    }

    @Implementation
    protected static boolean isValid(Buffer header) {
        ByteBuffer b = (ByteBuffer) header;
        int p = b.position();
        for (int i = 0; i < MAGIC.length; ++i) {
            if (b.get(p + i) != MAGIC[i]) return false;
        }
        int encodedW = getShort(b, p + 8), encodedH = getShort(b, p + 10);
        int w = getShort(b, p + 12), h = getShort(b, p + 14);
        return getShort(b, p + 6) == ETC1_RGB_NO_MIPMAPS
            && encodedW >= w && encodedW - w < 4 && encodedH >= h && encodedH - h < 4;
    }

    @Implementation
    protected static int getWidth(Buffer header) {
        return getShort((ByteBuffer) header, header.position() + 12);
    }

    @Implementation
    protected static int getHeight(Buffer header) {
        return getShort((ByteBuffer) header, header.position() + 14);
    }

    /** Encodes each 4x4 block in individual mode: per half-block a 4-bit base colour and the best modifier table. */
    @Implementation
    protected static void encodeImage(Buffer in, int width, int height, int pixelSize, int stride, Buffer out) {
        // pixelSize is not checked, so any value but 3 is read as RGB565, where Android's ETC1
        // throws IllegalArgumentException for a pixelSize other than 2 or 3.
        ByteBuffer src = (ByteBuffer) in, dst = (ByteBuffer) out;
        int o = dst.position();
        int[][] block = new int[16][];                              // index x * 4 + y, null outside the image
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                for (int x = 0; x < 4; ++x) {
                    for (int y = 0; y < 4; ++y) {
                        boolean valid = bx + x < width && by + y < height;
                        block[x * 4 + y] = valid ? readPixel(src, src.position() + (by + y) * stride + (bx + x) * pixelSize, pixelSize) : null;
                    }
                }
                long best = 0;
                long bestErr = Long.MAX_VALUE;
                // Only the two flips in individual mode are tried, never differential mode, which
                // Android's encoder also picks when the half-block colours are close, so the bytes
                // can differ from a device's for the same image.
                for (int flip = 0; flip < 2; ++flip) {
                    long[] code = {(long) flip << 32};
                    long err = encodeHalf(block, flip, 0, code) + encodeHalf(block, flip, 1, code);
                    if (err < bestErr) {
                        bestErr = err;
                        best = code[0];
                    }
                }
                for (int i = 0; i < 8; ++i) dst.put(o++, (byte) (best >>> (56 - 8 * i)));
            }
        }
    }

    private static long encodeHalf(int[][] block, int flip, int half, long[] code) {
        int[] sum = new int[3];
        int n = 0;
        for (int i = 0; i < 16; ++i) {
            if (block[i] != null && inHalf(i, flip) == half) {
                for (int c = 0; c < 3; ++c) sum[c] += block[i][c];
                ++n;
            }
        }
        int[] base4 = new int[3];
        for (int c = 0; c < 3; ++c) base4[c] = n == 0 ? 0 : Math.round(sum[c] / (float) n / 17.0f);
        long bestErr = Long.MAX_VALUE;
        long bestBits = 0;
        int bestTable = 0;
        for (int t = 0; t < 8; ++t) {
            long err = 0, bits = 0;
            for (int i = 0; i < 16; ++i) {
                if (block[i] == null || inHalf(i, flip) != half) continue;
                int bestIdx = 0;
                long bestPixErr = Long.MAX_VALUE;
                for (int m = 0; m < 4; ++m) {
                    long e = 0;
                    for (int c = 0; c < 3; ++c) {
                        int d = clamp(base4[c] * 17 + MODIFIERS[t][m]) - block[i][c];
                        e += d * d;
                    }
                    if (e < bestPixErr) {
                        bestPixErr = e;
                        bestIdx = m;
                    }
                }
                err += bestPixErr;
                bits |= ((long) (bestIdx >> 1) << (16 + i)) | ((long) (bestIdx & 1) << i);
            }
            if (err < bestErr) {
                bestErr = err;
                bestBits = bits;
                bestTable = t;
            }
        }
        code[0] |= bestBits | ((long) bestTable << (half == 0 ? 37 : 34));
        for (int c = 0; c < 3; ++c) code[0] |= (long) base4[c] << (60 - 8 * c - 4 * half);
        return bestErr;
    }

    @Implementation
    protected static void decodeImage(Buffer in, Buffer out, int width, int height, int pixelSize, int stride) {
        // As in encodeImage, pixelSize is unchecked here: any value but 3 writes RGB565, where
        // Android's ETC1 throws.
        ByteBuffer src = (ByteBuffer) in, dst = (ByteBuffer) out;
        int s = src.position();
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                long code = 0;
                for (int i = 0; i < 8; ++i) code = (code << 8) | (src.get(s++) & 0xff);
                int flip = (int) (code >>> 32) & 1;
                boolean diff = ((code >>> 33) & 1) != 0;
                int[][] base = new int[2][3];
                for (int c = 0; c < 3; ++c) {
                    if (diff) {
                        int c5 = (int) (code >>> (59 - 8 * c)) & 0x1f;
                        int d = ((int) (code >>> (56 - 8 * c)) & 7) << 29 >> 29;
                        base[0][c] = (c5 << 3) | (c5 >> 2);
                        base[1][c] = ((c5 + d) << 3) | ((c5 + d) >> 2);
                    } else {
                        base[0][c] = ((int) (code >>> (60 - 8 * c)) & 0xf) * 17;
                        base[1][c] = ((int) (code >>> (56 - 8 * c)) & 0xf) * 17;
                    }
                }
                for (int x = 0; x < 4; ++x) {
                    for (int y = 0; y < 4; ++y) {
                        if (bx + x >= width || by + y >= height) continue;
                        int i = x * 4 + y, half = inHalf(i, flip);
                        int table = (int) (code >>> (half == 0 ? 37 : 34)) & 7;
                        int idx = (int) (((code >>> (16 + i)) & 1) << 1 | ((code >>> i) & 1));
                        int[] rgb = new int[3];
                        for (int c = 0; c < 3; ++c) rgb[c] = clamp(base[half][c] + MODIFIERS[table][idx]);
                        writePixel(dst, dst.position() + (by + y) * stride + (bx + x) * pixelSize, pixelSize, rgb);
                    }
                }
            }
        }
    }

    private static int inHalf(int i, int flip) {
        int x = i / 4, y = i % 4;
        return flip == 0 ? x / 2 : y / 2;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    // pixelSize 3 is RGB888, pixelSize 2 is little-endian RGB565.
    private static int[] readPixel(ByteBuffer b, int at, int pixelSize) {
        if (pixelSize == 3) return new int[] {b.get(at) & 0xff, b.get(at + 1) & 0xff, b.get(at + 2) & 0xff};
        int p = (b.get(at) & 0xff) | ((b.get(at + 1) & 0xff) << 8);
        int r = p >> 11, g = (p >> 5) & 0x3f, bl = p & 0x1f;
        return new int[] {(r << 3) | (r >> 2), (g << 2) | (g >> 4), (bl << 3) | (bl >> 2)};
    }

    private static void writePixel(ByteBuffer b, int at, int pixelSize, int[] rgb) {
        if (pixelSize == 3) {
            for (int c = 0; c < 3; ++c) b.put(at + c, (byte) rgb[c]);
        } else {
            int p = ((rgb[0] >> 3) << 11) | ((rgb[1] >> 2) << 5) | (rgb[2] >> 3);
            b.put(at, (byte) p);
            b.put(at + 1, (byte) (p >> 8));
        }
    }

    private static void putShort(ByteBuffer b, int at, int v) {
        b.put(at, (byte) (v >> 8));
        b.put(at + 1, (byte) v);
    }

    private static int getShort(ByteBuffer b, int at) {
        return ((b.get(at) & 0xff) << 8) | (b.get(at + 1) & 0xff);
    }
}
