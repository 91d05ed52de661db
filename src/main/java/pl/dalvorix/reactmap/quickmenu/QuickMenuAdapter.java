/*
 * Binds a list of quick-menu entry ids to grid cells, looking each id up in QuickMenuRegistry for
 * its icon, title and badge, and shows toggle entries as activated or dimmed by their current
 * state. The caller owns edit mode, and the adapter reads it through getEditMode on each bind and
 * each click. Taps go to onItemToggle in edit mode and to onItemClick otherwise, while long
 * presses go through QuickMenuLongClickListener. The items list is the caller's own object and
 * swap reorders it in place, so the adapter and the caller see the same order.
 */
package pl.dalvorix.reactmap.quickmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import moe.pogo.reactmap.R;

import pl.dalvorix.reactmap.App;
import pl.dalvorix.reactmap.follower.BackgroundLocationReceiver;

public final class QuickMenuAdapter extends RecyclerView.Adapter<QuickMenuAdapter.VH> {
    /**
     * Read at bind time for the overlay and again at click time. The overlay only changes when
     * cells are rebound, so a change of mode needs a notify from the caller.
     */
    public final Function0<Boolean> getEditMode;
    public final List<String> items;
    public final boolean isVisibleSection;
    public final Function1<String, Unit> onItemClick;
    public final Function1<String, Unit> onItemToggle;
    /**
     * Returns whether the long press was consumed. It is only called outside edit mode.
     */
    public final Function0<Boolean> onLongPress;

    /**
     * Each requireNonNull call throws NullPointerException if the layout lacks that view id, so a
     * wrong layout fails here rather than on first bind.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView badge;
        public final TextView label;
        public final ImageView overlay;

        public VH(View view) {
            super(view);
            View iconView = view.findViewById(R.id.qm_icon);
            Objects.requireNonNull(iconView);
            this.icon = (ImageView) iconView;
            View labelView = view.findViewById(R.id.qm_label);
            Objects.requireNonNull(labelView);
            this.label = (TextView) labelView;
            View badgeView = view.findViewById(R.id.qm_badge);
            Objects.requireNonNull(badgeView);
            this.badge = (TextView) badgeView;
            View overlayView = view.findViewById(R.id.qm_overlay);
            Objects.requireNonNull(overlayView);
            this.overlay = (ImageView) overlayView;
        }
    }

    public QuickMenuAdapter(ArrayList<String> items, boolean isVisibleSection, Function0<Boolean> getEditMode, Function1<String, Unit> onItemClick, Function1<String, Unit> onItemToggle, Function0<Boolean> onLongPress) {
        super();
        this.items = items;
        this.isVisibleSection = isVisibleSection;
        this.getEditMode = getEditMode;
        this.onItemClick = onItemClick;
        this.onItemToggle = onItemToggle;
        this.onLongPress = onLongPress;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_menu_item, parent, false));
    }

    /**
     * Toggle entries are dimmed while off. In edit mode the overlay marks top-grid items as
     * removable and bottom-grid items as addable.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // byId.get gives null for an id the registry lacks, and the next line would then throw
        // NullPointerException, so items must hold registered ids only.
        QuickMenuEntry entry = QuickMenuRegistry.byId.get(items.get(position));
        holder.icon.setImageResource(entry.getIconRes());
        holder.label.setText(entry.getTitleRes());
        holder.badge.setText(entry.getBadge());
        // The badge is hidden when there is no badge text. For example, raid1 shows "1", and map
        // shows nothing.
        holder.badge.setVisibility(entry.getBadge() != null ? View.VISIBLE : View.GONE);
        QuickMenuAction action = entry.action;
        boolean isToggle = action == QuickMenuAction.ToggleLocation.INSTANCE || action == QuickMenuAction.ToggleFloating.INSTANCE;
        // Location reads the receiver's enabled flag, and floating reads the "floating.enabled"
        // preference, which defaults to false. Every other action yields false.
        boolean on = action == QuickMenuAction.ToggleLocation.INSTANCE ? BackgroundLocationReceiver.Companion.getEnabled()
                : action == QuickMenuAction.ToggleFloating.INSTANCE && App.app.getPref().getBoolean("floating.enabled", false);
        holder.itemView.setActivated(on);
        // A location entry that is off gets alpha 0.4. Non-toggle entries are always off but stay
        // at full alpha because isToggle is false.
        holder.icon.setAlpha(isToggle && !on ? 0.4f : 1f);
        boolean editMode = getEditMode.invoke();
        holder.overlay.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.overlay.setImageResource(isVisibleSection ? android.R.drawable.ic_delete : android.R.drawable.ic_input_add);
        holder.itemView.setOnClickListener(v -> {
            // The id is resolved at click time from the current position, so a cell moved by swap
            // after binding still reports the right item.
            String id = items.get(holder.getBindingAdapterPosition());
            if (getEditMode.invoke()) {
                onItemToggle.invoke(id);
            } else {
                onItemClick.invoke(id);
            }
        });
        // A new listener is attached on each bind. It reads the adapter's callbacks when the press
        // happens.
        holder.itemView.setOnLongClickListener(new QuickMenuLongClickListener(this));
    }

    /** Moves an item to another position, shifting those between; the caller notifies the move. */
    public final void swap(int from, int to) {
        // Remove, then insert at the target. For example, [a,b,c,d] with swap(0,2) gives [b,c,d]
        // and then [b,c,a,d].
        items.add(to, items.remove(from));
    }
}
