/*
 * Shows either this RecyclerView or a separate empty view, depending on whether the adapter has
 * any items. The data observer moves from the old adapter to the new one, and updateEmptyState
 * reruns after setAdapter, setEmptyView and onChanged notifications, so whichever setter is called
 * last still shows the right view.
 */
package com.priratra.utils.customview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

public class CustomRecyclerView extends RecyclerView {
    private View emptyView;
    UiHelper emptyViewSource;
    /**
     * Only onChanged is overridden, so item-range notifications do not rerun the empty check.
     */
    private AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateEmptyState() {
        // Does nothing until both an empty view and an adapter have been set.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
            ToastUtils.logDebug(getAdapter().getItemCount() + " count");
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering first stops a replaced adapter from still toggling this view.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(dataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        updateEmptyState();
    }

    public void setEmptyView(UiHelper emptyViewUiHelper) {
        this.emptyView = emptyViewUiHelper.getEmptyView();
        this.emptyViewSource = emptyViewUiHelper;
        updateEmptyState();
    }
}
