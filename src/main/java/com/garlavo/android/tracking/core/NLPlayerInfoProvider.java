package com.garlavo.android.tracking.core;

/**
 * What a player tells the media collector about itself while a session runs.
 */
public interface NLPlayerInfoProvider {

    String getPlayerName();

    /**
     * @return the play position in milliseconds
     */
    long getCurrentPosition();

    /**
     * @return the bytes received since the session started
     */
    long getBytesLoaded();
}
