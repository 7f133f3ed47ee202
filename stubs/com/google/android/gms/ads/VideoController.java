// Stand-in for Google Mobile Ads' VideoController: ads are not served here. Controls the video of
// a native ad's media and tells its lifecycle.
package com.google.android.gms.ads;

public final class VideoController {
    private boolean muted = true;
    private boolean customControlsEnabled;
    private VideoLifecycleCallbacks callbacks;

    /** Whether the app may show its own play/pause and mute controls. */
    public boolean isCustomControlsEnabled() { return customControlsEnabled; }

    public boolean isMuted() { return muted; }

    public void mute(boolean mute) {
        muted = mute;
        if (callbacks != null) callbacks.onVideoMute(mute);
    }

    public void play() {
        if (callbacks != null) callbacks.onVideoPlay();
    }

    public void pause() {
        if (callbacks != null) callbacks.onVideoPause();
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() { return callbacks; }

    /** Hears the video's lifecycle: each method does nothing unless overridden. */
    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}
        public void onVideoPlay() {}
        public void onVideoPause() {}
        public void onVideoEnd() {}
        public void onVideoMute(boolean isMuted) {}
    }
}
