/*
 * Holds feed view settings for one context. It resolves two text colours once at construction, one
 * from a theme attribute and one from a colour resource, creates an observable value with the
 * object, and leaves the loader to be set later.
 */
package app.feed.shimmer;

import android.content.Context;

import com.instamod.android.R;

public final class FeedViewConfig {
    public final Context context;
    public DataLoader loader;
    public final int locationTextColor;
    public final int secondaryTextColor;
    public final ObservableValue subject = new ObservableValueImpl();

    public FeedViewConfig(Context context) {
        this.context = context;
        this.locationTextColor = AttributeResolver.resolveColor(context, R.attr.textColorLocation);
        this.secondaryTextColor = ColorResolver.getColor(context, R.color.igds_text_secondary);
    }
}
