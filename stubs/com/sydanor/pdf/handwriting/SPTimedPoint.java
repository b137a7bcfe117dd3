// Stand-in for the native PDF engine's handwriting point (com.sydanor.pdf.handwriting).
// One sampled pen point: position in page pixels, pressure, stroke phase (0 first, 2 middle,
// 1 last point of a stroke) and the kind of tool that drew it.
package com.sydanor.pdf.handwriting;

public class SPTimedPoint {
    public final float x;
    public final float y;
    public final float pressure;
    public final int phase;
    public final int toolType;
    public final long timestamp;

    public SPTimedPoint(float x, float y, float pressure, int phase, int toolType) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.phase = phase;
        this.toolType = toolType;
        this.timestamp = System.currentTimeMillis();
    }
}
