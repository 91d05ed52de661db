package pl.dalvorix.reactmap.quickmenu;

import android.view.View;

public final class QuickMenuLongClickListener implements View.OnLongClickListener {
    public final QuickMenuAdapter adapter;

    public QuickMenuLongClickListener(QuickMenuAdapter adapter) {
        this.adapter = adapter;
    }

    public final boolean onLongClick(View view) {
        QuickMenuAdapter adapter = this.adapter;
        // Calls onLongPress only outside edit mode; in edit mode it returns false, leaving the
        // event unconsumed.
        return true ^ ((Boolean) adapter.getEditMode.invoke()).booleanValue() ? ((Boolean) adapter.onLongPress.invoke()).booleanValue() : false;
    }
}
