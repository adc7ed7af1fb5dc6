/*
 * Receives stream events for an offloaded AudioTrack and passes them to the owning output. Each
 * callback first checks that the event's track is the output's current audioTrack, so events from
 * a replaced track are ignored. Data requests and tear-downs wake the renderer only while the
 * output is playing; presentation end only sets a flag.
 */
package unnamed;

import android.media.AudioTrack;
import androidx.media3.exoplayer.Renderer;

public final class StreamEventListener extends AudioTrack.StreamEventCallback {
    public final SinkHolder owner;

    public StreamEventListener(SinkHolder owner) {
        super();
        this.owner = owner;
    }

    public final void onDataRequest(AudioTrack track, int size) {
        if (track.equals(owner.output.audioTrack)) {
            OffloadAudioOutput output = owner.output;
            if (output.listener != null && output.playing) {
                Renderer.WakeupListener wakeup = output.listener.owner.wakeupListener;
                if (wakeup != null)
                    wakeup.onWakeup();
            }
        }
    }

    public final void onPresentationEnded(AudioTrack track) {
        if (!track.equals(owner.output.audioTrack))
            return;
        owner.output.presentationEnded = true;
    }

    public final void onTearDown(AudioTrack track) {
        if (track.equals(owner.output.audioTrack)) {
            OffloadAudioOutput output = owner.output;
            if (output.listener == null || !output.playing)
                return;
            Renderer.WakeupListener wakeup = output.listener.owner.wakeupListener;
            if (wakeup != null)
                wakeup.onWakeup();
        }
    }
}
