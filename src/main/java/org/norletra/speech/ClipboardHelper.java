/*
 * Reads and replaces the plain text of the system clipboard's primary clip through the
 * ClipboardManager service; both methods are static and keep no state.
 */
package org.norletra.speech;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    /**
     * The text of the clipboard's primary clip, or null when it holds none.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item's text counts, so a missing clip, an empty clip or a first item
        // without text all yield null.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return null;
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static boolean setClipboardText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        // The new clip has a null label and replaces whatever clip was there.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }
}
