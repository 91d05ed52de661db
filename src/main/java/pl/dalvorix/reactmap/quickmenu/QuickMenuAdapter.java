package pl.dalvorix.reactmap.quickmenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView$Adapter;
import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import moe.pogo.reactmap.R;

public final class QuickMenuAdapter extends RecyclerView$Adapter {
    public final Function0 getEditMode;
    public final List items;
    public final boolean isVisibleSection;
    public final Function1 onItemClick;
    public final Function1 onItemToggle;
    public final Function0 onLongPress;

    /**
     * Each getClass() call throws NullPointerException if the layout lacks that view id, so a
     * wrong layout fails here rather than on first bind.
     */
    public static final class VH extends RecyclerView$ViewHolder {
        public final ImageView icon;
        public final TextView badge;
        public final TextView label;
        public final ImageView overlay;

        public VH(View view) {
            super(view);
            View iconView = view.findViewById(R.id.qm_icon);
            iconView.getClass();
            this.icon = (ImageView) iconView;
            View labelView = view.findViewById(R.id.qm_label);
            labelView.getClass();
            this.label = (TextView) labelView;
            View badgeView = view.findViewById(R.id.qm_badge);
            badgeView.getClass();
            this.badge = (TextView) badgeView;
            View overlayView = view.findViewById(R.id.qm_overlay);
            overlayView.getClass();
            this.overlay = (ImageView) overlayView;
        }
    }

    /**
     * The items list is kept as given, not copied, so later changes to it by the caller are seen
     * by the adapter.
     */
    public QuickMenuAdapter(ArrayList items, boolean isVisibleSection, Function0 getEditMode, Function1 onItemClick, Function1 onItemToggle, Function0 onLongPress) {
        super();
        this.items = items;
        this.isVisibleSection = isVisibleSection;
        this.getEditMode = getEditMode;
        this.onItemClick = onItemClick;
        this.onItemToggle = onItemToggle;
        this.onLongPress = onLongPress;
    }
}
