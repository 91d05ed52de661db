/*
 * Long-click handler for quick-menu cells that returns the onLongPress result outside edit mode,
 * and returns false in edit mode without calling it.
 */
package pl.dalvorix.reactmap.quickmenu;

import android.view.View;

public final class QuickMenuLongClickListener implements View.OnLongClickListener {
    public final QuickMenuAdapter adapter;

    public QuickMenuLongClickListener(QuickMenuAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean onLongClick(View view) {
        return !adapter.getEditMode.invoke() && adapter.onLongPress.invoke();
    }
}
