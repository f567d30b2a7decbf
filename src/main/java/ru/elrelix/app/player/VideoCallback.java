/*
 * Callback contract for a VideoPlayer. It reports player state changes (started, paused,
 * preparing, prepared, buffering percent, error, completion) and control actions that each pass
 * the player and a Uri; onQuality also passes a position.
 */
package ru.elrelix.app.player;

import android.net.Uri;

public interface VideoCallback {
    void onStarted(VideoPlayer player);

    void onPaused(VideoPlayer player);

    void onPreparing(VideoPlayer player);

    void onPrepared(VideoPlayer player);

    void onBuffering(int percent);

    void onError(VideoPlayer player, Exception e);

    void onCompletion(VideoPlayer player);

    void onBack(VideoPlayer player, Uri url);

    void onSubmit(VideoPlayer player, Uri url);

    void onNext(VideoPlayer player, Uri url);

    void onRewind(VideoPlayer player, Uri url);

    void onForward(VideoPlayer player, Uri url);

    void onQuality(VideoPlayer player, int position, Uri url);

    void onRetry(VideoPlayer player, Uri url);
}
