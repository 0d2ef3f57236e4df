package com.dalvilix.app.lockscreen.ios10.lib.render;

import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;

/**
 * Java side of the stackblur script's sizeStruct: the bitmap size in pixels.
 */
public class ScriptField_SizeStruct {

    public static class Item {
        public int width;
        public int height;
    }

    public static Element createElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.I32(rs), "width");
        eb.add(Element.I32(rs), "height");
        return eb.create();
    }
}
