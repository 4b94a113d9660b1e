/*
 * A drag-and-drop list adapter that shows action bar entries as rows with a tinted icon, a title
 * and a checkbox. The constructor takes the entry list, which the drag library then reorders in
 * place. Binding ties each checkbox to the entry object shown in that row, so toggling it changes
 * the entry itself. Row ids come from each entry's drawable resource id.
 */
package me.tellano;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import me.tellano.main.InstaXtreme;
import me.tellano.main.StartApp;

public class UIActbarChangerAdapter extends DragItemAdapter<ActionBarListEntry, UIActbarChangerAdapter.ViewHolder> {

    /**
     * Layout inflated for every row; the grab handle id and long-press flag below are handed to
     * each ViewHolder.
     */
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    public UIActbarChangerAdapter(ArrayList<ActionBarListEntry> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    @Override
    public long getUniqueItemId(int position) {
        // The drawable id serves as the stable row id, so entries must use different icons for the
        // drag list to tell rows apart.
        return mItemList.get(position).getImageId();
    }

    @Override
    @NonNull
    public UIActbarChangerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new UIActbarChangerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UIActbarChangerAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // The old listener is removed before setChecked. Otherwise a recycled holder would write
        // the new row's state into the entry it showed before.
        holder.isEnabled.setOnCheckedChangeListener(null);
        holder.isEnabled.setChecked(mItemList.get(position).isEnabled());
        // The checkbox writes straight into the entry object it was bound to, wherever a drag
        // moves it. That object is shared with the activity's map and is what gets saved when
        // leaving the screen.
        final ActionBarListEntry item = mItemList.get(position);
        holder.isEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setEnabled(isChecked);
                }
            });
        // The icon is tinted with SRC_ATOP, so it keeps its shape but takes the glyph colour,
        // whatever the drawable's own colours are.
        Drawable d = StartApp.ctx.getResources().getDrawable(mItemList.get(position).getImageId());
        d.setColorFilter(InstaXtreme.getColorEz("igds_glyph_primary"), PorterDuff.Mode.SRC_ATOP);
        holder.icon.setImageDrawable(d);
        holder.title.setText(mItemList.get(position).getTitle());
    }

    /**
     * Inner, not static, so the constructor can read the adapter's grab handle id and drag flag.
     * Views are found by resource name at run time.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        public ImageView icon;
        public TextView title;
        public CheckBox isEnabled;

        public ViewHolder(final View itemView) {
            // The grab handle id and long-press flag tell the drag library which view starts a
            // drag and whether a long press is needed.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            Context context = itemView.getContext();
            icon = itemView.findViewById(context.getResources().getIdentifier("icon", "id", context.getPackageName()));
            title = itemView.findViewById(context.getResources().getIdentifier("title", "id", context.getPackageName()));
            isEnabled = itemView.findViewById(context.getResources().getIdentifier("isEnabled", "id", context.getPackageName()));
        }
    }
}
