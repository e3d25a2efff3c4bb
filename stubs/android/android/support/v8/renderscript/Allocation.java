// Stand-in for the support RenderScript Allocation: an ARGB pixel array read from and written to a Bitmap.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl { MIPMAP_NONE }

    final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    /**
     * Ignores rs, mips and usage, unlike the support library, which uses them to build the
     * allocation.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        Allocation a = new Allocation(new Type(b.getWidth(), b.getHeight()));
        b.getPixels(a.pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap b) {
        b.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
    }
}
