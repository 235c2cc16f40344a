/*
 * Checks that MainActivity shows a six-row list whose first and last rows carry two screens' title
 * strings, and that tapping a row starts the screen for that position.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSixScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The list is read as the first child of the content frame, so the activity must use it as
        // its whole content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // populateItems makes the ListView build its row views without a real layout pass, so
        // getChildAt returns rows.
        shadowOf(list).populateItems();
        assertEquals(6, list.getCount());
        assertEquals(activity.getString(R.string.Audio521251_activity_title),
                ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.Audio521440_activity_title),
                ((TextView) list.getChildAt(5)).getText().toString());

        // Position 3, the fourth row, is expected to open Audio521348; the id passed is the same
        // number.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev658544.app960989.Audio521348", started.getComponent().getClassName());
    }
}
