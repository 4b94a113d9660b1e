/*
 * Drives UIChangerList, an editor of two draggable checkbox lists for the navbar and the action
 * bar, through open, toggle, drag, back and reset. Afterwards the tests check what the static
 * readers getResultNavbarList and getResultActbarList give the host. State passes between activity
 * instances only through navbarItemsMap and actbarItemsMap in the app's external files dir, and
 * through the static InstaXtreme.isrestart, which setUp clears. The h1000dp qualifier makes the
 * screen tall enough to lay out every row, since rows() reads only children the RecyclerView has
 * attached.
 */
package me.tellano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.instamod.android.R;
import com.woxthebox.draglistview.DragListView;

import host.NavbarTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.tellano.main.InstaXtreme;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class UIChangerListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        InstaXtreme.isrestart = false;
    }

    private UIChangerList open() {
        UIChangerList activity = Robolectric.buildActivity(UIChangerList.class).setup().get();
        // Idles the main looper after setup so both adapters have bound their rows before any
        // child is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(UIChangerList activity, int id) {
        return ((DragListView) activity.findViewById(id)).getRecyclerView();
    }

    /** Each shown row as "title:checked"; every row must show a tinted icon. */
    private static List<String> rows(UIChangerList activity, int id) {
        RecyclerView recycler = list(activity, id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            ImageView icon = row.findViewById(R.id.icon);
            // Every row's icon must carry a color filter; an untinted icon fails here.
            assertNotNull(icon.getDrawable().getColorFilter());
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ":" + ((CheckBox) row.findViewById(R.id.isEnabled)).isChecked());
        }
        return rows;
    }

    private static void toggle(UIChangerList activity, int listId, int row) {
        // Clicks the checkbox of the row at this child index. After a drag, that row holds the
        // moved entry, so the toggle must switch that entry and not the one that used to sit
        // there.
        list(activity, listId).getChildAt(row).findViewById(R.id.isEnabled).performClick();
    }

    @Test
    public void opensWithDefaultLists() {
        UIChangerList activity = open();
        // By default every navbar entry is on except the last, Direct; every action-bar entry is
        // on.
        assertEquals(Arrays.asList("Feed:true", "Search:true", "Share:true", "News:true", "Profile:true", "Direct:false"),
                rows(activity, R.id.navbar_list_view));
        assertEquals(Arrays.asList("Camera:true", "IGTV:true", "Direct:true"), rows(activity, R.id.actionbar_list_view));
    }

    @Test
    public void toggleAndReorderAreSavedOnBackAndReadByTheHost() {
        UIChangerList activity = open();
        // A dragged row's checkbox still switches its own entry.
        ((DragListView) activity.findViewById(R.id.navbar_list_view)).getAdapter().changeItemPosition(5, 0);
        ((DragListView) activity.findViewById(R.id.actionbar_list_view)).getAdapter().changeItemPosition(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is now the moved entry in each list: Direct switches from off to on, and the
        // action-bar entry switches off.
        toggle(activity, R.id.navbar_list_view, 0);
        toggle(activity, R.id.actionbar_list_view, 0);
        // Back saves both lists to their files and sets isrestart for the host.
        activity.onBackPressed();

        assertTrue(InstaXtreme.isrestart);
        assertTrue(new File(app.getExternalFilesDir(null), "navbarItemsMap").exists());
        UIChangerList again = open();
        assertEquals(Arrays.asList("Direct:true", "Feed:true", "Search:true", "Share:true", "News:true", "Profile:true"),
                rows(again, R.id.navbar_list_view));
        assertEquals(Arrays.asList("IGTV:false", "Camera:true", "Direct:true"), rows(again, R.id.actionbar_list_view));

        // The navbar reader returns NavbarTab values in saved order, enabled ones only, here all
        // six. The action-bar reader keeps every position, returning null where an entry is off
        // and the upper-case name where it is on.
        assertEquals(Arrays.asList(NavbarTab.DIRECT, NavbarTab.FEED, NavbarTab.SEARCH, NavbarTab.SHARE, NavbarTab.NEWS, NavbarTab.PROFILE),
                UIChangerList.getResultNavbarList(app));
        assertEquals(Arrays.asList(null, "CAMERA", "DIRECT"), UIChangerList.getResultActbarList(app));
    }

    @Test
    public void resetRemovesSavedListsAndCloses() {
        UIChangerList activity = open();
        toggle(activity, R.id.navbar_list_view, 0);
        activity.onBackPressed();
        // Cleared here so the assertion below can only pass if the reset sets the flag itself.
        InstaXtreme.isrestart = false;

        UIChangerList editor = open();
        // button4 resets: it deletes both files, sets isrestart and finishes. A fresh editor then
        // shows the defaults again, with Feed first.
        editor.findViewById(R.id.button4).performClick();
        assertTrue(InstaXtreme.isrestart);
        assertTrue(editor.isFinishing());
        assertFalse(new File(app.getExternalFilesDir(null), "navbarItemsMap").exists());
        assertFalse(new File(app.getExternalFilesDir(null), "actbarItemsMap").exists());
        assertEquals("Feed:true", rows(open(), R.id.navbar_list_view).get(0));
    }

    @Test
    public void hostGetsEmptyListsWhenNothingReadableIsSaved() throws Exception {
        // With no saved files, both readers return empty lists rather than null.
        assertTrue(UIChangerList.getResultNavbarList(app).isEmpty());
        assertTrue(UIChangerList.getResultActbarList(app).isEmpty());

        // A class outside java.lang, java.util and me.tellano is refused.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getExternalFilesDir(null), "navbarItemsMap")))) {
            // File is Serializable but lies outside the allowed packages, so reading it is refused
            // and the reader falls back to an empty list.
            out.writeObject(new File("elsewhere"));
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "actbarItemsMap"))) {
            // Bytes that are not a serialization stream likewise give an empty list.
            out.write("not a map".getBytes());
        }
        assertTrue(UIChangerList.getResultNavbarList(app).isEmpty());
        assertTrue(UIChangerList.getResultActbarList(app).isEmpty());
    }
}
