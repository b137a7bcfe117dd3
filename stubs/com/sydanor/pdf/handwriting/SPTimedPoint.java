// Stand-in for the native PDF engine's handwriting point (com.sydanor.pdf.handwriting).
// One sampled pen point: position in page pixels and pressure. The stroke phase and the tool
// type it is made with are not kept: nothing reads them.
package com.sydanor.pdf.handwriting;

public class SPTimedPoint {
    public final float x;
    public final float y;
    public final float pressure;

    public SPTimedPoint(float x, float y, float pressure, int phase, int toolType) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
    }
}
