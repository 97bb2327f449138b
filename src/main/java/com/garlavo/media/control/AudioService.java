package com.garlavo.media.control;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

/**
 * The Audio Service help to play audio in background.
 */
public class AudioService extends Service {
    public static final String TAG = "AudioService";
    /**
     * Process-wide wrapper around the bound service's player. It is also the lock guarding
     * sGlobalPlayerEnabled and the binding steps in startService and stopService.
     */
    private static final AudioControl PLAYER = new AudioControl();
    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Throws ClassCastException unless the binder is an AudioBinder from this service.
            AudioControl player = AudioBinder.getPlayer(service);
            synchronized (PLAYER) {
                PLAYER.wrap(player);
                player.addOnPreparedListener(ON_PREPARED_LISTENER);
                player.addOnErrorListener(ON_ERROR_LISTENER);
                player.addOnCompletionListener(ON_COMPLETION_LISTENER);
                // Releases any getGlobalPlayer caller waiting for the bind.
                countDown();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized (PLAYER) {
                // Undoes what onServiceConnected attached and destroys the wrapper. It still
                // counts down, so a waiter is released even if the service disconnects before it
                // ever connected.
                final AudioControl player = PLAYER;
                if (null != player) {
                    player.removeOnPreparedListener(ON_PREPARED_LISTENER);
                    player.removeOnErrorListener(ON_ERROR_LISTENER);
                    player.removeOnCompletionListener(ON_COMPLETION_LISTENER);
                    player.destroy();
                }
                countDown();
            }
        }

        // The latch fires once and is then cleared, so later callbacks and getGlobalPlayer calls
        // never wait on it.
        private void countDown() {
            final CountDownLatch countDownLatch = sGlobalCountDownLatch;
            if (null != countDownLatch) {
                countDownLatch.countDown();
                sGlobalCountDownLatch = null;
            }
        }
    };

    /**
     * Non-null only between startService(context, true) and the first connect or disconnect
     * callback, or stopService.
     */
    private static CountDownLatch sGlobalCountDownLatch;
    /**
     * The three listeners below turn player events into broadcasts on AudioReceiver.ACTION. They
     * do this only while receivers are enabled and after a service instance has set
     * sApplicationContext.
     */
    @Deprecated
    private static final MediaControl.OnPreparedListener ON_PREPARED_LISTENER = new MediaControl.OnPreparedListener() {
        @Override
        public void onPrepared() {
            if (AudioReceiver.sEnabled) {
                final Context context = sApplicationContext;
                if (null != context) {
                    final Intent intent = new Intent(AudioReceiver.ACTION);
                    intent.putExtra(AudioReceiver.EXTRA_STATUS, AudioReceiver.STATUS_PREPARED);
                    context.sendBroadcast(intent);
                }
            }
        }
    };
    @Deprecated
    private static final MediaControl.OnErrorListener ON_ERROR_LISTENER = new MediaControl.OnErrorListener() {
        public void onError(CharSequence error) {
            if (AudioReceiver.sEnabled) {
                final Context context = sApplicationContext;
                if (null != context) {
                    final Intent intent = new Intent(AudioReceiver.ACTION);
                    intent.putExtra(AudioReceiver.EXTRA_STATUS, AudioReceiver.STATUS_ERROR);
                    intent.putExtra(AudioReceiver.EXTRA_ERROR, error);
                    context.sendBroadcast(intent);
                }
            }
        }
    };
    @Deprecated
    private static final MediaControl.OnCompletionListener ON_COMPLETION_LISTENER = new MediaControl.OnCompletionListener() {
        public void onCompletion() {
            if (AudioReceiver.sEnabled) {
                final Context context = sApplicationContext;
                if (null != context) {
                    final Intent intent = new Intent(AudioReceiver.ACTION);
                    intent.putExtra(AudioReceiver.EXTRA_STATUS, AudioReceiver.STATUS_COMPLETED);
                    context.sendBroadcast(intent);
                }
            }
        }
    };

    /**
     * Guarded by PLAYER. It makes the global bind happen once, and makes unbindService run only
     * while bound, since Android throws IllegalArgumentException for an unknown connection.
     */
    private static boolean sGlobalPlayerEnabled;
    /**
     * Null until a service instance is created. Until then, broadcasts and receiver registration
     * are skipped. It is read without a lock, hence volatile.
     */
    private static volatile Context sApplicationContext;

    private final AudioBinder mBinder;
    private final AudioControl mPlayer;

    public AudioService() {
        mBinder = new AudioBinder(this);
        mPlayer = new AudioControl();
    }

    @Override
    public void onCreate() {
        sApplicationContext = getApplicationContext();
        super.onCreate();

        if (MediaLog.isLoggingEnabled()) {
            MediaLog.d(TAG, "Audio Service: onCreate().");
        }
        // Each service instance owns its own player. onDestroy releases it.
        mPlayer.wrap(MediaPlayerManager.newAudioInstance(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MediaLog.isLoggingEnabled()) {
            MediaLog.d(TAG, "Audio Service: onStartCommand(...).");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mPlayer.destroy();
        if (MediaLog.isLoggingEnabled()) {
            MediaLog.d(TAG, "Audio Service: onDestroy().");
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (MediaLog.isLoggingEnabled()) {
            MediaLog.d(TAG, "Audio Service: onBind(...).");
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (MediaLog.isLoggingEnabled()) {
            MediaLog.d(TAG, "Audio Service: onUnbind(...).");
        }

        // Returning false means Android will not call onRebind when a client binds again.
        return false;
    }

    /**
     * Start audio service. The service is bound only for the global player.
     *
     * @param context The valid context
     * @param global  {@code true} we need to bind global player, {@code false} not bind global
     *                player
     */
    public static void startService(Context context, boolean global) {
        if (null != context) {
            // Binding through the application context keeps the connection independent of the
            // caller's activity.
            context = context.getApplicationContext();
            final Intent intent = generateIntent(context);
            // Started as well as bound, so the service keeps running after an unbind until
            // stopService.
            context.startService(intent);
            synchronized (PLAYER) {
                if (global && !sGlobalPlayerEnabled) {
                    sGlobalPlayerEnabled = true;
                    // Created before bindService, so getGlobalPlayer calls made before the
                    // connection arrives will wait.
                    sGlobalCountDownLatch = new CountDownLatch(1);
                    context.bindService(intent, CONNECTION, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Stop audio service. This method will unbind the service.
     *
     * @param context The valid context
     */
    public static void stopService(Context context) {
        if (null != context) {
            context = context.getApplicationContext();
            synchronized (PLAYER) {
                if (sGlobalPlayerEnabled) {
                    sGlobalPlayerEnabled = false;
                    // Unbinding first lets the following stopService actually destroy the service.
                    context.unbindService(CONNECTION);
                    // No callback follows an unbind, so a waiter is released here.
                    if (null != sGlobalCountDownLatch) {
                        sGlobalCountDownLatch.countDown();
                        sGlobalCountDownLatch = null;
                    }
                }
            }
            context.stopService(generateIntent(context));
        }
    }

    /**
     * Bind audio service.
     *
     * @param context    The valid context
     * @param connection The connection to receive ServiceConnection events
     */
    public static void bindService(Context context, ServiceConnection connection) {
        if (null != context) {
            context = context.getApplicationContext();
            context.bindService(generateIntent(context), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbind audio service.
     *
     * @param context    The valid context
     * @param connection The connection you called bindService(...) before
     */
    public static void unbindService(Context context, ServiceConnection connection) {
        if (null != context) {
            context = context.getApplicationContext();
            context.unbindService(connection);
        }
    }

    /**
     * Get global audio control.
     *
     * @return The global audio control.
     */
    public static AudioControl getGlobalPlayer() {
        // Blocks until the global bind connects or disconnects. On interrupt it returns PLAYER at
        // once, possibly before it wraps a player. It waits outside the PLAYER lock, which the
        // connection callbacks need to count the latch down.
        final CountDownLatch countDownLatch;
        synchronized (PLAYER) {
            countDownLatch = sGlobalCountDownLatch;
        }
        if (null != countDownLatch) {
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // nothing to do.
            }
        }
        return PLAYER;
    }

    /**
     * Sets that whether we can receive global listeners.
     *
     * @param enabled {@code true} if enabled; {@code false} if disabled.
     * @see AudioService#registerAudioReceiver(AudioReceiver)
     */
    @Deprecated
    public static void setAudioReceiverEnabled(boolean enabled) {
        AudioReceiver.setEnabled(enabled);
    }

    /**
     * Registers a BroadcastReceiver to be run in the main activity thread. The receiver will be
     * called with any broadcast Intent that matches filter, in the main application thread.
     *
     * @param receiver The audio receiver to handle broadcasts
     */
    @Deprecated
    public static void registerAudioReceiver(AudioReceiver receiver) {
        final Context context = sApplicationContext;
        if (null != context) {
            final IntentFilter filter = new IntentFilter(AudioReceiver.ACTION);
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters a previously registered BroadcastReceiver. All filters that have been registered
     * for this AudioReceiver will be removed.
     *
     * @param receiver The AudioReceiver to unregister.
     */
    @Deprecated
    public static void unregisterAudioReceiver(AudioReceiver receiver) {
        if (null != receiver) {
            final Context context = sApplicationContext;
            if (null != context) {
                context.unregisterReceiver(receiver);
            }
        }
    }

    private static Intent generateIntent(Context context) {
        return new Intent(context, AudioService.class);
    }

    public AudioControl getPlayer() {
        return mPlayer;
    }

    public static class AudioBinder extends Binder {
        private final AudioService mService;

        private AudioBinder(final AudioService service) {
            this.mService = service;
        }

        public static AudioService getService(IBinder binder) {
            return ((AudioBinder) binder).getService();
        }

        public AudioService getService() {
            return mService;
        }

        public static AudioControl getPlayer(IBinder binder) {
            return ((AudioBinder) binder).getPlayer();
        }

        public AudioControl getPlayer() {
            // Null when the binder has no service.
            return null != mService ? mService.getPlayer() : null;
        }
    }

    /**
     * Represents a BroadcastReceiver to handle responses for control the audio player.
     */
    @Deprecated
    public static abstract class AudioReceiver extends BroadcastReceiver {
        public static final String ACTION = "com.garlavo.media.control.AudioService.AudioReceiver.ACTION";
        public static final String EXTRA_STATUS = "status";
        public static final String EXTRA_ERROR = "error";

        public static final int STATUS_NONE = 0x0;
        public static final int STATUS_PREPARED = 0x1;
        public static final int STATUS_ERROR = 0x2;
        public static final int STATUS_COMPLETED = 0x3;

        /**
         * Set from caller threads and read in player callbacks without a lock, hence volatile.
         */
        static volatile boolean sEnabled;

        static void setEnabled(boolean enabled) {
            sEnabled = enabled;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing status reads as STATUS_NONE and is ignored, as is any unknown value.
            final int status = intent.getIntExtra(EXTRA_STATUS, STATUS_NONE);
            switch (status) {
                case STATUS_PREPARED:
                    onPrepared();
                    break;
                case STATUS_ERROR:
                    onError(intent.getCharSequenceExtra(EXTRA_ERROR));
                    break;
                case STATUS_COMPLETED:
                    onCompleted();
                    break;
                default:
                    break;
            }
        }

        protected abstract void onPrepared();

        protected abstract void onError(CharSequence error);

        protected abstract void onCompleted();

        protected abstract void onBuffer(boolean buffer);
    }
}
