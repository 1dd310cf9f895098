// Stand-in for the Radaee PDF SDK's Matrix: maps PDF page coordinates to bitmap pixels as
// x' = sx * x + dx, y' = sy * y + dy (sy is negative for the usual bottom-up PDF space).
package com.radaee.pdf;

public class Matrix {
    final float sx;
    final float sy;
    final float dx;
    final float dy;

    public Matrix(float sx, float sy, float dx, float dy) {
        this.sx = sx;
        this.sy = sy;
        this.dx = dx;
        this.dy = dy;
    }

    float mapX(float x) {
        return sx * x + dx;
    }

    float mapY(float y) {
        return sy * y + dy;
    }
}
