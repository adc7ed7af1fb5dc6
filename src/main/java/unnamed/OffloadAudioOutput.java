/*
 * Stand-in for the private state of media3's DefaultAudioSink that offload stream events read and
 * write: the current AudioTrack, the sink listener, whether it is playing, and whether the
 * offloaded presentation has ended.
 */
package unnamed;

import android.media.AudioTrack;

public final class OffloadAudioOutput {
    public AudioTrack audioTrack;
    public AudioTrackRenderer.SinkListener listener;
    public boolean playing;
    public boolean presentationEnded;
}
