// Stand-in for Amazon's ad SDK: not served here (see DTBAdRequest).
package com.amazon.device.ads;

/** A slot size to bid on, with the slot's id. */
public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getSlotUUID() { return slotUUID; }
}
