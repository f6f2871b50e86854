// Stand-in for the com.dylan dyn3rdparts library (not served by any registry): called when a pull-up load-more starts.
package com.dylan.dyn3rdparts.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
