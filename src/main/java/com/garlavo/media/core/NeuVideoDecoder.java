/*
 * Decodes compressed video with an Android MediaCodec that renders to a Surface. Codec-specific
 * data is stored through the setters and must be set before start(), which builds the format and
 * starts the codec. The caller feeds frames with write(), then calls writeEnd() to queue end of
 * stream. read() dequeues output buffers, restores absolute timestamps, records format changes and
 * detects the end. Each output index is handed back through render(). stop() releases the codec
 * and resets counters but keeps the stored codec data for the next start().
 */
package com.garlavo.media.core;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NeuVideoDecoder {
    public static final String TAG = "NeuVideoDecoder";
    /**
     * How many read() calls after end of stream is queued before the stream counts as ended
     * without the codec's end flag.
     */
    public static final int RETRY_COUNT = 100;

    private MediaCodec mCodec = null;
    private MediaFormat mMediaFormat = null;
    /**
     * One BufferInfo is reused by every read; getTimestamp derives from its last contents.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * -1 until the first data write sets it to that frame's time. Queued times are offsets from
     * it.
     */
    private long mBaseTimestamp = -1;
    private long mTimestamp = 0;
    private long mWriteCount = 0;
    private boolean mIsWriteEnd = false;
    private boolean mIsEnd = false;
    private int mRetryCount = 0;

    /**
     * The setters copy the given range, so callers may reuse their arrays; passing null clears the
     * value.
     */
    private byte[] mVPS = null;
    private byte[] mCSD0 = null;
    private byte[] mCSD1 = null;

    private String mLastError = "";

    /**
     * getLastError
     *
     * @return return the last error.
     */
    public String getLastError() {
        return mLastError;
    }

    /**
     * setVPS
     */
    public void setVPS(byte[] data, int offset, int size) {
        if (data != null) {
            mVPS = new byte[size];
            System.arraycopy(data, offset, mVPS, 0, size);
        } else {
            mVPS = null;
        }
    }

    /**
     * setCSD0
     */
    public void setCSD0(byte[] data, int offset, int size) {
        if (data != null) {
            mCSD0 = new byte[size];
            System.arraycopy(data, offset, mCSD0, 0, size);
        } else {
            mCSD0 = null;
        }
    }

    /**
     * setCSD1
     */
    public void setCSD1(byte[] data, int offset, int size) {
        if (data != null) {
            mCSD1 = new byte[size];
            System.arraycopy(data, offset, mCSD1, 0, size);
        } else {
            mCSD1 = null;
        }
    }

    /**
     * Start media codec
     *
     * @return return bool which is start successful.
     */
    public boolean start(String mimeType, int width, int height, Surface surface) {
        mBaseTimestamp = -1;
        mTimestamp = 0;
        mWriteCount = 0;
        mIsWriteEnd = false;
        mIsEnd = false;
        mRetryCount = 0;

        try {
            mCodec = MediaCodec.createDecoderByType(mimeType);
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            // Without VPS, the two buffers go in as csd-0 and csd-1. With VPS, all three are
            // joined as VPS, CSD0, CSD1 into one csd-0, e.g. 24 + 40 + 8 bytes makes 72, so CSD0
            // and CSD1 must also be set.
            if (mVPS == null) {
                if (mCSD0 != null) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(mCSD0));
                }
                if (mCSD1 != null) {
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(mCSD1));
                }
            } else {
                // VPS, SPS and PPS are passed together as csd-0
                byte[] CSD0 = null;
                int VPSSize = mVPS.length;
                int SPSSize = mCSD0.length;
                int PPSSize = mCSD1.length;
                int pos = 0;
                CSD0 = new byte[VPSSize + SPSSize + PPSSize];
                System.arraycopy(mVPS, 0, CSD0, pos, VPSSize);
                pos += VPSSize;
                System.arraycopy(mCSD0, 0, CSD0, pos, SPSSize);
                pos += SPSSize;
                System.arraycopy(mCSD1, 0, CSD0, pos, PPSSize);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(CSD0));
            }
            // Configuring with the surface lets render(index, true) draw decoded frames there.
            mCodec.configure(format, surface, null, 0);
            mCodec.start();
        } catch (Exception e) {
            mLastError = e.toString();
            e.printStackTrace();
            // On any failure the codec is released and start returns false, with the message in
            // getLastError.
            if (mCodec != null) {
                mCodec.release();
            }
            mCodec = null;
        }
        return mCodec != null;
    }

    /**
     * stop
     */
    public void stop() {
        // Errors from stop and release are ignored, and the codec reference is cleared either way.
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
            }
            try {
                mCodec.release();
            } catch (Exception e) {
            }
            mCodec = null;
        }

        // The stored codec data and the last output format survive; mRetryCount is reset by start
        // and writeEnd.
        mBaseTimestamp = -1;
        mTimestamp = 0;
        mWriteCount = 0;
        mIsWriteEnd = false;
        mIsEnd = false;

        Log.d(TAG, "stop");
    }

    /**
     * dequeueInputBuffer
     *
     * @return return the input buffer index, or -1 if none is available.
     */
    protected int dequeueInputBuffer() {
        int index = -1;
        try {
            // The timeout is 1000 microseconds. A thrown error is treated like no free buffer.
            index = mCodec.dequeueInputBuffer(1000L);
        } catch (Exception e) {
        }
        return index;
    }

    /**
     * write; empty data queues the end of stream.
     *
     * @return return the input buffer index, or -1 on failure.
     */
    public int write(long time, byte[] data, int size) {
        if (mCodec == null) {
            return -1;
        }

        int index = dequeueInputBuffer();
        if (index < 0) {
            return -1;
        }

        // Null or empty data queues a zero-length end-of-stream buffer instead of a frame.
        if (data == null || size <= 0) {
            mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            try {
                ByteBuffer[] buffers = mCodec.getInputBuffers();
                ByteBuffer buffer = buffers[index];
                buffer.clear();
                buffer.put(data, 0, size);
                // Example: a first frame at 5,000,000 is queued at 0, and a next one at 5,033,000
                // is queued at 33,000.
                if (mBaseTimestamp == -1) {
                    mBaseTimestamp = time;
                }
                mCodec.queueInputBuffer(index, 0, size, time - mBaseTimestamp, 0);
            } catch (Exception e) {
                // The buffer goes back to the codec empty; the frame is neither queued nor counted.
                mLastError = e.toString();
                try {
                    mCodec.queueInputBuffer(index, 0, 0, 0, 0);
                } catch (Exception ex) {
                }
                return -1;
            }
            // Only frames queued without error are counted. read() returns -1 until this count is
            // positive.
            ++mWriteCount;
        }
        return index;
    }

    /**
     * writeEnd
     *
     * @return return the input buffer index of the end of stream, or -1.
     */
    public int writeEnd() {
        int index = -1;
        // End of stream is queued at most once, and only after at least one data write. A call
        // that found no free input buffer leaves it to be retried.
        if (mWriteCount > 0 && !mIsWriteEnd) {
            mRetryCount = 0;
            index = write(-1, null, 0);
            // The end counts as written only if an input buffer was obtained.
            mIsWriteEnd = index >= 0;
        }
        return index;
    }

    /**
     * isEnd
     *
     * @return return video Ending
     */
    public boolean isEnd() {
        return mIsEnd;
    }

    /**
     * getVideoWidth
     *
     * @return return video Width
     */
    public int getVideoWidth() {
        int width = 0;
        if (mMediaFormat == null) {
            width = 0;
        } else if (mMediaFormat.containsKey("crop-right") && mMediaFormat.containsKey("crop-left")) {
            // Crop edges are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920.
            width = mMediaFormat.getInteger("crop-right") - mMediaFormat.getInteger("crop-left") + 1;
        } else if (mMediaFormat.containsKey("width")) {
            width = mMediaFormat.getInteger("width");
        }
        return width;
    }

    /**
     * getVideoHeight
     *
     * @return return video Height
     */
    public int getVideoHeight() {
        int height = 0;
        if (mMediaFormat == null) {
            height = 0;
        } else if (mMediaFormat.containsKey("crop-bottom") && mMediaFormat.containsKey("crop-top")) {
            height = mMediaFormat.getInteger("crop-bottom") - mMediaFormat.getInteger("crop-top") + 1;
        } else if (mMediaFormat.containsKey("height")) {
            height = mMediaFormat.getInteger("height");
        }
        return height;
    }

    /**
     * read
     *
     * @return return the output buffer index, or -1 if none is available.
     */
    public int read() {
        if (mCodec == null || mWriteCount <= 0) {
            return -1;
        }

        int index = -1;
        try {
            index = mCodec.dequeueOutputBuffer(mBufferInfo, 1000);
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mIsEnd = true;
            }

            // After end of stream is queued, every read counts; the 101st forces the end even if
            // no end flag arrives.
            if (mIsWriteEnd) {
                mRetryCount += 1;
            }
            if (mIsWriteEnd && !mIsEnd && mRetryCount > RETRY_COUNT) {
                Log.d(TAG, String.format("Retry count > %d, set EOS flag.", RETRY_COUNT));
                mIsEnd = true;
            }
        } catch (Exception e) {
            // A read that throws counts too, so a codec failing after end of stream still ends.
            if (mIsWriteEnd && ++mRetryCount > RETRY_COUNT) {
                mIsEnd = true;
            }
        }

        // The new format is stored so getVideoWidth and getVideoHeight can report the decoded
        // size.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            try {
                mMediaFormat = mCodec.getOutputFormat();
            } catch (Exception e) {
                mMediaFormat = null;
                e.printStackTrace();
            }
        }

        // Format changes and the other negative status codes all return -1, so callers only see
        // real buffer indices.
        if (index < 0) {
            return -1;
        }

        // The base is added back: an output at 33,000 with a base of 5,000,000 reports 5,033,000.
        mTimestamp = mBufferInfo.presentationTimeUs + mBaseTimestamp;
        return index;
    }

    /**
     * getTimestamp
     *
     * @return return the timestamp of the last read output buffer.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * render
     */
    public void render(int index, boolean isRender) {
        // Every index returned by read should come back here; true draws the frame to the surface
        // and false drops it.
        if (mCodec == null || index < 0) {
            return;
        }
        try {
            mCodec.releaseOutputBuffer(index, isRender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
