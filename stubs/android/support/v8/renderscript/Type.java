// Stand-in for android.support.v8.renderscript.Type (support RenderScript): the shape of an
// allocation. The renderer is not rebuilt here.
package android.support.v8.renderscript;

public class Type {

    private Type() {
    }

    public Element getElement() {
        throw new UnsupportedOperationException("RenderScript is not available");
    }
}
