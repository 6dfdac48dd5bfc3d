package com.fenvozo.utils;

/**
 * Size of a quadtree area in fixed-point degrees, plus the conversion between degrees and the
 * tree's integer coordinates (millionths of a degree).
 */
public class Dimension {

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static int toInt(double degrees) {
        return (int) Math.round(degrees * 1E6);
    }

    public static double toDouble(int value) {
        return value / 1E6;
    }
}
