// Stand-in for the support RenderScript blur intrinsic: three box-blur passes (near-Gaussian) over ARGB in plain Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // Here e is not checked, whereas the library's create throws RSIllegalArgumentException
        // unless e is U8 or U8_4.
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        // There is no range check here, whereas the library's setRadius throws
        // RSIllegalArgumentException unless 0 < radius <= 25.
        this.radius = radius;
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void forEach(Allocation out) {
        int w = input.type.width, h = input.type.height;
        // The intrinsic's Gaussian has sigma = 0.4 * radius + 0.6; three boxes of half-width r
        // give about the same spread when r * (r + 1) = sigma^2.
        int r = Math.max(1, Math.round(0.4f * radius + 0.1f));
        int[] a = input.pixels.clone(), tmp = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            box(a, tmp, w, h, r, 1, w);   // rows
            box(tmp, a, h, w, r, w, 1);   // columns
        }
        System.arraycopy(a, 0, out.pixels, 0, a.length);
    }

    /** Blurs n lines of len pixels each (step between pixels, stride between lines), clamping at the edges. */
    private static void box(int[] src, int[] dst, int len, int n, int r, int step, int stride) {
        int win = 2 * r + 1;
        for (int line = 0; line < n; line++) {
            int base = line * stride;
            int[] sum = new int[4];
            for (int i = -r; i <= r; i++) add(sum, src[base + clamp(i, len) * step], 1);
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = (sum[0] / win) << 24 | (sum[1] / win) << 16 | (sum[2] / win) << 8 | (sum[3] / win);
                add(sum, src[base + clamp(i + r + 1, len) * step], 1);
                add(sum, src[base + clamp(i - r, len) * step], -1);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static void add(int[] sum, int p, int sign) {
        sum[0] += sign * (p >>> 24);
        sum[1] += sign * ((p >> 16) & 0xff);
        sum[2] += sign * ((p >> 8) & 0xff);
        sum[3] += sign * (p & 0xff);
    }
}
