// Stand-in for android.support.v8.renderscript.Element (support RenderScript): the description of
// one cell of an allocation, a basic type or a struct of named fields.
package android.support.v8.renderscript;

public class Element {

    private final String signature;

    private Element(String signature) {
        this.signature = signature;
    }

    public static Element ALLOCATION(RenderScript rs) {
        return new Element("ALLOCATION");
    }

    public static Element I32(RenderScript rs) {
        return new Element("I32");
    }

    public static Element U8(RenderScript rs) {
        return new Element("U8");
    }

    public static Element U8_4(RenderScript rs) {
        return new Element("U8_4");
    }

    public boolean isCompatible(Element e) {
        // Compares signature strings, so separately built structs with the same fields match here;
        // the library matches a struct only to itself.
        return this == e || signature.equals(e.signature);
    }

    public static class Builder {

        private final StringBuilder fields = new StringBuilder();

        public Builder(RenderScript rs) {
        }

        public Builder add(Element element, String name) {
            if (fields.length() > 0) fields.append(',');
            fields.append(element.signature).append(' ').append(name);
            return this;
        }

        public Element create() {
            return new Element("{" + fields + "}");
        }
    }
}
