// Stand-in for Google Mobile Ads' VideoOptions: how a native ad's video is played (see AdLoader).
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean customControlsRequested;

    private VideoOptions(boolean customControlsRequested) {
        this.customControlsRequested = customControlsRequested;
    }

    public boolean getCustomControlsRequested() { return customControlsRequested; }

    public static final class Builder {
        private boolean customControlsRequested;

        public Builder setCustomControlsRequested(boolean requested) {
            customControlsRequested = requested;
            return this;
        }

        public VideoOptions build() { return new VideoOptions(customControlsRequested); }
    }
}
