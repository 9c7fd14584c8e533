/*
 * Shows the section titles as a list and starts the section activity that matches the tapped row.
 * SECTIONS and TITLES are parallel arrays and the row position indexes both, so they must keep the
 * same length and order.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the four audio sections and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {
    private static final Class<?>[] SECTIONS = {Audio467493.class, Audio467538.class, Audio467553.class, Audio467557.class};
    private static final int[] TITLES = {R.string.Audio467493_activity_title, R.string.Audio467538_activity_title,
            R.string.Audio467553_activity_title, R.string.Audio467557_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Titles are turned into strings here because ArrayAdapter shows each element's toString,
        // which for a resource id would just be the number.
        String[] titles = new String[TITLES.length];

        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }

        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping row 2 starts SECTIONS[2], the class whose title was shown in that row.
                startActivity(new Intent(MainActivity.this, SECTIONS[position]));
            }
        });
    }
}
