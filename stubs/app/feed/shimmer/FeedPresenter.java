package app.feed.shimmer;

import android.content.Context;

/**
 * Stand-in for the host app's feed presenter: the feed's context, the account it shows and the
 * users it knows; refresh counts the reloads it was asked for.
 */
public class FeedPresenter {
    public final Context context;
    public final UserStore userStore;
    public final String userId;
    public int refreshes;

    public FeedPresenter(Context context, UserStore userStore, String userId) {
        this.context = context;
        this.userStore = userStore;
        this.userId = userId;
    }

    public static void refresh(FeedPresenter presenter) {
        presenter.refreshes++;
    }
}
