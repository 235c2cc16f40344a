/*
 * Builds a two-track playlist whose second track is current, binds it through PlaylistAdapter into
 * a RecyclerView that is measured and laid out by hand, and checks the row text, the highlight on
 * the current row, item lookup past the end, and that taps and long presses reach the two
 * listeners with their positions. The calls list records listener calls in order, so one string
 * comparison covers both listeners.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<String> calls = new ArrayList<String>();

    @Test
    public void bindsRowsMarksTheCurrentTrackAndPassesTapsAndLongPresses() {
        // Index 1 of each array forms the second track: uri b.mp3, shown as Track B over Second.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"Track A", "Track B"},
                        new String[] {"First", "Second"}, new String[] {"asset", "asset"})
                .build();
        // Index 1 becomes current, the row expected to get a non-transparent background.
        playlist.setCurrentIndex(1);
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // simple_list_item_2 provides text1 and text2, which receive the title and the
        // description.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, android.R.layout.simple_list_item_2);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create and bind its
        // children now, so getChildAt returns both rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Track A", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) first.getBackground()).getColor());
        assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) second.getBackground()).getColor());
        assertEquals("b.mp3", adapter.getItem(1).uri);
        // A position past the last track yields null rather than throwing.
        assertNull(adapter.getItem(2));

        // The click on row 1 and the long press on row 0 arrive in that order, each with its
        // adapter position.
        second.performClick();
        first.performLongClick();
        assertEquals("[click 1, menu 0]", calls.toString());
    }
}
