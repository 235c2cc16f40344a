/*
 * Builds a plain ListView of the six screen titles in code, with no layout file, and starts the
 * matching activity by class name when a row is tapped.
 */
package com.mivorio.dev658544.app960989;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, and the screens' parent: lists the six screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept in step with TITLES. The tapped row's position indexes both arrays, so they must have
     * the same length and order.
     */
    private static final String[] SCREENS = {"Audio521251", "Audio521258", "Audio521296",
            "Audio521348", "Audio521435", "Audio521440"};

    private static final int[] TITLES = {R.string.Audio521251_activity_title,
            R.string.Audio521258_activity_title, R.string.Audio521296_activity_title,
            R.string.Audio521348_activity_title, R.string.Audio521435_activity_title,
            R.string.Audio521440_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // The titles are resolved once, when the screen is created.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // simple_list_item_1 shows each title as a single text row.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the class name from the app's package. For example, row 1 starts
        // <package>.Audio521258. A name with no declared activity makes startActivity throw
        // ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
