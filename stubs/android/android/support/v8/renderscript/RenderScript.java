// Stand-in for the support RenderScript library: a context object; the blur runs in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    /**
     * The body is empty here, whereas the library's destroy releases the context for good.
     */
    public void destroy() {
    }
}
