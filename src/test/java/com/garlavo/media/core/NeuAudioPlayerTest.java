/*
 * Checks NeuAudioPlayer against Robolectric's AudioTrack shadow, whose data listener captures
 * every write with its format. One test hands a single 4096-byte PCM block to the player through
 * its read callback and marks end of source on the next call. It then waits for the EOS callback
 * and expects the track to have received exactly those bytes. The other checks that a second
 * player made with a different channel count and sample rate writes in its own format once the
 * first is stopped.
 */
package com.garlavo.media.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NeuAudioPlayerTest {

    @Test
    public void writesTheListenersPcmToItsTrackAndReportsTheEnd() throws Exception {
        // Bytes 0 to 255 repeating, so a dropped, doubled or reordered chunk changes the captured
        // array.
        final byte[] pcm = new byte[4096];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // The listener may run off the test thread, so its writes and the final read share
                // the stream's lock.
                synchronized (written) {
                    written.write(data, 0, data.length);
                }
            }
        });
        final CountDownLatch eos = new CountDownLatch(1);
        final NeuAudioPlayer player = new NeuAudioPlayer(2, 16, 44100);
        player.setListener(new NeuAudioPlayer.OnNeuAudioPlayerListener() {
            private boolean mSent;

            @Override
            public int onNeuAudioPlayerReadAudioSample(byte[] audioSamples) {
                // The first call hands over the whole block; the second sets source EOS and
                // returns 0 bytes, after which the EOS callback is expected.
                if (mSent) {
                    player.setSourceEOS(true);
                    return 0;
                }
                mSent = true;
                // Assumes the player's buffer holds at least 4096 bytes; a smaller one would make
                // this copy throw.
                System.arraycopy(pcm, 0, audioSamples, 0, pcm.length);
                return pcm.length;
            }

            @Override
            public void onNeuAudioPlayerUpdatePosition(long currentPosition, long nextPosition) {
            }

            @Override
            public void onAudioPlayerEOS() {
                eos.countDown();
            }
        });

        assertTrue(player.init());
        player.play();
        // Waits up to 5 s, and stops only after EOS so every byte the player wrote has been
        // captured.
        assertTrue(eos.await(5, TimeUnit.SECONDS));
        player.stop();
        synchronized (written) {
            assertArrayEquals(pcm, written.toByteArray());
        }
    }

    @Test
    public void aPlayerOfAnotherFormatPlaysInItsOwnFormat() {
        // One-cell array so the anonymous listener can store the format of the latest write.
        final AudioFormat[] written = new AudioFormat[1];
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                written[0] = format;
            }
        });
        // The first player is set up and stopped before the second is made, so its settings must
        // not carry over to the second's writes.
        final NeuAudioPlayer first = new NeuAudioPlayer(2, 16, 44100);
        assertTrue(first.init());
        first.stop();

        final NeuAudioPlayer second = new NeuAudioPlayer(1, 16, 22050);
        assertTrue(second.init());
        // 256 zero bytes are enough for a write whose format the listener records.
        second.write(new byte[256], 0, 256);
        assertEquals(22050, written[0].getSampleRate());
        assertEquals(1, written[0].getChannelCount());
        second.stop();
    }
}
