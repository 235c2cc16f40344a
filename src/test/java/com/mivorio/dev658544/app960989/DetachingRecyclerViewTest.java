/*
 * Attaches a DetachingRecyclerView holding a three-item adapter to an activity's content root,
 * then removes it. Removal should clear the adapter and leave the adapter with no observers.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void dropsItsAdapterWhenDetached() {
        // setup runs the activity through to resumed, so views added to its content root are
        // attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                        return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    }

                    @Override
                    public int getItemCount() {
                        return 3;
                    }
                };
        list.setAdapter(adapter);
        root.addView(list);
        // setAdapter registers the list as an observer of the adapter.
        assertTrue(adapter.hasObservers());

        root.removeView(list);
        // Removing the list from its parent detaches it from the window; afterwards it has no
        // adapter and the adapter has no observers left.
        assertNull(list.getAdapter());
        assertFalse(adapter.hasObservers());
    }
}
