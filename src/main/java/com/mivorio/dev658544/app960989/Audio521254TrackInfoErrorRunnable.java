package com.mivorio.dev658544.app960989;

import android.widget.Toast;

final class Audio521254TrackInfoErrorRunnable implements Runnable {
    final Audio521258 activity;

    /*package*/ Audio521254TrackInfoErrorRunnable(Audio521258 _activity) {
        activity = _activity;
    }

    @Override
    public final void run() {
        // Unlike the other two paths, this one clears neither trackInfoTask nor
        // trackInfoItem.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
