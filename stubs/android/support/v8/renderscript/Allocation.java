// Stand-in for android.support.v8.renderscript.Allocation (support RenderScript): the memory a
// script works on. The renderer is not rebuilt here and nothing in the app creates one.
package android.support.v8.renderscript;

public class Allocation {

    private Allocation() {
    }

    public Type getType() {
        throw new UnsupportedOperationException("RenderScript is not available");
    }
}
