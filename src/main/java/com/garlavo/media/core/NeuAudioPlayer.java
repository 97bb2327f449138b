/*
 * Plays raw PCM audio through a streaming AudioTrack that is held in a static field, so instances
 * with the same format share one track. The usual call order is constructor, setListener, init,
 * play. play() starts two worker threads. One pulls samples from the listener and writes them to
 * the track, carrying over any bytes the track did not accept. The other polls the playback head
 * and reports positions back to the listener. stop() ends both threads, pauses the track and
 * flushes it on a separate thread; the static condition variable stays closed until that flush
 * ends, so the next init() waits for it.
 */
package com.garlavo.media.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.ConditionVariable;

public class NeuAudioPlayer {

    /**
     * Callbacks come from the worker threads. The read callback fills the given 65536-byte array
     * and returns how many bytes to play. A result of zero or less while the EOS flag is set
     * triggers onAudioPlayerEOS. That happens again on every pass until data returns or the flag
     * is cleared.
     */
    public interface OnNeuAudioPlayerListener {
        int onNeuAudioPlayerReadAudioSample(byte[] audioSamples);

        void onNeuAudioPlayerUpdatePosition(long currentPosition, long nextPosition);

        void onAudioPlayerEOS();
    }

    public static final String TAG = "NeuAudioPlayer";

    /**
     * These defaults are always overwritten by the constructor.
     */
    private int mChannels = 2;
    private int mBitsPerSample = 16;
    private int mSampleRate = 44100;

    /**
     * Set by init from the channel count and sample size: stereo 16-bit gives 2 * (16 / 8) = 4
     * bytes.
     */
    private int mFrameSize = 0;
    private int mBufferBytes = 0;

    private long mPlayedFrames = 0;
    /**
     * Grows by 2^32 on each wrap the position thread detects, and is added to the raw head
     * position.
     */
    private long mWrapAroundFrames = 0;
    private long mCurrentPosition = 0;
    private long mNextPosition = 0;

    /**
     * -1 means no volume has been stored yet; init applies the stored pair only once setVolume has
     * set it before a track existed.
     */
    private float mLeftVolume = -1;
    private float mRightVolume = -1;

    private OnNeuAudioPlayerListener mPlayerListener = null;

    /**
     * mSampleBuffer holds the chunk being written. mRemainBuffer keeps the unwritten tail of a
     * partial write until the next pass.
     */
    private byte[] mSampleBuffer = new byte[65536];
    private byte[] mRemainBuffer = new byte[65536];
    /**
     * Shared across instances. init() creates it when none exists or when it was built for another
     * format, and stop() flushes it without releasing it, so later instances of the same format
     * reuse it.
     */
    private static AudioTrack mAudioTrack = null;
    /**
     * Created open by the first constructor, closed by stop() and opened again once the flush
     * thread finishes.
     */
    private static ConditionVariable flushingConditionVariable = null;

    private WriteDataThread mWriteDataThread = null;
    private UpdatePositionThread mUpdatePositionThread = null;

    private boolean mIsPlaying = false;
    private boolean mIsPaused = false;
    private boolean mEOS = false;

    private String mLastError = "";

    /**
     * NeuAudioPlayer
     *
     * @param channels      channels, 0 means stereo
     * @param bitsPerSample sample bits, 16 for PCM 16-bit, anything else is played as PCM 8-bit; 0 means 16
     * @param sampleRate    sample rate, 0 means the native output sample rate
     */
    public NeuAudioPlayer(int channels, int bitsPerSample, int sampleRate) {
        // Each zero argument selects its default, for example channels 0 becomes 2 and sampleRate
        // 0 becomes the device's native music-stream rate.
        mChannels = (channels == 0) ? 2 : channels;
        mBitsPerSample = (bitsPerSample == 0) ? 16 : bitsPerSample;
        mSampleRate = (sampleRate == 0) ? AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) : sampleRate;
        mWriteDataThread = null;
        if (null == flushingConditionVariable) {
            flushingConditionVariable = new ConditionVariable(true);
        }
    }

    /**
     * setListener
     */
    public void setListener(OnNeuAudioPlayerListener listener) {
        this.mPlayerListener = listener;
    }

    /**
     * setSourceEOS
     */
    public void setSourceEOS(boolean EOS) {
        this.mEOS = EOS;
    }

    /**
     * init
     *
     * @return return bool which is successful.
     */
    public boolean init() {
        mLastError = "";
        // Any sample size other than 16 selects 8-bit encoding, and any channel count other than 2
        // selects mono.
        int bitFormat = (mBitsPerSample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int channelOut = (mChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelOut, bitFormat);

        mFrameSize = mChannels * (mBitsPerSample / 8);
        // The track buffer is four times the platform minimum, e.g. a minimum of 4000 bytes gives
        // 16000. A reused track keeps the size it was built with.
        mBufferBytes = minBufferSize * 4;

        mPlayedFrames = 0;
        mWrapAroundFrames = 0;
        mCurrentPosition = 0;
        mNextPosition = 0;
        mIsPlaying = false;
        mIsPaused = false;

        try {
            // wait until a previous stop() has finished flushing the shared track
            flushingConditionVariable.block();
            // A track built for another rate, channel layout or encoding is replaced.
            if (mAudioTrack != null && (mAudioTrack.getSampleRate() != mSampleRate
                    || mAudioTrack.getChannelConfiguration() != channelOut || mAudioTrack.getAudioFormat() != bitFormat)) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (mAudioTrack == null) {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelOut, bitFormat, mBufferBytes, AudioTrack.MODE_STREAM);
            }
            // The -0.0001 threshold skips the -1 "not set" marker but accepts 0.0 and up.
            if (mLeftVolume >= -0.0001 || mRightVolume >= -0.0001) {
                mAudioTrack.setStereoVolume(mLeftVolume, mRightVolume);
            }
        } catch (IllegalArgumentException ex) {
            // The error text is kept for getLastError, and init returns false.
            mLastError = ex.toString();
            mAudioTrack = null;
        }

        // A constructed track that failed to initialize is released, and init reports failure.
        if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        return mAudioTrack != null;
    }

    /**
     * getLastError
     *
     * @return return the last error.
     */
    public String getLastError() {
        return mLastError;
    }

    /**
     * getChannels
     *
     * @return return Audio Channels.
     */
    public int getChannels() {
        return mChannels;
    }

    /**
     * getBitsPerSample
     *
     * @return return Audio Bits_Per_Sample.
     */
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    /**
     * getSampleRate
     *
     * @return return Sampling Rate of Audio.
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * getFrameSize
     *
     * @return return Audio FrameSize.
     */
    public int getFrameSize() {
        return mFrameSize;
    }

    /**
     * getBufferBytes
     *
     * @return return Audio Buffer Bytes.
     */
    public int getBufferBytes() {
        return mBufferBytes;
    }

    /**
     * setVolume
     */
    public void setVolume(float leftVolume, float rightVolume) {
        // With no track, the volumes are stored for the next init. Otherwise they go straight to
        // the track and are not stored.
        if (mAudioTrack == null) {
            mLeftVolume = leftVolume;
            mRightVolume = rightVolume;
        } else {
            mAudioTrack.setStereoVolume(leftVolume, rightVolume);
        }
    }

    /**
     * write
     *
     * @return return the audio write status.
     */
    public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (mAudioTrack == null) {
            return -1;
        }
        // Passes through AudioTrack's result, which is the number of bytes written or a negative
        // error code.
        return mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
    }

    /**
     * play
     */
    public void play() {
        // From the paused state this only resumes the track, because the threads created by the
        // earlier play() are still set.
        if (mAudioTrack == null || mIsPlaying) {
            return;
        }

        if (mWriteDataThread == null) {
            mWriteDataThread = new WriteDataThread(this);
            mWriteDataThread.start();
        }
        if (mUpdatePositionThread == null) {
            mUpdatePositionThread = new UpdatePositionThread(this);
            mUpdatePositionThread.start();
        }
        mAudioTrack.play();
        mIsPlaying = true;
        mIsPaused = false;
    }

    /**
     * pause
     */
    public void pause() {
        // The worker threads keep running while paused. They idle because both loops act only when
        // the track's play state is PLAYING.
        if (mAudioTrack != null) {
            mAudioTrack.pause();
            mIsPlaying = false;
            mIsPaused = true;
        }
    }

    /**
     * stop
     */
    public void stop() {
        // The threads are stopped first so neither touches the track while it is paused and
        // flushed below.
        if (mWriteDataThread != null) {
            mWriteDataThread.stopAndWait();
            mWriteDataThread = null;
        }
        if (mUpdatePositionThread != null) {
            mUpdatePositionThread.stopAndWait();
            mUpdatePositionThread = null;
        }

        // Closed before the flush thread starts, so an init() on another thread blocks until that
        // flush is done.
        flushingConditionVariable.close();
        if (mAudioTrack != null) {
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.pause();
            }
        }

        // The flush thread works on the track that was current at this call, even if a later init
        // replaces the static field.
        final AudioTrack toFlush = mAudioTrack;
        new Thread() {
            @Override
            public void run() {
                try {
                    if (toFlush != null) {
                        toFlush.flush();
                    }
                } finally {
                    // Opening in finally keeps later init() calls from blocking forever if flush
                    // throws.
                    flushingConditionVariable.open();
                }
            }
        }.start();

        // mWrapAroundFrames and mNextPosition are left as they are here; init resets them.
        mPlayedFrames = 0;
        mCurrentPosition = 0;
        mIsPlaying = false;
        mIsPaused = false;
        mEOS = false;

        NLog.d(TAG, "NeuAudioPlayer - stop.");
    }

    /**
     * isPlaying
     *
     * @return return bool  If is playing status.
     */
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * isPaused
     *
     * @return return bool  If is paused status.
     */
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * isStopped
     *
     * @return return bool  If is stopped status.
     */
    public boolean isStopped() {
        // Reports only whether the shared track is null. stop() does not release it, so this stays
        // false after stop.
        return (mAudioTrack == null);
    }

    /**
     * setPlaybackSpeed
     *
     * @return return the setting result.
     */
    public int setPlaybackSpeed(double speed) {
        if (mAudioTrack == null) {
            return -1;
        }

        // The rate is scaled and truncated, e.g. 44100 * 1.5 = 66150 Hz. A speed equal to 1.0 uses
        // the exact configured rate, so rounding cannot shift it by a hertz.
        int sampleRate = (int) ((double) mSampleRate * speed);
        if (Util.isDoubleEqual(speed, 1.0)) {
            sampleRate = mSampleRate;
        }

        int status = mAudioTrack.setPlaybackRate(sampleRate);
        NLog.d(TAG, String.format("setPlaybackSpeed(%.3f, %dHz).", speed, sampleRate));
        return status;
    }

    /**
     * Runs on the write thread until that thread is stopped. The listener must be set before
     * play(), because it is called here without a null check. A pass that writes its whole chunk
     * loops again at once; any other pass sleeps 5 ms.
     */
    public void onWriteData() {
        boolean needSleep = false;
        int remainLen = 0;
        while (mWriteDataThread.isRunning()) {
            needSleep = true;
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                int byteRead = 0;
                // Leftover bytes are sent before any new read, so sample order is kept.
                if (remainLen > 0) {
                    byteRead = remainLen;
                    System.arraycopy(mRemainBuffer, 0, mSampleBuffer, 0, remainLen);
                } else {
                    byteRead = mPlayerListener.onNeuAudioPlayerReadAudioSample(mSampleBuffer);
                    if (mEOS && byteRead <= 0) {
                        mPlayerListener.onAudioPlayerEOS();
                    }
                }

                if (byteRead > 0) {
                    remainLen = 0;
                    int byteWrite = write(mSampleBuffer, 0, byteRead);
                    if (byteWrite < 0) {
                        NLog.d(TAG, String.format("NeuAudioPlayer - failed, %d.", byteWrite));
                    } else if (byteWrite < byteRead) {
                        if (byteWrite >= 0) {
                            remainLen = byteRead - byteWrite;
                            System.arraycopy(mSampleBuffer, byteWrite, mRemainBuffer, 0, remainLen);
                        }
                        NLog.d(TAG, String.format("NeuAudioPlayer - remain : %d/%d.", byteWrite, byteRead));
                    } else if (byteWrite == byteRead) {
                        needSleep = false;
                    } else {
                        NLog.d(TAG, String.format("NeuAudioPlayer - exception, %d.", byteWrite));
                    }
                }
            }

            if (needSleep) {
                Util.msleep(5);
            }
        }

        NLog.d(TAG, "onWriteData - exit.");
    }

    /**
     * Runs on the position thread, sampling the head every 2 ms while the track plays. oldFrames
     * starts at -1, so the first sample only primes the comparison.
     */
    public void onUpdatePosition() {
        long playedFrames = 0;
        long oldFrames = -1;

        while (mUpdatePositionThread.isRunning()) {
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                playedFrames = mAudioTrack.getPlaybackHeadPosition();
                if (Util.IsInt32WrapAround(playedFrames, oldFrames)) {
                    // Each reported wrap adds 2^32 frames to the offset that extends the head
                    // position past its int range.
                    mWrapAroundFrames += 0x100000000L;
                    NLog.d(TAG, "getPlaybackHeadPosition wrap around!");
                }

                // Positions are reported only when the head has moved forward since the last
                // sample.
                if (oldFrames >= 0 && playedFrames > oldFrames) {
                    mPlayedFrames = mWrapAroundFrames + playedFrames;
                    mCurrentPosition = Util.ConvertFrame2Time(mPlayedFrames, mSampleRate);
                    // The next position is taken 1024 frames past the current one.
                    mNextPosition = Util.ConvertFrame2Time(mPlayedFrames + 1024, mSampleRate);
                    if (mPlayerListener != null) {
                        mPlayerListener.onNeuAudioPlayerUpdatePosition(mCurrentPosition, mNextPosition);
                    }
                }
                oldFrames = playedFrames;
            }
            Util.msleep(2);
        }
        NLog.d(TAG, "onUpdatePosition - exit.");
    }

    /**
     * Both wrappers only forward run() to the player's loop, at maximum thread priority.
     */
    private class WriteDataThread extends ThreadEx {
        private NeuAudioPlayer mPlayer = null;

        public WriteDataThread(NeuAudioPlayer player) {
            this.mPlayer = player;
            this.setName("WriteData Thread");
            this.setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            mPlayer.onWriteData();
        }
    }

    private class UpdatePositionThread extends ThreadEx {
        private NeuAudioPlayer mPlayer = null;

        public UpdatePositionThread(NeuAudioPlayer player) {
            this.mPlayer = player;
            this.setName("UpdatePosition Thread");
            this.setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            mPlayer.onUpdatePosition();
        }
    }

}
