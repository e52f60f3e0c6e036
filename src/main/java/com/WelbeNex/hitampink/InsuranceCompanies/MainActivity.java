/*
 * Builds the launcher screen in code as a single ListView of screen titles and, on a tap, starts
 * the activity whose class name sits at the same position in a second string array.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher screen: lists the app's screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = getResources().getStringArray(R.array.main_screen_classes)[position];
        // The title and class arrays must line up index by index; the class name is prefixed with
        // the app's package name and a dot to form the full name.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
    }
}
