package com.peltevel.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one swipe menu, in the order a SwipeMenuCreator adds them.
 */
public class SwipeMenu {

    private final List<String> mItems = new ArrayList<String>();

    public void addMenuItem(String title) {
        mItems.add(title);
    }

    public List<String> getMenuItems() {
        return mItems;
    }
}
