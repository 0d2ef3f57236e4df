// Stand-in for android.support.v8.renderscript.RenderScript (support RenderScript): the context a
// script runs in. The renderer is not rebuilt here and nothing in the app creates one.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private final Context applicationContext;

    private RenderScript(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }
}
