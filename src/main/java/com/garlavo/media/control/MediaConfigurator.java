package com.garlavo.media.control;

import android.content.Context;

/**
 * Holds the media strategy of one kind of player.
 */
public interface MediaConfigurator {

    MediaStrategy getMediaStrategy();

    void setMediaStrategy(MediaStrategy strategy);

    /**
     * The configurator of the video player. Every instance shares one strategy, so what the
     * application sets at start holds for the players made later.
     */
    class DefaultMediaConfigurator implements MediaConfigurator {

        private static MediaStrategy sVideoStrategy = new MediaStrategy();

        private DefaultMediaConfigurator() {
        }

        public static DefaultMediaConfigurator newVideoInstance(Context context) {
            return new DefaultMediaConfigurator();
        }

        @Override
        public MediaStrategy getMediaStrategy() {
            synchronized (DefaultMediaConfigurator.class) {
                return sVideoStrategy;
            }
        }

        @Override
        public void setMediaStrategy(MediaStrategy strategy) {
            synchronized (DefaultMediaConfigurator.class) {
                sVideoStrategy = strategy;
            }
        }
    }
}
