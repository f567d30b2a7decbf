/*
 * Single callback receiving the current time and a buffered percentage as ints.
 */
package ru.elrelix.app.player;

public interface VideoProgressCallback {
    void onVideoProgressUpdate(int currentTime, int bufferedPercent);
}
