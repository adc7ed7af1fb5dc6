/*
 * Stand-in for media3 DefaultAudioSink's private StreamEventCallbackV29: the holder whose output is
 * the audio output that StreamEventListener reports offload stream events to.
 */
package unnamed;

public final class SinkHolder {
    public final OffloadAudioOutput output;

    public SinkHolder(OffloadAudioOutput output) {
        this.output = output;
    }
}
