/*
 * Failure runnable for an Audio521258 track lookup. trackInfoTask and trackInfoItem keep their
 * values here, and no track field changes.
 */
package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521253TrackInfoFailureRunnable implements Runnable {
    final Audio521258 this$0;

    Audio521253TrackInfoFailureRunnable(Audio521258 activity) {
        this.this$0 = activity;
    }

    /**
     * Dismisses dialog 3 and shows a long toast, leaving the track info fields unchanged.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
