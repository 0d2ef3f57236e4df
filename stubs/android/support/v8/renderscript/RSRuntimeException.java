// Stand-in for android.support.v8.renderscript.RSRuntimeException (support RenderScript): the
// error a script raises.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String string) {
        super(string);
    }
}
