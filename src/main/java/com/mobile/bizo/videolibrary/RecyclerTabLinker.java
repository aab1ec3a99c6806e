/*
 * Keeps a TabLayout and a RecyclerView in step, using indices to map tab i to adapter position
 * indices.get(i). A tab click scrolls the list, jumping to distant tabs and smooth-scrolling to
 * adjacent ones. Dragging or flinging the list selects the tab whose mapped position becomes the
 * first visible item. The tabSelectionActive flag, set by a SelectionListener registered with
 * tabSelectionTracker, separates click-driven selections from the tab.select() calls made by the
 * scroll listener. attach checks its preconditions and registers the listeners, detach removes
 * them, and withIndices swaps the mapping and re-registers while attached.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RecyclerTabLinker {
    private final RecyclerView recyclerView;
    private final TabLayout tabLayout;
    /**
     * attach requires no more entries than there are tabs.
     */
    private List<Integer> indices;
    /**
     * True while a smooth scroll to an adjacent tab runs. When the scroll becomes idle,
     * tabSelectionActive is cleared.
     */
    private boolean scrollLocked;
    /**
     * While true, onScrolled changes no tab, so a scroll started by a click does not reselect tabs
     * along the way.
     */
    private boolean tabSelectionActive;
    /**
     * The last state from onScrollStateChanged. Only dragging or settling lets onScrolled change
     * the tab.
     */
    private int scrollState;
    private final RecyclerView.SmoothScroller smoothScroller;
    private TabSelectionDispatcher tabSelectionTracker;
    private boolean attached;
    private final TabLayout.OnTabSelectedListener tabSelectedListener;
    private final RecyclerView.OnScrollListener scrollListener;

    public RecyclerTabLinker(RecyclerView mRecyclerView, TabLayout mTabLayout, List<Integer> mIndices) {
        Intrinsics.checkNotNullParameter(mRecyclerView, "mRecyclerView");
        Intrinsics.checkNotNullParameter(mTabLayout, "mTabLayout");
        Intrinsics.checkNotNullParameter(mIndices, "mIndices");
        this.recyclerView = mRecyclerView;
        this.tabLayout = mTabLayout ;
        this.indices = mIndices;

        Context context = this.recyclerView.getContext();

        this.smoothScroller = new SnapFreeScroller(context);
        this.tabSelectionTracker = new TabSelectionDispatcher(mTabLayout);

        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
                // Selections not flagged by a click, such as tab.select() in onScrolled, do not
                // move the list.
                if(!tabSelectionActive) {
                    return;
                }
                int index = tab.getPosition();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                PositionProvider provider = adapter instanceof PositionProvider ? (PositionProvider)adapter : null;
                // When the adapter is not a PositionProvider, currentItem is -1. Tab 0 then counts
                // as adjacent (distance 1) and every later tab as distant.
                int currentItem = provider != null ? provider.getPosition() : -1;

                // Distant tabs jump directly, adjacent ones scroll smoothly
                if(Math.abs(index-currentItem)>1) {
                    scrollLocked = false;
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    if (layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(indices.get(index), 0);
                    }
                    // The jump completes at once, so the flag is cleared here. The smooth branch
                    // clears it when scrolling becomes idle.
                    tabSelectionActive = false;
                } else {

                    scrollLocked = true;

                    smoothScroller.setTargetPosition(indices.get(index));

                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.startSmoothScroll(smoothScroller);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Intrinsics.checkNotNullParameter(tab, "tab");
            }
        };

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                scrollState = newState;
                if (scrollLocked) {
                    // The smooth scroll has ended, so control returns to scroll events.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        tabSelectionActive = false;
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                super.onScrolled(recyclerView, dx, dy);
                if(tabSelectionActive) {
                    return;
                }
                // Any layout manager other than LinearLayoutManager throws ClassCastException on
                // this cast.
                LinearLayoutManager layoutManager = (LinearLayoutManager)(recyclerView.getLayoutManager());
                if(layoutManager == null) {
                    throw new RuntimeException("No LinearLayoutManager attached to the RecyclerView.");
                }

                // Position falls back in order: first completely visible, then the adapter's PositionProvider,
                // then first visible.
                // -1 means none was reported.
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();

                if(position == -1) {
                    RecyclerView.Adapter adapter = RecyclerTabLinker.this.recyclerView.getAdapter();
                    PositionProvider recyclingProvider = adapter instanceof PositionProvider ? (PositionProvider)adapter : null;
                    if(recyclingProvider != null) {
                        position = recyclingProvider.getPosition();
                    }
                }

                if(position==-1) {
                    position = layoutManager.findFirstVisibleItemPosition();
                }

                // An idle list changes no tab. A tab changes
                // only when position equals a mapped index exactly; between indices the current
                // tab stays.
                if(scrollState == RecyclerView.SCROLL_STATE_DRAGGING || scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    int sz = indices.size();

                    // For example, with indices [0, 5, 9], position 5 selects tab 1. A position
                    // not in the list leaves the current tab.
                    for (int i = 0; i < sz; i++) {
                        if (position == indices.get(i)) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            Intrinsics.checkNotNull(tab);
                            if (!tab.isSelected()) {
                                tab.select();
                            }
                            // When the last completely visible item is the last mapped index, the last tab is selected too
                            // and the search stops.
                            if (layoutManager.findLastCompletelyVisibleItemPosition() == indices.get(indices.size() - 1)) {
                                TabLayout.Tab lastTab = tabLayout.getTabAt(indices.size() - 1);
                                Intrinsics.checkNotNull(lastTab);
                                if (!lastTab.isSelected()) {
                                    lastTab.select();
                                }
                                return;
                            }
                        }

                    }
                }
            }
        };
    }



    /**
     * Clears the click listener on every tab view, then removes the tab and scroll listeners.
     */
    private final void detachInternal() {
        int i = 0;

        for(int tabCount = this.tabLayout.getTabCount(); i < tabCount; ++i) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            Intrinsics.checkNotNull(tab);

            tab.view.setOnClickListener(null);
        }

        i = 0;

        for(int listenerCount = this.tabSelectionTracker.getListeners().size(); i < listenerCount; ++i) {
            CollectionsKt.toMutableList((Collection)this.tabSelectionTracker.getListeners()).remove(i);
        }

        this.tabLayout.removeOnTabSelectedListener(this.tabSelectedListener);
        this.recyclerView.removeOnScrollListener(this.scrollListener);
    }
    /**
     * Each call registers one more SelectionListener and reinstalls the click listeners, then
     * hooks up both listeners.
     */
    private final void attachInternal() {
        // Flags tab selections that come from tab clicks
        final class SelectionListener extends Lambda implements Function2 {
            public final void onSelected(TabLayout.Tab tab, int index) {
                Intrinsics.checkNotNullParameter(tab, "<anonymous parameter 0>");
                tabSelectionActive = true;
            }

            @Override
            public Object invoke(Object first, Object second) {
                this.onSelected((TabLayout.Tab)first, ((Number)second).intValue());
                return Unit.INSTANCE;
            }

            SelectionListener() {
                super(2);
            }
        }

        tabSelectionTracker.addListener(new SelectionListener());
        tabSelectionTracker.attachClickListeners();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Used by withIndices so the listeners are rebuilt after the mapping changes.
     */
    private final void reattach() {
        this.detach();
        this.attach();
    }

    /**
     * The listener receives the tab and its index. While attached, click listeners are reinstalled
     * at once so the new listener is hooked up; otherwise attach does this.
     */
    public final void addOnTabSelectedListener(Function2 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        tabSelectionTracker.addListener(listener);
        if(this.attached) {
            tabSelectionTracker.attachClickListeners();
        }
    }

    /**
     * Throws without registering anything if there is no adapter, there are no tabs, or there are
     * more indices than tabs.
     */
    public final void attach() {
        if(this.recyclerView.getAdapter() == null) {
            throw new RuntimeException("Cannot attach with no Adapter provided to RecyclerView");
        }

        if(this.tabLayout.getTabCount() == 0) {
            throw new RuntimeException("Cannot attach with no tabs provided to TabLayout");
        }

        if(this.indices.size() > this.tabLayout.getTabCount()) {
            throw new RuntimeException("Cannot attach using more indices than the available tabs");
        }

        this.attachInternal();
        this.attached = true;
    }

    public final void detach() {
        this.detachInternal();
        this.attached = false;
    }

    public final boolean isAttached() {
        return this.attached;
    }

    /**
     * Returns this for chaining. When detached, the new mapping applies at the next attach.
     */
    public final RecyclerTabLinker withIndices(List<Integer> newIndices) {
        Intrinsics.checkNotNullParameter(newIndices, "newIndices");
        this.indices = newIndices;
        if(this.attached) {
            this.reattach();
        }

        return this;
    }


    /**
     * Used for smooth scrolls to an adjacent tab. getHorizontalSnapPreference always returns -1 (SNAP_TO_START).
     */
    public static final class SnapFreeScroller extends LinearSmoothScroller {
        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }

        SnapFreeScroller(Context context) {
            super(context);
        }
    }

    /**
     * Lets an adapter report the current item. onTabSelected uses it to measure the distance to a
     * tab, and onScrolled uses it when no item is completely visible.
     */
    public static interface PositionProvider {
        int getPosition();
    }
}
