// Stand-in for Google Mobile Ads' AdSize: ads are not served here.
package com.google.android.gms.ads;

/** The size of a banner ad, in dp. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public String toString() { return width + "x" + height; }
}
