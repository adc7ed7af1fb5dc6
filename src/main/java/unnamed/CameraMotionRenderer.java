/*
 * Renders camera motion tracks by reading samples ahead of playback. Each sample's three rotation
 * floats, with its time minus the stream offset, go to the listener set through handleMessage.
 * onPositionReset and onDisabled tell the listener to reset, and onPositionReset also rewinds
 * lastTimeUs so reading starts over.
 */
package unnamed;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.spherical.CameraMotionListener;
import java.nio.ByteBuffer;

public final class CameraMotionRenderer extends BaseRenderer {
  /**
   * Time of the last sample read; Long.MIN_VALUE after a stream change lets the read loop run
   * again.
   */
  public long lastTimeUs;
  public final DecoderInputBuffer buffer = new DecoderInputBuffer(1);
  public final ParsableByteArray scratchParser = new ParsableByteArray();
  public CameraMotionListener listener;

  public CameraMotionRenderer() {
    super(6);
  }

  @Override
  public final void handleMessage(int messageType, Object message) {
    // Message 8 carries the listener that receives the camera motion samples.
    if (messageType == 8) {
      listener = (CameraMotionListener) message;
    }
  }

  @Override
  public final String getName() {
    return "CameraMotionRenderer";
  }

  @Override
  public final boolean isReady() {
    return true;
  }

  /**
   * Only the camera motion MIME type gets a non-zero capability value; every other format gets 0
   * in all fields.
   */
  @Override
  public final int supportsFormat(Format format) {
    return "application/x-camera-motion".equals(format.sampleMimeType)
        ? RendererCapabilities.create(4, 0, 0, 0)
        : RendererCapabilities.create(0, 0, 0, 0);
  }

  /**
   * Reports ended only once the whole stream has been read.
   */
  @Override
  public final boolean isEnded() {
    return hasReadStreamToEnd();
  }

  @Override
  public final void onPositionReset(long positionUs, boolean joining) {
    lastTimeUs = Long.MIN_VALUE;
    CameraMotionListener listener = this.listener;
    if (listener != null) {
      listener.onCameraMotionReset();
    }
  }

  @Override
  public final void render(long positionUs, long elapsedRealtimeUs) {
    // Reads samples up to 100 ms past the playback position.
    while (!hasReadStreamToEnd() && lastTimeUs < positionUs + 100_000) {
      buffer.clear();
      FormatHolder formatHolder = getFormatHolder();
      formatHolder.clear();
      // Any result other than -4, or a buffer with flag 4 set, ends this render call without
      // reporting anything.
      int result = readSource(formatHolder, buffer, 0);
      if (result != -4 || buffer.isEndOfStream()) {
        return;
      }

      lastTimeUs = buffer.timeUs;
      // Samples earlier than the last reset position still advance lastTimeUs but are not passed
      // to the listener.
      boolean beforeResetPosition = lastTimeUs < getLastResetPositionUs();
      if (listener != null && !beforeResetPosition) {
        buffer.flip();
        ByteBuffer data = buffer.data;
        float[] rotation;
        // Only a 16-byte sample is parsed: 4 skipped bytes plus three 4-byte little-endian floats.
        // A sample of any other size is dropped.
        if (data.remaining() != 16) {
          rotation = null;
        } else {
          byte[] samples = data.array();
          int limit = data.limit();
          scratchParser.reset(samples, limit);
          // The three floats start four bytes into the sample.
          scratchParser.setPosition(data.arrayOffset() + 4);
          rotation = new float[3];
          for (int i = 0; i < 3; i++) {
            rotation[i] = Float.intBitsToFloat(scratchParser.readLittleEndianInt());
          }
        }
        if (rotation != null) {
          listener.onCameraMotion(lastTimeUs - getStreamOffsetUs(), rotation);
        }
      }
    }
  }

  @Override
  public final void onDisabled() {
    CameraMotionListener listener = this.listener;
    if (listener != null) {
      listener.onCameraMotionReset();
    }
  }
}
