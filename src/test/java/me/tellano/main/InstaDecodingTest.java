/*
 * Robolectric test that InstaDecoding reads the fields of the host's post, profile and
 * live-broadcast objects, and builds menu entries, developer options and action-bar layouts. A
 * photo post and a video post are checked through every getter; the video post wraps the photo as
 * its carousel and carries a Live. The menu, option and action-bar helpers are then run on fresh
 * objects, each checked by what it leaves behind.
 */
package me.tellano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import app.feed.shimmer.ActionResult;
import app.feed.shimmer.User;

import host.ActionBar;
import host.DevOption;
import host.Live;
import host.LiveBroadcast;
import host.MenuItem;
import host.MenuType;
import host.OptionTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstaDecodingTest {
    @Test
    public void answersForTheHostsObjects() {
        Application app = RuntimeEnvironment.getApplication();
        // Every profile field holds a distinct value, so each assertion below shows which field a
        // getter reads; for example, getHDLinkProfile must give the hd.jpg link, not p.jpg.
        User carol = new User("3", "carol", "Carol C", "http://cdn/p.jpg", "http://cdn/hd.jpg", User.FollowStatus.FollowStatusFollowing);
        Live live = new Live("<MPD/>");
        ActionResult photo = new ActionResult(carol, "http://cdn/photo.jpg", null, null, null);
        ActionResult video = new ActionResult(carol, null, "http://cdn/video.mp4", Arrays.asList(photo), live);

        assertEquals("carol", InstaDecoding.getUserName(photo));
        assertEquals("http://cdn/photo.jpg", InstaDecoding.getPhotoLink(photo, app));
        assertFalse(InstaDecoding.isVideo(photo));
        // The photo post was built with no Live, so getLiveFromMedia must give null rather than
        // fail.
        assertNull(InstaDecoding.getLiveFromMedia(photo));
        assertTrue(InstaDecoding.isVideo(video));
        assertEquals("http://cdn/video.mp4", InstaDecoding.getVideoLink(video));
        // For the carousel an equal list is enough, while the next line demands the very Live
        // object that was passed in.
        assertEquals(Arrays.asList(photo), InstaDecoding.getMediaList(video));
        assertSame(live, InstaDecoding.getLiveFromMedia(video));
        assertEquals("3", InstaDecoding.getIdFromProfile(carol));
        assertEquals("carol", InstaDecoding.getUsernameFromProfile(carol));
        assertEquals("http://cdn/hd.jpg", InstaDecoding.getHDLinkProfile(carol));
        assertEquals("carol", InstaDecoding.getUsernameFromLive(new LiveBroadcast(carol)));

        List<MenuItem> menu = new ArrayList<>(Arrays.asList(new MenuItem(MenuType.EXTRA_OPTIONS, "Report")));
        // addToMenu is called twice on purpose. The size staying at 2 shows the second call adds
        // nothing. The title at index 0 shows the new entry goes ahead of the existing Report
        // item.
        InstaDecoding.addToMenu(menu);
        InstaDecoding.addToMenu(menu);
        assertEquals(2, menu.size());
        assertEquals("More options", menu.get(0).title);

        // The two helpers differ in the default value they set; the values array given to the
        // false one is kept, as values[0] shows.
        DevOption on = InstaDecoding.getTrueDevOpt("a", new OptionTitle("A"));
        DevOption off = InstaDecoding.getFalseDevOpt("b", new OptionTitle("B"), new String[]{"x"}, null);
        assertTrue(on.defaultValue);
        assertFalse(off.defaultValue);
        assertEquals("x", off.values[0]);

        ActionBar bar = new ActionBar(app);
        View right = new View(app);
        // Only the view's place is checked: after the call it is the first child of the bar's
        // container, and getActionBarViewGroup returns that same container object.
        InstaDecoding.toActBarRight(bar, right, false, true);
        assertSame(bar.container, InstaDecoding.getActionBarViewGroup(bar));
        assertSame(right, bar.container.getChildAt(0));
    }
}
