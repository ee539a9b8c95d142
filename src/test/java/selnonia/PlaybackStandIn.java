package selnonia;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * What the device's media stack does for playback and Robolectric's stand-ins leave out: decoders
 * for the stream's formats (an AAC decoder gives 1024 stereo 16-bit frames per access unit, an
 * H.264 decoder takes whole frames), and an AudioTrack that reports its playback position in
 * time (Robolectric's reports none), never past what was written, held while paused. failWrites
 * makes writes fail as a device's would.
 */
@Implements(AudioTrack.class)
public class PlaybackStandIn extends ShadowAudioTrack {
    public static volatile boolean failWrites;

    @RealObject
    private AudioTrack track;
    private long playedNanos;
    private long playStartNanos = -1;

    public static void installDecoders() {
        failWrites = false;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 4096,
                (in, out) -> {
                    in.position(in.limit());
                    out.put(new byte[out.remaining()]);
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playedNanos = playedNanos();
        playStartNanos = System.nanoTime();
    }

    @Implementation
    protected void native_pause() {
        playedNanos = playedNanos();
        playStartNanos = -1;
    }

    private long playedNanos() {
        return playedNanos + (playStartNanos < 0 ? 0 : System.nanoTime() - playStartNanos);
    }

    @Implementation
    protected boolean getTimestamp(AudioTimestamp timestamp) {
        long played = playedNanos() * track.getSampleRate() / 1_000_000_000L;
        timestamp.framePosition = Math.min(played, getPlaybackHeadPosition());
        timestamp.nanoTime = System.nanoTime();
        return true;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format,
                                            boolean isBlocking) {
        return failWrites ? AudioTrack.ERROR_INVALID_OPERATION
                : super.native_write_native_bytes(audioData, positionInBytes, sizeInBytes, format, isBlocking);
    }
}
