/*
 * Opens three screens that fetch nothing and checks that each built its layout: the contact
 * screen's toolbar title, one content child for the video player, and the custom title feature and
 * title of the shop detail screen.
 */
package com.ixrato;

import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlainScreensTest extends AppTest {

    @Test
    public void plainScreensOpenWithTheirLayoutsAndTitles() {
        ContactUsActivity contactUs = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        assertEquals("Contact us", ((Toolbar) contactUs.findViewById(R.id.toolbar)).getTitle().toString());

        AJVideoPlayerActivity video = Robolectric.buildActivity(AJVideoPlayerActivity.class).setup().get();
        // android.R.id.content holding exactly one child shows that the activity set a content
        // layout.
        assertEquals(1, ((ViewGroup) video.findViewById(android.R.id.content)).getChildCount());

        ShopsDetailsActivity shop = Robolectric.buildActivity(ShopsDetailsActivity.class).setup().get();
        // A custom title has to be requested before content is set, so finding the feature
        // confirms the window was prepared in that order.
        assertTrue(shop.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE));
        assertEquals("Shop Details", shop.getTitle().toString());
        assertEquals(1, ((ViewGroup) shop.findViewById(android.R.id.content)).getChildCount());
    }
}
