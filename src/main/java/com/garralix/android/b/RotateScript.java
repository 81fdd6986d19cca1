package com.garralix.android.b;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Quarter-turn rotation kernels over 4-byte pixel allocations (Allocation.createFromBitmap of an
 * ARGB_8888 bitmap). setInput, setWidth and setHeight give the source; each rotate call fills the
 * output allocation, sized for the turn, with the source turned clockwise. As in a RenderScript
 * forEach kernel, the first argument only names the allocation iterated over; pixels are read from
 * the input. The kernels run on the CPU over the allocations' data.
 */
public class RotateScript {
    private int width;
    private int height;
    private Allocation input;

    public RotateScript(RenderScript renderScript) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void rotate90(Allocation in, Allocation out) {
        rotate(out, 90);
    }

    public void rotate180(Allocation in, Allocation out) {
        rotate(out, 180);
    }

    public void rotate270(Allocation in, Allocation out) {
        rotate(out, 270);
    }

    private void rotate(Allocation out, int degrees) {
        byte[] source = new byte[width * height * 4];
        input.copyTo(source);

        int outWidth = out.getType().getX();
        int outHeight = out.getType().getY();
        byte[] target = new byte[outWidth * outHeight * 4];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int sourceX;
                int sourceY;
                if (degrees == 90) {
                    sourceX = y;
                    sourceY = height - 1 - x;
                } else if (degrees == 180) {
                    sourceX = width - 1 - x;
                    sourceY = height - 1 - y;
                } else {
                    sourceX = width - 1 - y;
                    sourceY = x;
                }
                System.arraycopy(source, (sourceY * width + sourceX) * 4, target, (y * outWidth + x) * 4, 4);
            }
        }
        out.copyFrom(target);
    }
}
