/*
 * Exercises NeuVideoDecoder over a fake decoder registered with Robolectric's MediaCodec shadow,
 * whose codec copies each input buffer to its output. Tests write frames with timestamps, read
 * output indexes and give buffers back through render. startedDecoder sets up the codec and
 * codec-specific data, and readFrame skips results that are not output indexes. The tests check
 * that timestamps come back in order, that the end of stream is reached and that a frame too large
 * for an input buffer fails with -1 while leaving that buffer free. They also check that writeEnd
 * can be retried once an input buffer frees up.
 */
package com.garlavo.media.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NeuVideoDecoderTest {

    @Test
    public void decodesWhatWasWrittenAndReadsItBackWithItsTime() {
        final NeuVideoDecoder decoder = startedDecoder();

        // An 8-byte frame, far below the 1024-byte buffers the fake codec is given.
        final byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        // Timestamps 90000 and 93000 are expected back in write order, each read after rendering
        // its output buffer.
        assertTrue(decoder.write(90000, frame, frame.length) >= 0);
        assertTrue(decoder.write(93000, frame, frame.length) >= 0);
        decoder.render(readFrame(decoder), true);
        assertEquals(90000, decoder.getTimestamp());
        decoder.render(readFrame(decoder), true);
        assertEquals(93000, decoder.getTimestamp());

        decoder.writeEnd();
        // After writeEnd, keeps reading and releasing without rendering until the end flag shows,
        // giving up after 200 tries.
        for (int i = 0; i < 200 && !decoder.isEnd(); i++) {
            decoder.render(decoder.read(), false);
        }
        assertTrue(decoder.isEnd());
        decoder.stop();
    }

    @Test
    public void aFrameTooLargeForTheInputBufferFailsAndGivesTheBufferBack() {
        final NeuVideoDecoder decoder = startedDecoder();
        final byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        assertTrue(decoder.write(90000, frame, frame.length) >= 0);
        // 2048 bytes is twice the 1024-byte input buffer, so it cannot fit.
        final byte[] tooLarge = new byte[2048];
        // More failed writes than the codec has input buffers, each followed by reads that
        // release what the codec gave out.
        for (int i = 0; i < 12; i++) {
            // If a failed write kept its input buffer, twelve rounds would use up more buffers
            // than the codec has and the final write would fail.
            assertEquals(-1, decoder.write(93000, tooLarge, tooLarge.length));
            for (int j = 0; j < 3; j++) {
                decoder.render(decoder.read(), false);
            }
        }
        // A normal write still succeeds after the twelve failures, so no input buffer stayed
        // taken.
        assertTrue(decoder.write(96000, frame, frame.length) >= 0);
        decoder.stop();
    }

    @Test
    public void writeEndWithNoFreeInputBufferCanBeRetried() {
        final NeuVideoDecoder decoder = startedDecoder();
        final byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        // The loop body is empty: the condition writes frames from 90000 upward until one fails
        // for want of a free input buffer, or 50 are written.
        for (int i = 0; i < 50 && decoder.write(90000 + i, frame, frame.length) >= 0; i++) {
        }
        // With no free input buffer writeEnd gives -1; reading and rendering one frame is expected
        // to free one so the retry succeeds.
        assertEquals(-1, decoder.writeEnd());
        decoder.render(readFrame(decoder), false);
        assertTrue(decoder.writeEnd() >= 0);
        decoder.stop();
    }

    private static NeuVideoDecoder startedDecoder() {
        // 1024-byte input and output buffers; the codec copies input to output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        final NeuVideoDecoder decoder = new NeuVideoDecoder();
        // Codec-specific data is set before start.
        decoder.setCSD0(new byte[]{0, 0, 0, 1, 0x67}, 0, 5);
        decoder.setCSD1(new byte[]{0, 0, 0, 1, 0x68}, 0, 5);
        // getLastError supplies the failure message if start fails.
        assertTrue(decoder.getLastError(), decoder.start("video/avc", 320, 240, null));
        return decoder;
    }

    /**
     * Reads until the codec gives an output buffer (it may first report a format change).
     */
    private static int readFrame(NeuVideoDecoder decoder) {
        // Up to 50 reads; negative results, such as a format change, are skipped.
        for (int i = 0; i < 50; i++) {
            final int index = decoder.read();
            if (index >= 0) {
                return index;
            }
        }
        throw new AssertionError("no output buffer");
    }
}
