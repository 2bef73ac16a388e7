/*
 * Robolectric test of a first start: the app object comes up with its core and database helper,
 * and HomeActivity shows the library entry text and then launches the welcome screen on its own.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cytevel.player.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the application, database, core and service come up and the home screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsHomeAndOpensWelcome() {
        AppRule rule = new AppRule();
        assertNotNull(rule.app.getJavaCore());
        assertNotNull(rule.app.getDataBaseHelper());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRule.idle();
        assertEquals(rule.app.getString(R.string.home_menu_item_library_text),
                ((TextView) home.findViewById(R.id.home_library_item_text)).getText().toString());
        // On a first start HomeActivity starts the welcome screen itself, so its intent is the
        // next one recorded.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.cytevel.WELLCOME", next.getAction());
    }
}
