// Stand-in for Google Mobile Ads' VideoController: ads are not served here, so no ad has a video
// to control; the controller keeps the state it is told and calls its callbacks as a player would.
package com.google.android.gms.ads;

public final class VideoController {
    private boolean muted = true;
    private VideoLifecycleCallbacks callbacks;

    /** The app draws its own play and mute buttons over the video. */
    public boolean isCustomControlsEnabled() { return true; }

    public boolean isMuted() { return muted; }

    public void mute(boolean mute) {
        muted = mute;
        if (callbacks != null) callbacks.onVideoMute(mute);
    }

    public void play() { if (callbacks != null) callbacks.onVideoPlay(); }

    public void pause() { if (callbacks != null) callbacks.onVideoPause(); }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}
        public void onVideoPlay() {}
        public void onVideoPause() {}
        public void onVideoEnd() {}
        public void onVideoMute(boolean muted) {}
    }
}
