/*
 * A screen where the user reorders and switches on or off the bottom navigation tabs and the
 * action bar buttons. Each list is a Java-serialized SortByValueMap keyed by position, kept in the
 * app's external files directory. onCreate loads each map, falling back to built-in defaults when
 * the file is missing, unreadable or empty, and hands its entry objects to a drag list adapter.
 * Back press writes the adapters' order back into the maps, saves both files and raises
 * InstaXtreme.isrestart. The static getters read the same files without opening the screen, and
 * the reset button deletes both files.
 */
package me.tellano;

import host.NavbarTab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import me.tellano.main.InstaXtreme;
import androidx.recyclerview.widget.LinearLayoutManager;

public class UIChangerList extends Activity {
    private DragListView mActBarDragList;
    private DragListView mNavBarDragList;
    /**
     * Keys are display positions starting at 0. The same entry objects are shared with the
     * adapters, so checkbox changes made in the list show up here without copying.
     */
    private SortByValueMap<Integer, ListEntry> navbarItemsList = new SortByValueMap<>();
    private SortByValueMap<Integer, ActionBarListEntry> actbarItemsList = new SortByValueMap<>();
    /**
     * Static and reassigned by onCreate and by each static getter, which all build the same path
     * from getStaticFilesDir.
     */
    private static File actbarItemsListFile;
    private static File navbarItemsListFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navbarItemsListFile = new File(getStaticFilesDir(this), "navbarItemsMap");
        actbarItemsListFile = new File(getStaticFilesDir(this), "actbarItemsMap");
        setContentView(getResources().getIdentifier("ui_changer_act", "layout", getPackageName()));
        mNavBarDragList = findViewById(getResources().getIdentifier("navbar_list_view", "id", getPackageName()));
        mActBarDragList = findViewById(getResources().getIdentifier("actionbar_list_view", "id", getPackageName()));
        // Reset deletes both saved files, so the getters return empty lists and the next visit
        // shows defaults. finish() leaves without going through onBackPressed, so the current
        // order is not written back.
        findViewById(getResources().getIdentifier("button4", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navbarItemsListFile.exists()) navbarItemsListFile.delete();
                    if (actbarItemsListFile.exists()) actbarItemsListFile.delete();
                    InstaXtreme.isrestart = true;
                    finish();
                }
            });
        // If reading fails, the error is logged and the map stays as it was before the read (empty
        // on a fresh activity), so the empty check below falls back to defaults.
        if (actbarItemsListFile.exists()) {
            try {
                ObjectInputStream in = openItemsStream(actbarItemsListFile);
                actbarItemsList = (SortByValueMap<Integer, ActionBarListEntry>) in.readObject();
                in.close();
            } catch (Exception e) {
                Log.e("instamod", e.getLocalizedMessage());
            }
            if (actbarItemsList.isEmpty()) fillActbarList();
        } else fillActbarList();
        if (navbarItemsListFile.exists()) {
            try {
                ObjectInputStream in = openItemsStream(navbarItemsListFile);
                navbarItemsList = (SortByValueMap<Integer, ListEntry>) in.readObject();
                in.close();
            } catch (Exception e) {
                Log.e("instamod", e.getLocalizedMessage());
            }
            if (navbarItemsList.isEmpty()) fillNavbarList();
        } else fillNavbarList();
        // Each adapter gets a new list of the map's values, but holds the same entry objects.
        setActbarList();
        setNavbarList();
    }

    private void setNavbarList() {
        UINavbarChangerAdapter listAdapter = new UINavbarChangerAdapter(new ArrayList<>(navbarItemsList.values()), getResources().getIdentifier("list_item", "layout", getPackageName()), getResources().getIdentifier("item_layout", "id", getPackageName()), true);
        mNavBarDragList.setLayoutManager(new LinearLayoutManager(this));
        mNavBarDragList.setAdapter(listAdapter, true);
        // Horizontal dragging is turned off, so rows only move up and down.
        mNavBarDragList.setCanDragHorizontally(false);
    }

    private void setActbarList() {
        UIActbarChangerAdapter listAdapter = new UIActbarChangerAdapter(new ArrayList<>(actbarItemsList.values()), getResources().getIdentifier("list_item", "layout", getPackageName()), getResources().getIdentifier("item_layout", "id", getPackageName()), true);
        mActBarDragList.setLayoutManager(new LinearLayoutManager(this));
        mActBarDragList.setAdapter(listAdapter, true);
        mActBarDragList.setCanDragHorizontally(false);
    }

    /**
     * Known tab names are given fixed positions 0 to 5, with every tab on except the direct tab. A
     * NavbarTab whose name is not listed is left out of the screen.
     */
    private void fillNavbarList() {
        for (NavbarTab item : NavbarTab.values()) {
            switch (item.getTabName()) {
                case "fragment_feed":
                    navbarItemsList.put(0, new ListEntry(item, true));
                    break;
                case "fragment_search":
                    navbarItemsList.put(1, new ListEntry(item, true));
                    break;
                case "fragment_share":
                    navbarItemsList.put(2, new ListEntry(item, true));
                    break;
                case "fragment_news":
                    navbarItemsList.put(3, new ListEntry(item, true));
                    break;
                case "fragment_profile":
                    navbarItemsList.put(4, new ListEntry(item, true));
                    break;
                case "fragment_tab_direct":
                    navbarItemsList.put(5, new ListEntry(item, false));
                    break;
            }
        }
    }

    private void fillActbarList() {
        // Builds three entries at positions 0, 1 and 2, all switched on; continue jumps to the
        // next loop pass in place of break.
        for (int i = 0 ; i < 3 ; i++) {
            switch(i){
                case 0:
                    actbarItemsList.put(i, new ActionBarListEntry("CAMERA", InstaXtreme.getStringEz("camera"), getResources().getIdentifier("camera_icon_action_bar", "drawable", getPackageName()), true));
                continue;
                case 1:
                    actbarItemsList.put(i, new ActionBarListEntry("IGTV", InstaXtreme.getStringEz("igtv_app_name"), getResources().getIdentifier("igtv_action_bar_icon", "drawable", getPackageName()), true));
                continue;
                case 2:
                    actbarItemsList.put(i, new ActionBarListEntry("DIRECT", InstaXtreme.getStringEz("message"), getResources().getIdentifier("instagram_direct_outline_24", "drawable", getPackageName()), true));
            }
        }
    }

    /**
     * Returns the enabled tabs in the map's value order. Returns an empty list when the file does
     * not exist or cannot be read, so callers cannot tell "never saved" from "unreadable".
     */
    public static ArrayList<NavbarTab> getResultNavbarList(Context context) {
        ArrayList<NavbarTab> outList;
        navbarItemsListFile = new File(getStaticFilesDir(context), "navbarItemsMap");
        if (!(navbarItemsListFile.exists())) {
            outList = new ArrayList<>();
            
        } else {
            try {
                ObjectInputStream in = openItemsStream( navbarItemsListFile );
                SortByValueMap<Integer, ListEntry> staticItemsList = ( SortByValueMap<Integer, ListEntry> ) in.readObject();
                in.close();
                outList = new ArrayList<>();
                for (ListEntry val : staticItemsList.values()) {
                    if (val.isEnabled()) outList.add(val.getItem());
                }    
            } catch (Exception e) {
                Log.e("instamod", e.getLocalizedMessage());
                outList = new ArrayList<>();
            }
        }
        return outList;
    }

    /**
     * Unlike the navbar getter, a disabled entry adds null rather than being skipped, so each
     * index still matches its position. For example, camera off with the other two on gives [null,
     * IGTV desc, DIRECT desc].
     */
    public static ArrayList<String> getResultActbarList(Context context) {
        ArrayList<String> resultList;
        actbarItemsListFile = new File(getStaticFilesDir(context), "actbarItemsMap");
        if (!(actbarItemsListFile.exists())) {
            resultList = new ArrayList<>();
        } else {
            try {
                ObjectInputStream in = openItemsStream( actbarItemsListFile );
                SortByValueMap<Integer, ActionBarListEntry> staticItemsList = ( SortByValueMap<Integer, ActionBarListEntry> ) in.readObject();
                in.close();
                resultList = new ArrayList<>();
                for (ActionBarListEntry val : staticItemsList.values()) {
                    if (val.isEnabled()) resultList.add(val.getDesc());
                    else resultList.add(null);
                }
            } catch (Exception e) {
                Log.e("instamod", e.getLocalizedMessage());
                resultList = new ArrayList<>();
            }
        }
        return resultList;
    }

    /**
     * Both saved files and the reset button rely on this one app-specific external directory.
     */
    public static File getStaticFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Only classes from java.lang, java.util, me.tellano and NavbarTab may be read. Anything
     * else throws InvalidClassException, which the callers catch and log.
     */
    private static ObjectInputStream openItemsStream(File file) throws IOException {
        return new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Names are matched as the stream gives them, so array class descriptors, which
                // begin with "[", match no prefix and are rejected too.
                if (!name.startsWith("java.lang.") && !name.startsWith("java.util.")
                        && !name.startsWith("me.tellano.") && !name.equals(NavbarTab.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in items map");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Proxy classes are rejected whatever interfaces they name.
                throw new InvalidClassException("Unexpected proxy class in items map");
            }
        };
    }

    /**
     * Copies the dragged order into the maps as keys 0 to n-1, overwriting the old keys. Because
     * the adapters hold every loaded entry, no stale key is left behind. Any exception is logged
     * and the screen is still closed.
     */
    @Override
    public void onBackPressed() {
        try {
            List<ListEntry> rearrangedNavbarList = mNavBarDragList.getAdapter().getItemList();
            // Example: dragging the profile tab (key 4) to the top makes index 0 the profile
            // entry, so it is stored under key 0 and the other tabs shift down one key.
            for (int i = 0 ; i < rearrangedNavbarList.size() ; i++) {
                navbarItemsList.put(i, rearrangedNavbarList.get(i));
            }
            List<ActionBarListEntry> rearrangedActbarList = mActBarDragList.getAdapter().getItemList();
            for (int i = 0 ; i < rearrangedActbarList.size() ; i++) {
                actbarItemsList.put(i, rearrangedActbarList.get(i));
            }
            Log.d("instamod", "saving navbar items " + navbarItemsList.size());
            Log.d("instamod", "saving actbar items " + actbarItemsList.size());
            // The navbar file is written first. If that write throws, the action bar file and the
            // restart flag are skipped.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(navbarItemsListFile));
            out.writeObject(navbarItemsList);
            out.flush();
            out.close();
            out = new ObjectOutputStream(new FileOutputStream(actbarItemsListFile));
            out.writeObject(actbarItemsList);
            out.flush();
            out.close();
            // Raised only after both files are written, so the restart runs only when the new
            // layout has been saved.
            InstaXtreme.isrestart = true;
        } catch (Exception e) {
            Log.e("instamod", e.getLocalizedMessage());
        }
        super.onBackPressed();
    }
}
