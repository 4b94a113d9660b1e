/*
 * Unit tests for the add-on's hooks, each built directly without the host screen: MarkAllClick
 * over a thread, OldPositioner over a ReboundViewPager, ActionResultListener over a FeedPresenter,
 * ProfileTagsButton, and the translate task against the stub server. Each test reads the side
 * effects a hook leaves in shared recorders: _2ya.marked, toasts, alert dialogs, the clipboard and
 * the presenter's refresh count.
 */
package me.tellano;

import static host.Harness.app;
import static host.Harness.idle;
import static host.Harness.server;
import static host.Harness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.feed.shimmer.ActionResultListener;
import app.feed.shimmer.ActionType;
import app.feed.shimmer.FeedPresenter;
import app.feed.shimmer.User;
import app.feed.shimmer.UserStore;

import com.dalnera.common.ui.widget.reboundviewpager.ReboundViewPager;
import com.dalnera.people.widget.ProfileTagsButton;
import com.instamod.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.tellano.TranslateTask.YandexTranslateTask;
import me.tellano.main.InstaXtreme;

import X._1bw;
import X._2Au;
import X._2Z5;
import X._2ya;
import X._38P;

@RunWith(RobolectricTestRunner.class)
public class HostHooksTest {
    @Test
    public void markAllMarksEachItemWithAnIdAsSeen() {
        // _2ya.marked is static and also filled by HostActivityTest, so it is emptied before the
        // click.
        _2ya.marked.clear();
        // The thread mixes four entries: an id'd text item, an item with a null id, an id'd
        // expiring-media item and a plain String. Only the two items with ids should be marked.
        // Text is marked seen and expiring media is marked expiring; the null id and the String
        // are skipped.
        _1bw thread = new _1bw("t1", Arrays.asList(new _38P("i1", new _2Z5(_2Z5.MessageType.TEXT, "c1", 1)),
                new _38P(null, new _2Z5(_2Z5.MessageType.TEXT, "c2", 2)),
                new _38P("i3", new _2Z5(_2Z5.MessageType.EXPIRING_MEDIA, "c3", 3)), "not an item"));
        new MarkAllClick(thread).onClick(null);
        assertEquals(Arrays.asList("seen t1/i1 shouldMark=true", "expiring t1/i3"), _2ya.marked);
        // After the click, InstaXtreme.shouldMark is false, even though the seen mark recorded
        // shouldMark=true.
        assertFalse(InstaXtreme.shouldMark);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // A null thread shows no toast, so the count stays at the single "Done" toast from above.
        new MarkAllClick(null).onClick(null);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void oldPositionerPlacesAndFadesEachPage() {
        ReboundViewPager pager = new ReboundViewPager(app());
        OldPositioner positioner = new OldPositioner(pager);
        // Constructing the positioner sets the pager's page spacing to 2 dp, which is 2 × density
        // px; at density 1 that is 2 px.
        assertEquals(2 * app().getResources().getDisplayMetrics().density, pager.getPageSpacing(), 0.001f);
        View page = new View(app());
        View caption = new View(app());
        View tagged = new View(app());
        tagged.setTag(new _2Au(caption));

        // With the pager halfway between pages (offset 0.5), a page at position -0.3 fades to
        // alpha 1 − 0.3^1.4 ≈ 1 − 0.185 = 0.815. It also scales to 0.985 and gets a hardware
        // layer.
        pager.setOffsetFromCurrentDataIndex(0.5f);
        positioner.BIK(pager, page, -0.3f, 0);
        assertEquals(1 - Math.pow(0.3, 1.4), page.getAlpha(), 0.001);
        assertEquals(0.985f, page.getScaleX(), 0.001f);
        assertEquals(View.LAYER_TYPE_HARDWARE, page.getLayerType());
        // When the page's tag is a _2Au wrapping another view, the fade and the layer go to that
        // wrapped view instead of the page.
        positioner.BIK(pager, tagged, 0.3f, 1);
        assertEquals(1 - Math.pow(0.3, 1.4), caption.getAlpha(), 0.001);
        assertEquals(View.LAYER_TYPE_HARDWARE, caption.getLayerType());
        // A page a full position away (-1) is hidden.
        positioner.BIK(pager, page, -1f, 0);
        assertEquals(View.INVISIBLE, page.getVisibility());

        // Once the pager rests on a page (offset 0), that page is fully opaque again, its layer is
        // dropped and it is visible.
        pager.setOffsetFromCurrentDataIndex(0f);
        positioner.BIK(pager, page, 0f, 0);
        assertEquals(1f, page.getAlpha(), 0f);
        assertEquals(View.LAYER_TYPE_NONE, page.getLayerType());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void hidingPostsFromAnAccountIsConfirmedAndEveryResultRefreshes() {
        UserStore users = new UserStore();
        // The presenter is built for user id "9", so the store lookup supplies the username shown
        // in the confirmation toast.
        users.put(new User("9", "eve", "Eve E", null, null, User.FollowStatus.FollowStatusFollowing));
        FeedPresenter presenter = new FeedPresenter(app(), users, "9");
        ActionResultListener listener = new ActionResultListener(presenter);
        // HIDE_POSTS_FROM_ACCOUNT shows a confirmation toast, while HIDE_POST shows none, so the
        // count stays at 1. Both results refresh the presenter, which gives refreshes == 2.
        listener.onResult(null, ActionType.HIDE_POSTS_FROM_ACCOUNT);
        assertEquals("You won't see posts from eve anymore", ShadowToast.getTextOfLatestToast());
        listener.onResult(null, ActionType.HIDE_POST);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, presenter.refreshes);
    }

    @Test
    public void tagsButtonShowsTheCountAndPassesClicksFromItsIcon() {
        ProfileTagsButton button = new ProfileTagsButton(app());
        TextView count = button.findViewById(R.id.button_profile_tags_textview);
        // Counts up to 99 show as digits; 100 shows three bullets instead; 0 hides the count view
        // entirely.
        button.setPhotosOfYouCount(99);
        assertEquals("99", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        button.setPhotosOfYouCount(100);
        assertEquals("\u2022\u2022\u2022", count.getText().toString());
        button.setPhotosOfYouCount(0);
        assertEquals(View.GONE, count.getVisibility());

        List<View> clicked = new ArrayList<>();
        button.setOnClickListener(clicked::add);
        // A click on the button itself reaches no listener; only a click on its icon image is
        // passed on to the listener set on the button.
        button.performClick();
        assertTrue(clicked.isEmpty());
        button.findViewById(R.id.button_profile_tags_imageview).performClick();
        assertEquals(1, clicked.size());
    }

    /**
     * Runs the task, waits with settle() and returns the latest alert dialog's message. If no
     * dialog was shown, the lookup throws.
     */
    private static CharSequence translate(Activity screen, String lang, String text) throws InterruptedException {
        new YandexTranslateTask(lang, text, screen).execute();
        settle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void translateShowsTheAnswerWhoseCopyButtonCopiesIt() throws Exception {
        server();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The stub server answers a translation with the language code in brackets before the
        // text.
        assertEquals("[ru] hello world", translate(screen, "ru", "hello world"));
        // The positive button copies the answer; idle() lets the main looper run the copy before
        // the clipboard is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("[ru] hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // An unknown language gets an error answer from the stub, shown as "Error" followed by its
        // code.
        assertEquals("Error 190", translate(screen, "??", "hello"));
        // Nothing listens on port 1, so the connection fails and the dialog shows the generic
        // "error".
        System.setProperty("instamod.server", "http://127.0.0.1:1");
        assertEquals("error", translate(screen, "ru", "hello"));
        server();
    }
}
