/*
 * Checks that a SwipeMenuCreator's create callback fills a fresh SwipeMenu, and that getMenuItems
 * gives the titles back in the order addMenuItem received them.
 */
package com.peltevel.swipemenu;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SwipeMenuTest {

    @Test
    public void creatorFillsTheMenuInOrder() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                menu.addMenuItem("Rename");
                menu.addMenuItem("Delete");
            }
        };
        SwipeMenu menu = new SwipeMenu();
        creator.create(menu);
        assertEquals(Arrays.asList("Rename", "Delete"), menu.getMenuItems());
    }
}
