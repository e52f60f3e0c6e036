/*
 * Walks every entry of the main list. For each one it checks three things: a tap starts the class
 * named at the same index of main_screen_classes, the started screen shows the matching title, and
 * Up from that screen starts MainActivity again.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensOpensTheTappedOneAndUpReturns() {
        new AudioHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken as the first child of the activity's content view.
        ListView list = (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = main.getResources().getStringArray(R.array.main_screen_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // The row view comes from the adapter, and position and id are both i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(main.getResources().getStringArray(R.array.main_screen_classes)[i],
                    opened.getComponent().getShortClassName().substring(1));
            AndromoActivity screen = (AndromoActivity) Robolectric.buildActivity(
                    classOf(opened), opened).setup().get();
            assertEquals(titles[i], screen.getSupportActionBar().getTitle().toString());
            MenuItem up = new RoboMenuItem(android.R.id.home);
            screen.onOptionsItemSelected(up);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AndromoActivity> classOf(Intent intent) {
        try {
            return (Class<? extends AndromoActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wrapping the checked exception makes an unknown class fail the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
