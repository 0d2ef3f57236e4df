// Stand-in for android.support.v8.renderscript.ScriptC (support RenderScript): a script loaded from
// a raw resource. The renderer is not rebuilt here, so loading one throws
// UnsupportedOperationException; nothing in the app does.
package android.support.v8.renderscript;

import android.content.res.Resources;

public class ScriptC extends Script {

    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        throw notAvailable();
    }
}
