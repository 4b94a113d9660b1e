/*
 * Supplies shimmer placeholder views for a list while content loads. For each model,
 * applyModelStates picks the placeholder view types that make it up, and createView builds a view
 * for each type from 0 through 7. bindView then starts or hides that view according to the
 * placeholder state. getViewTypeCount returns 8, matching those eight types.
 */
package app.feed.shimmer;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.instamod.android.R;

public final class ShimmerPlaceholderAdapter extends ViewBinderAdapter {
    private final Context context;

    public ShimmerPlaceholderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final void bindView(int position, View view, Object model, Object state) {
        // bindView and createView each pair Tracer.begin with Tracer.end, and the token returned
        // by begin is handed to end.
        int token = Tracer.begin(-731796323);
        // The state must be a ShimmerState and the view a ShimmerFrameLayout, or these casts throw
        // ClassCastException.
        ShimmerState shimmerState = (ShimmerState)state;
        ShimmerFrameLayout layout = (ShimmerFrameLayout)view;
        // A hidden placeholder is set to GONE rather than INVISIBLE, so it takes no space in the
        // list.
        if (shimmerState.visible) {
            layout.A01();
            view.setVisibility(View.VISIBLE);
        } else {
            layout.A02();
            view.setVisibility(View.GONE);
        }

        Tracer.end(-1681215643, token);
    }

    // Adds the placeholder view types that make up the given model type.
    @Override
    public final void applyModelStates(ViewTypeCollector collector, Object model, Object state) {
        // Cases that break fall through to row type 3, added after the switch, while cases that
        // return never add it.
        ShimmerModel shimmerModel = (ShimmerModel)model;
        switch(shimmerModel.type) {
            // For example, type 0 with a header adds 0 then 3, and type 6 adds only 3.
            case 0:
                if (shimmerModel.showHeader) {
                    collector.add(0);
                }
                break;
            case 1:
                if (shimmerModel.showHeader) {
                    collector.add(1);
                }

                // Type 1 adds view 1 when it has a header, then always ends in row 4.
                collector.add(4);
                return;
            case 2:
                collector.add(4);
                return;
            case 3:
                if (shimmerModel.showHeader) {
                    collector.add(0);
                }

                if (shimmerModel.showTitle) {
                    collector.add(6);
                }

                if (shimmerModel.showExtraHeader) {
                    collector.add(7);
                }

                // With useAlternateRow the model ends in row 3 instead of row 4, so type 3 with
                // every flag set adds 0, 6, 7, 3.
                if (shimmerModel.useAlternateRow) {
                    break;
                }

                collector.add(4);
                return;
            case 4:
                collector.add(5);
                return;
            case 5:
                // Type 5 always adds two views: the full-screen view 2 and then row 4 with a
                // header, or two rows of type 4 without one.
                if (shimmerModel.showHeader) {
                    collector.add(2);
                    collector.add(4);
                    return;
                }

                collector.add(4);
                collector.add(4);
                return;
            case 6:
                break;
            default:
                // An unknown model type throws rather than silently adding no views.
                throw new UnsupportedOperationException("Model type unhandled");
        }

        collector.add(3);
    }

    @Override
    public final View createView(int viewType, ViewGroup parent) {
        int token = Tracer.begin(1815243537);
        View view;
        // Every branch calls Tracer.end before it returns, so each path closes the trace opened
        // above.
        switch(viewType) {
            case 0:
                view = ShimmerViewFactory.create(this.context, parent);
                Tracer.end(-1514389372, token);
                return view;
            case 1:
                ShimmerSpecHeader hashtagSpec = new ShimmerSpecHeader(this.context);
                Context hashtagContext = this.context;
                // The hashtag header placeholder takes its fixed height from a dimension resource
                // in pixels.
                view = ShimmerViewFactory.createWithHeight(hashtagSpec, hashtagContext, parent, hashtagContext.getResources().getDimensionPixelSize(R.dimen.hashtag_feed_header_placeholder_height));
                Tracer.end(-1017447189, token);
                return view;
            case 2:
                ShimmerSpecFullScreen fullScreenSpec = new ShimmerSpecFullScreen(this.context);
                Context fullScreenContext = this.context;
                // The height is the full display height from the system Resources, not the
                // parent's height, so this placeholder fills the screen.
                view = ShimmerViewFactory.createWithHeight(fullScreenSpec, fullScreenContext, parent, Resources.getSystem().getDisplayMetrics().heightPixels);
                Tracer.end(1373108478, token);
                return view;
            case 3:
                // Rows 3 and 4 differ only in this flag: it is true for type 3 and false for type
                // 4.
                view = ShimmerViewFactory.createRow(this.context, parent, true);
                Tracer.end(-760422182, token);
                return view;
            case 4:
                view = ShimmerViewFactory.createRow(this.context, parent, false);
                Tracer.end(2131663837, token);
                return view;
            case 5:
                Context contentContext = this.context;
                // Inflating with attachToRoot false gives a view that is not yet in the parent,
                // and the parent is used only to build its layout params.
                view = LayoutInflater.from(contentContext).inflate(R.layout.shimmer_content_layout, parent, false);
                ShimmerFrameLayout contentLayout = (ShimmerFrameLayout)view;
                ShimmerFullScreenView fullScreenView = new ShimmerFullScreenView(contentContext);
                // The width is MATCH_PARENT and the height is the display height, the same as type
                // 2.
                fullScreenView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().heightPixels));
                contentLayout.addView(fullScreenView);
                Tracer.end(-661034717, token);
                return view;
            case 6:
                Context titleContext = this.context;
                // Types 6 and 7 inflate the same frame layout and differ only in the child they
                // add: a title here, a header in type 7.
                view = LayoutInflater.from(titleContext).inflate(R.layout.shimmer_header_layout, parent, false);
                ShimmerFrameLayout titleLayout = (ShimmerFrameLayout)view;
                View titleView = ShimmerTitleFactory.create(titleContext, parent);
                titleLayout.addView(titleView);
                Tracer.end(-690890954, token);
                return view;
            case 7:
                Context headerContext = this.context;
                view = LayoutInflater.from(headerContext).inflate(R.layout.shimmer_header_layout, parent, false);
                ShimmerFrameLayout headerLayout = (ShimmerFrameLayout)view;
                View headerView = ShimmerHeaderFactory.create(headerContext, parent);
                headerLayout.addView(headerView);
                Tracer.end(-168313016, token);
                return view;
            default:
                // The exception is built first so that Tracer.end still runs before the throw.
                UnsupportedOperationException e = new UnsupportedOperationException("View type unhandled");
                Tracer.end(-605623158, token);
                throw e;
        }
    }

    @Override
    public final int getViewTypeCount() {
        // This count must cover every type createView handles, 0 through 7.
        return 8;
    }
}
