/*
 * Unit checks for media classes built on Media3 types: a camera-motion renderer, a channel-mapping
 * audio processor, audio stream-event routing, a geographic point that can be parcelled and a
 * playlist item value type. Each test builds its inputs by hand, such as a scripted SampleStream
 * or raw PCM buffers. Several assertions compare against Media3's own classes, Mp4LocationData and
 * MediaItem's local configuration. This holds hashing and equality to the same results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.net.Uri;
import android.os.Parcel;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Clock;
import androidx.media3.container.Mp4LocationData;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererConfiguration;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.video.spherical.CameraMotionListener;
import com.google.common.collect.ImmutableList;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCopiesTest {

  @Test
  public void cameraMotionSamplesReachListenerWithoutStreamOffset() throws Exception {
    Format format = new Format.Builder().setSampleMimeType("application/x-camera-motion").build();
    // Scripted stream: step 0 yields the format, steps 1 and 2 yield one sample each, and every
    // later read yields end of stream.
    SampleStream stream = new SampleStream() {
      int step;
      @Override public boolean isReady() { return true; }
      @Override public void maybeThrowError() {}
      @Override public int skipData(long positionUs) { return 0; }
      @Override public int readData(FormatHolder holder, DecoderInputBuffer buffer, int flags) {
        int s = step++;
        switch (s) {
          case 0: holder.format = format; return C.RESULT_FORMAT_READ;
          case 1: case 2:
            buffer.ensureSpaceForWrite(16);
            buffer.data.order(ByteOrder.LITTLE_ENDIAN)
                .putInt(7).putFloat(s == 1 ? 0.5f : 1.5f).putFloat(1f).putFloat(-2f);
            // Step 1 gives 1,000,000 and step 2 gives 1,010,000. The listener sees exactly these
            // times, although enable passes a start of 2,000,000 and an offset of 1,000,000.
            buffer.timeUs = 990_000 + 10_000 * s;
            return C.RESULT_BUFFER_READ;
          default: buffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM); return C.RESULT_BUFFER_READ;
        }
      }
    };
    List<String> seen = new ArrayList<>();
    CameraMotionRenderer renderer = new CameraMotionRenderer();
    renderer.handleMessage(8, new CameraMotionListener() {
      @Override public void onCameraMotion(long timeUs, float[] rotation) {
        seen.add(timeUs + " " + Arrays.toString(rotation));
      }
      @Override public void onCameraMotionReset() { seen.add("reset"); }
    });
    assertEquals(132, renderer.supportsFormat(format));
    assertEquals(128, renderer.supportsFormat(new Format.Builder().setSampleMimeType("video/avc").build()));
    renderer.init(0, PlayerId.UNSET, Clock.DEFAULT);
    renderer.enable(RendererConfiguration.DEFAULT, new Format[] {format}, stream, 2_000_000, false,
        true, 2_000_000, 1_000_000, new MediaSource.MediaPeriodId(new Object()));
    // Three render calls at 2,100,000 consume both samples and the end-of-stream flag. The
    // listener sees a reset first, then the two samples.
    for (int i = 0; i < 3; i++) renderer.render(2_100_000, 0);
    assertEquals(Arrays.asList("reset", "1000000 [0.5, 1.0, -2.0]", "1010000 [1.5, 1.0, -2.0]"), seen);
    assertTrue(renderer.isEnded());
  }

  @Test
  public void channelMapSwapsSkipsIdentityAndRefusesMissingChannel() throws Exception {
    AudioProcessor.AudioFormat stereo = new AudioProcessor.AudioFormat(48000, 2, C.ENCODING_PCM_16BIT);
    ChannelMapAudioProcessor processor = new ChannelMapAudioProcessor();
    // Order {1, 0} swaps the two channels of every frame.
    processor.channelOrder = new int[] {1, 0};
    assertEquals(stereo, processor.configure(stereo));
    // Media3 processors take a new configuration only on flush, so flush must come between
    // configure and queueInput.
    processor.flush();
    ByteBuffer input = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
    // Two stereo frames, (1, 2) and (3, 4), come out as (2, 1) and (4, 3).
    input.putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 4).flip();
    processor.queueInput(input);
    ByteBuffer output = processor.getOutput();
    short[] swapped = new short[4];
    for (int i = 0; i < 4; i++) swapped[i] = output.getShort();
    assertEquals("[2, 1, 4, 3]", Arrays.toString(swapped));
    processor.channelOrder = new int[] {0, 1};
    // Identity order returns NOT_SET, which under Media3's processor contract marks the processor
    // inactive.
    assertEquals(AudioProcessor.AudioFormat.NOT_SET, processor.configure(stereo));
    processor.channelOrder = new int[] {2};
    // Channel 2 does not exist in a two-channel input, so configure throws.
    assertThrows(AudioProcessor.UnhandledAudioFormatException.class, () -> processor.configure(stereo));
  }

  @Test
  public void streamEventsOfReplacedTrackAreIgnored() {
    AudioTrack current = newTrack();
    AudioTrack replaced = newTrack();
    int[] wakeups = {0};
    AudioTrackRenderer renderer = new AudioTrackRenderer();
    renderer.wakeupListener = new Renderer.WakeupListener() {
      @Override public void onSleep() {}
      @Override public void onWakeup() { wakeups[0]++; }
    };
    OffloadAudioOutput output = new OffloadAudioOutput();
    output.listener = new AudioTrackRenderer.SinkListener(renderer);
    output.audioTrack = current;
    // The output holds current as its track, so events naming replaced must be ignored.
    output.playing = true;
    StreamEventListener events = new StreamEventListener(new SinkHolder(output));
    // None of these three events on the replaced track wakes the renderer or marks the
    // presentation ended.
    events.onDataRequest(replaced, 512);
    events.onTearDown(replaced);
    events.onPresentationEnded(replaced);
    assertEquals(0, wakeups[0]);
    assertFalse(output.presentationEnded);
    // The same three events on the current track give two wakeups and set presentationEnded.
    events.onDataRequest(current, 512);
    events.onTearDown(current);
    events.onPresentationEnded(current);
    assertEquals(2, wakeups[0]);
    assertTrue(output.presentationEnded);
  }

  @Test
  public void geoPointChecksRangePrintsComparesAndParcels() {
    GeoPoint point = new GeoPoint(1.5f, -2f);
    // toString uses an "xyz:" prefix, and the hash equals Mp4LocationData's for the same
    // coordinates.
    assertEquals("xyz: latitude=1.5, longitude=-2.0", point.toString());
    assertEquals(new Mp4LocationData(1.5f, -2f).hashCode(), point.hashCode());
    assertNotEquals(point, new GeoPoint(1.5f, 2f));
    Parcel parcel = Parcel.obtain();
    point.writeToParcel(parcel, 0);
    // The read position must be rewound to 0 before the point is rebuilt from the parcel.
    parcel.setDataPosition(0);
    assertEquals(point, GeoPoint.CREATOR.createFromParcel(parcel));
    parcel.recycle();
    // Latitude 91 is out of range, so the constructor throws.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new GeoPoint(91f, 0f));
    assertEquals("Invalid latitude or longitude", e.getMessage());
  }

  @Test
  public void playlistItemNormalizesMimeTypeAndComparesByValue() {
    Uri uri = Uri.parse("http://h/live/1.ts");
    ImmutableList<MediaItem.SubtitleConfiguration> subtitles =
        ImmutableList.of(new MediaItem.SubtitleConfiguration.Builder(Uri.parse("http://h/1.vtt")).build());
    // The mime type is lowercased, so "Video/MP2T" is stored as "video/mp2t".
    PlaylistItem item = new PlaylistItem(uri, "Video/MP2T", null, new ArrayList<>(), subtitles, 5);
    assertEquals("video/mp2t", item.mimeType);
    assertEquals(item, new PlaylistItem(uri, "video/mp2t", null, new ArrayList<>(), subtitles, 5));
    // Only the last argument differs, 5 against 6, and it breaks equality.
    assertNotEquals(item, new PlaylistItem(uri, "video/mp2t", null, new ArrayList<>(), subtitles, 6));
    MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType("video/mp2t")
        .setSubtitleConfigurations(subtitles).setImageDurationMs(5).build();
    // The hash equals that of a MediaItem local configuration with the same URI, mime type,
    // subtitles and imageDurationMs 5.
    assertEquals(mediaItem.localConfiguration.hashCode(), item.hashCode());
  }

  @SuppressWarnings("deprecation")
  private static AudioTrack newTrack() {
    return new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 44100,
        android.media.AudioFormat.CHANNEL_OUT_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT,
        4096, AudioTrack.MODE_STREAM);
  }
}
