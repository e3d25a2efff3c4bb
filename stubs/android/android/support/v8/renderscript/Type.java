// Stand-in for the support RenderScript Type: the width and height of a 2D allocation.
package android.support.v8.renderscript;

public class Type {
    /**
     * Only the size is held here, whereas the library's Type also holds its Element, Z dimension,
     * mipmaps and faces.
     */
    final int width, height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
