package host;

import com.instamod.android.R;

/**
 * Stand-in for the host app's bottom navigation tabs: the fragment name the host knows each tab
 * by, its title and its icon (one distinct drawable each).
 */
public enum NavbarTab {
    FEED("fragment_feed", "Feed", R.drawable.tab_feed),
    SEARCH("fragment_search", "Search", R.drawable.tab_search),
    SHARE("fragment_share", "Share", R.drawable.tab_share),
    NEWS("fragment_news", "News", R.drawable.tab_news),
    PROFILE("fragment_profile", "Profile", R.drawable.tab_profile),
    DIRECT("fragment_tab_direct", "Direct", R.drawable.tab_direct);

    private final String tabName;
    public final String title;
    public final int iconRes;

    NavbarTab(String tabName, String title, int iconRes) {
        this.tabName = tabName;
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTabName() {
        return tabName;
    }

    @Override
    public String toString() {
        return title;
    }
}
