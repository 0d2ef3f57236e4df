package com.dalvilix.app.lockscreen.ios10.lib.render;

import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;

/**
 * Java side of the stackblur script's radiusStruct: the blur radius and its derived divisors.
 */
public class ScriptField_RadiusStruct {

    public static class Item {
        public int radius;
        public int div;
        public int divsum;
    }

    public static Element createElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.I32(rs), "radius");
        eb.add(Element.I32(rs), "div");
        eb.add(Element.I32(rs), "divsum");
        return eb.create();
    }
}
