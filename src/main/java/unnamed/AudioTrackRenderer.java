/*
 * Stand-in for the private parts of media3's MediaCodecAudioRenderer that offload stream events
 * reach: the wakeup listener the player sets, and the audio sink listener whose owner is the
 * renderer.
 */
package unnamed;

import androidx.media3.exoplayer.Renderer;

public final class AudioTrackRenderer {
    public Renderer.WakeupListener wakeupListener;

    public static final class SinkListener {
        public final AudioTrackRenderer owner;

        public SinkListener(AudioTrackRenderer owner) {
            this.owner = owner;
        }
    }
}
