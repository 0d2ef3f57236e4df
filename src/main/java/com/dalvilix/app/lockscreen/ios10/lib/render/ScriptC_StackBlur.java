/*
 * Wraps the "stackblur" RenderScript script so Java can set its globals and launch its kernels.
 * Each setter sends its value to a script global, selected by export index, and caches it on the
 * Java side, so the getters return the cached value and never read the script. The two struct
 * setters pack their fields into byte buffers whose layout has to match the script's structs.
 * blurHorizontal and blurVertical run over U8_4 (RGBA byte) allocations, while initializeDv writes
 * into a U8 allocation, and each launcher throws RSRuntimeException if the element type does not
 * match.
 */
package com.dalvilix.app.lockscreen.ios10.lib.render;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_StackBlur extends ScriptC {
    private static final String __rs_resource_name = "stackblur";
    private static final int mExportForEachIdx_blurHorizontal = 2;
    private static final int mExportForEachIdx_blurVertical = 1;
    private static final int mExportForEachIdx_initializeDv = 3;
    private static final int mExportVarIdx_bitmap = 2;
    private static final int mExportVarIdx_bitmapTmp = 3;
    private static final int mExportVarIdx_dv = 4;
    private static final int mExportVarIdx_initializeDv_divsum = 5;
    private static final int mExportVarIdx_radiusStruct = 1;
    private static final int mExportVarIdx_sizeStruct = 0;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_ScriptField_RadiusStruct;
    private FieldPacker __rs_fp_ScriptField_SizeStruct;
    private Allocation mExportVar_bitmap;
    private Allocation mExportVar_bitmapTmp;
    private Allocation mExportVar_dv;
    private int mExportVar_initializeDv_divsum;
    private ScriptField_RadiusStruct.Item mExportVar_radiusStruct;
    private ScriptField_SizeStruct.Item mExportVar_sizeStruct;
    private Element __ScriptField_SizeStruct;
    private Element __ScriptField_RadiusStruct;
    private Element __ALLOCATION;
    private Element __I32;
    private Element __U8_4;
    private Element __U8;

    public ScriptC_StackBlur(RenderScript renderScript) {
        // The script is looked up by name in the app's raw resources. If no such resource exists,
        // getIdentifier returns 0, which is passed on to the other constructor.
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier(__rs_resource_name, "raw", renderScript.getApplicationContext().getPackageName()));
    }

    public ScriptC_StackBlur(RenderScript renderScript, Resources resources, int id) {
        super(renderScript, resources, id);
        // The Elements are built once here. They are reused by the struct setters in setVar and by
        // the type checks in the forEach launchers.
        this.__ScriptField_SizeStruct = ScriptField_SizeStruct.createElement(renderScript);
        this.__ScriptField_RadiusStruct = ScriptField_RadiusStruct.createElement(renderScript);
        this.__ALLOCATION = Element.ALLOCATION(renderScript);
        this.__I32 = Element.I32(renderScript);
        this.__U8_4 = Element.U8_4(renderScript);
        this.__U8 = Element.U8(renderScript);
    }

    public synchronized void set_sizeStruct(ScriptField_SizeStruct.Item item) {
        this.mExportVar_sizeStruct = item;
        // 8 bytes holds two 32-bit ints. Width is packed before height, matching the field order
        // the script expects.
        FieldPacker fieldPacker = new FieldPacker(8);
        fieldPacker.addI32(item.width);
        fieldPacker.addI32(item.height);
        // The packed bytes are sent as a single element of the SizeStruct type.
        setVar(mExportVarIdx_sizeStruct, fieldPacker, this.__ScriptField_SizeStruct, new int[]{1});
    }

    public ScriptField_SizeStruct.Item get_sizeStruct() {
        return this.mExportVar_sizeStruct;
    }

    public FieldID getFieldID_sizeStruct() {
        return createFieldID(mExportVarIdx_sizeStruct, null);
    }

    public synchronized void set_radiusStruct(ScriptField_RadiusStruct.Item item) {
        this.mExportVar_radiusStruct = item;
        // 12 bytes holds three 32-bit ints, packed in the order radius, div, divsum. Changing this
        // order would put values into the wrong struct fields.
        FieldPacker fieldPacker = new FieldPacker(12);
        fieldPacker.addI32(item.radius);
        fieldPacker.addI32(item.div);
        fieldPacker.addI32(item.divsum);
        setVar(mExportVarIdx_radiusStruct, fieldPacker, this.__ScriptField_RadiusStruct, new int[]{1});
    }

    public ScriptField_RadiusStruct.Item get_radiusStruct() {
        return this.mExportVar_radiusStruct;
    }

    public FieldID getFieldID_radiusStruct() {
        return createFieldID(mExportVarIdx_radiusStruct, null);
    }

    public synchronized void set_bitmap(Allocation allocation) {
        // The value is pushed to the script before the cache is updated, so get_bitmap reflects
        // the last call that reached setVar.
        setVar(mExportVarIdx_bitmap, allocation);
        this.mExportVar_bitmap = allocation;
    }

    public Allocation get_bitmap() {
        return this.mExportVar_bitmap;
    }

    public FieldID getFieldID_bitmap() {
        return createFieldID(mExportVarIdx_bitmap, null);
    }

    public synchronized void set_bitmapTmp(Allocation allocation) {
        setVar(mExportVarIdx_bitmapTmp, allocation);
        this.mExportVar_bitmapTmp = allocation;
    }

    public Allocation get_bitmapTmp() {
        return this.mExportVar_bitmapTmp;
    }

    public FieldID getFieldID_bitmapTmp() {
        return createFieldID(mExportVarIdx_bitmapTmp, null);
    }

    /**
     * The cached reference is updated and bound to the dv slot in both cases, so passing null
     * still goes through bindAllocation.
     */
    public void bind_dv(Allocation allocation) {
        this.mExportVar_dv = allocation;
        if (allocation == null) {
            bindAllocation(allocation, mExportVarIdx_dv);
        } else {
            bindAllocation(allocation, mExportVarIdx_dv);
        }
    }

    public Allocation get_dv() {
        return this.mExportVar_dv;
    }

    public synchronized void set_initializeDv_divsum(int value) {
        // This is a separate global from the divsum inside RadiusStruct, so setting one does not
        // update the other.
        setVar(mExportVarIdx_initializeDv_divsum, value);
        this.mExportVar_initializeDv_divsum = value;
    }

    public int get_initializeDv_divsum() {
        return this.mExportVar_initializeDv_divsum;
    }

    public FieldID getFieldID_initializeDv_divsum() {
        return createFieldID(mExportVarIdx_initializeDv_divsum, null);
    }

    public KernelID getKernelID_blurVertical() {
        return createKernelID(mExportForEachIdx_blurVertical, 29, null, null);
    }

    public void forEach_blurVertical(Allocation allocation) {
        // Null launch options run the kernel over the whole allocation.
        forEach_blurVertical(allocation, null);
    }

    public void forEach_blurVertical(Allocation allocation, LaunchOptions launchOptions) {
        // The allocation is passed as the kernel's input, with no separate output allocation.
        if (allocation.getType().getElement().isCompatible(this.__U8_4)) {
            forEach(mExportForEachIdx_blurVertical, allocation, null, null, launchOptions);
            return;
        }
        throw new RSRuntimeException("Type mismatch with U8_4!");
    }

    public KernelID getKernelID_blurHorizontal() {
        return createKernelID(mExportForEachIdx_blurHorizontal, 29, null, null);
    }

    public void forEach_blurHorizontal(Allocation allocation) {
        forEach_blurHorizontal(allocation, null);
    }

    public void forEach_blurHorizontal(Allocation allocation, LaunchOptions launchOptions) {
        if (allocation.getType().getElement().isCompatible(this.__U8_4)) {
            forEach(mExportForEachIdx_blurHorizontal, allocation, null, null, launchOptions);
            return;
        }
        throw new RSRuntimeException("Type mismatch with U8_4!");
    }

    public KernelID getKernelID_initializeDv() {
        return createKernelID(mExportForEachIdx_initializeDv, 14, null, null);
    }

    public void forEach_initializeDv(Allocation allocation) {
        forEach_initializeDv(allocation, null);
    }

    public void forEach_initializeDv(Allocation allocation, LaunchOptions launchOptions) {
        if (allocation.getType().getElement().isCompatible(this.__U8)) {
            // Unlike the blur kernels, this kernel takes the allocation as its output with no
            // input. The cast selects the Allocation overload of forEach.
            forEach(mExportForEachIdx_initializeDv, (Allocation) null, allocation, null, launchOptions);
            return;
        }
        throw new RSRuntimeException("Type mismatch with U8!");
    }
}
