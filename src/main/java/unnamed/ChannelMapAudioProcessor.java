/*
 * Rearranges or selects channels in 16-bit PCM audio. A mapping placed in channelOrder takes
 * effect at the next flush, because queueInput reads only activeOrder.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;
import androidx.media3.common.audio.BaseAudioProcessor;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ChannelMapAudioProcessor extends BaseAudioProcessor {
  public int[] channelOrder;
  public int[] activeOrder;

  @Override
  public final void queueInput(ByteBuffer buffer) {
    int[] order = this.activeOrder;
    // Throws if no mapping is active, meaning the processor was not flushed after being configured
    // with a channel order.
    order.getClass();
    int position = buffer.position();
    int limit = buffer.limit();
    int frameSize = this.inputAudioFormat.bytesPerFrame;
    int frameCount = (limit - position) / frameSize;
    ByteBuffer output = replaceOutputBuffer(this.outputAudioFormat.bytesPerFrame * frameCount);
    while (position < limit) {
      // Each output frame takes, for each entry in the order, the 2-byte sample at offset
      // channel*2 in the input frame. For example, order {1,0} on stereo swaps left and right.
      for (int channel : order) {
        output.putShort(buffer.getShort((channel * 2) + position));
      }
      position += this.inputAudioFormat.bytesPerFrame;
    }
    ((Buffer) buffer).position(limit);
    ((Buffer) output).flip();
  }

  @Override
  public final AudioFormat onConfigure(AudioFormat format) throws UnhandledAudioFormatException {
    int[] order = this.channelOrder;
    if (order == null) {
      return AudioFormat.NOT_SET;
    }
    // Only C.ENCODING_PCM_16BIT is accepted, which matches the 2-byte sample reads in queueInput;
    // any channel index outside the input's channel count is also rejected.
    if (format.encoding != C.ENCODING_PCM_16BIT) {
      throw new UnhandledAudioFormatException(format);
    }
    boolean changed = format.channelCount != order.length;
    int i = 0;
    while (i < order.length) {
      int channel = order[i];
      if (channel >= format.channelCount) {
        throw new UnhandledAudioFormatException(format);
      }
      changed |= channel != i;
      i++;
    }
    // Returns NOT_SET when there is no mapping or when the mapping keeps the same channels in the
    // same order. For example, {0,1} on stereo gives NOT_SET, while {0} gives mono.
    return changed
        ? new AudioFormat(format.sampleRate, order.length, C.ENCODING_PCM_16BIT)
        : AudioFormat.NOT_SET;
  }

  @Override
  public final void onFlush() {
    this.activeOrder = this.channelOrder;
  }

  @Override
  public final void onReset() {
    this.activeOrder = null;
    this.channelOrder = null;
  }
}
