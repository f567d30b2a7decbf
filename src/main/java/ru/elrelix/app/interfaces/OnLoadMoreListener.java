/*
 * Declares one no-argument callback, onLoadMore, for implementers to react to.
 */
package ru.elrelix.app.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
