// Stand-in for the support RenderScript Element: only the 4 x 8-bit (ARGB) element is used.
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    public static Element U8_4(RenderScript rs) {
        // rs is ignored and one element is shared; the library keeps a separate element for each
        // RenderScript context.
        return U8_4;
    }
}
