package com.mobile.bizo.videolibrary;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function2;

/**
 * Helper class that allows dispatching tab selection events.
 *
 * To dispatch events, [attachClickListeners] must be called at some point. Usually when all
 * tabs have been added to the layout.
 */
public final class TabSelectionDispatcher {
    private final TabLayout tabLayout;
    private final List<Function2> listeners;

    public TabSelectionDispatcher(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        listeners = new ArrayList<>();
    }

    /**
     * Looks the tab up again for each listener. If the tab is gone by now, requireNonNull throws.
     */
    private static final void notifyTabClick(TabSelectionDispatcher dispatcher, int index, View view) {
        for (Function2 listener : dispatcher.listeners) {
            TabLayout.Tab tab = dispatcher.tabLayout.getTabAt(index);
            Objects.requireNonNull(tab);
            listener.invoke(tab, index);
        }
    }

    /**
     * You need to make sure there are no duplicates, internally we use [ArrayList] so double add
     * will result in two calls.
     */
    public final void addListener(Function2 listener) {
        listeners.add(listener);
    }

    /**
     * Sets a click listener on every tab currently in the layout that notifies all listeners.
     */
    public final void attachClickListeners() {
        // Only tabs present now get a listener, so call this again after adding tabs. Each call
        // replaces the tab view's existing click listener.
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            Objects.requireNonNull(tab);
            View tabView = tab.view;
            final int index = i;
            // The position is captured per tab, so listeners receive the index the tab had when
            // this ran.
            tabView.setOnClickListener((view) -> notifyTabClick(this, index, view));
        }
    }


    /**
     * Returns the live list of listeners, called in list order.
     */
    public final List<Function2> getListeners() {
        // Changes made through this list affect dispatch. Adding to it from inside a listener
        // while dispatching throws ConcurrentModificationException.
        return listeners;
    }

    public final void removeListener(Function2 listener) {
        // Removes only the first equal occurrence.
        listeners.remove(listener);
    }

}
