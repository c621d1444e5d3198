/*
 * Callback interface whose single method receives a SwipeMenu to fill in.
 */
package com.peltevel.swipemenu;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
