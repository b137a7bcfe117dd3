// Stand-in for the pen-tablet device SDK (com.ebensz): one pen stroke, points and pressures.
package com.ebensz.epen;

/**
 * 一笔：点坐标(x0,y0,x1,y1...)和每点压力
 */
public class Strokes {

    private final float[] points;
    private final float[] pressures;

    public Strokes(float[] points, float[] pressures) {
        this.points = points;
        this.pressures = pressures;
    }

    public float[] getPoints() {
        return points;
    }

    public float[] getPressures() {
        return pressures;
    }
}
