// Stand-in for android.support.v8.renderscript.Script (support RenderScript): the base of a
// compiled script. The renderer is not rebuilt here and nothing in the app runs a script, so every
// call into the runtime throws UnsupportedOperationException.
package android.support.v8.renderscript;

public class Script {

    Script() {
    }

    static UnsupportedOperationException notAvailable() {
        return new UnsupportedOperationException("RenderScript is not available");
    }

    public static final class FieldID {
        private FieldID() {
        }
    }

    public static final class KernelID {
        private KernelID() {
        }
    }

    public static final class LaunchOptions {
    }

    protected FieldID createFieldID(int slot, Element e) {
        throw notAvailable();
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        throw notAvailable();
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
        throw notAvailable();
    }

    public void bindAllocation(Allocation va, int slot) {
        throw notAvailable();
    }

    public void setVar(int index, int v) {
        throw notAvailable();
    }

    public void setVar(int index, Allocation o) {
        throw notAvailable();
    }

    public void setVar(int index, FieldPacker v, Element e, int[] dims) {
        throw notAvailable();
    }
}
