/*
 * Renders camera motion tracks by reading samples ahead of playback. Each sample's three rotation
 * floats, with its time minus the stream offset, go to the listener set through handleMessage.
 * onPositionReset and onDisabled tell the listener to reset, and onPositionReset also rewinds
 * lastTimeUs so reading starts over.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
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
  public final DecoderInputBuffer buffer =
      new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
  public final ParsableByteArray scratchParser = new ParsableByteArray();
  public CameraMotionListener listener;

  public CameraMotionRenderer() {
    super(C.TRACK_TYPE_CAMERA_MOTION);
  }

  @Override
  public final void handleMessage(int messageType, Object message) {
    // MSG_SET_CAMERA_MOTION_LISTENER carries the listener that receives the camera motion samples.
    if (messageType == MSG_SET_CAMERA_MOTION_LISTENER) {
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
   * Only the camera motion MIME type gets C.FORMAT_HANDLED; every other format gets
   * C.FORMAT_UNSUPPORTED_TYPE. The other three arguments are 0 either way.
   */
  @Override
  public final int supportsFormat(Format format) {
    return MimeTypes.APPLICATION_CAMERA_MOTION.equals(format.sampleMimeType)
        ? RendererCapabilities.create(C.FORMAT_HANDLED, 0, 0, 0)
        : RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0);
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
      // Any result other than C.RESULT_BUFFER_READ, or a buffer with C.BUFFER_FLAG_END_OF_STREAM
      // set, ends this render call without reporting anything.
      int result = readSource(formatHolder, buffer, 0);
      if (result != C.RESULT_BUFFER_READ || buffer.isEndOfStream()) {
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
          scratchParser.reset(data.array(), data.limit());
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
    if (listener != null) {
      listener.onCameraMotionReset();
    }
  }
}
