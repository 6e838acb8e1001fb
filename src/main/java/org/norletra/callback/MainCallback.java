/*
 * Calls a fragment makes on its host activity to request playback or a save.
 */
package org.norletra.callback;

public interface MainCallback {

    void onPlaybackRequested();

    void onSaveRequested();

}
