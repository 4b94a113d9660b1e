/*
 * Reacts to the result of a feed action. For the hide-posts-from-account type it shows a long
 * toast naming the presenter's current user, and after every result it refreshes the presenter's
 * feed.
 */
package app.feed.shimmer;

import android.content.Context;
import android.widget.Toast;

import com.instamod.android.R;

public final class ActionResultListener implements ActionResultCallback {
    public final FeedPresenter presenter;

    public ActionResultListener(FeedPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onResult(ActionResult result, Integer type) {
        if (type == ActionType.HIDE_POSTS_FROM_ACCOUNT) {
            Context context = presenter.context;
            // The username is looked up in the presenter's user store by the presenter's userId,
            // not taken from the result.
            Toaster.makeText(context, context.getString(R.string.sfplt_hide_posts_from_account_action_confirmation, presenter.userStore.getUser(presenter.userId).getUsername()), Toast.LENGTH_LONG).show();
        }
        FeedPresenter.refresh(this.presenter);
    }
}
