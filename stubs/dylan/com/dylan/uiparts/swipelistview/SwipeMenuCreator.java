// Stand-in for the com.dylan uiparts library (not served by any registry): fills the swipe menu of a list row.
package com.dylan.uiparts.swipelistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
