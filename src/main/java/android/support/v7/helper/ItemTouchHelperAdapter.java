package android.support.v7.helper;

/**
 * Adapter side of drag-to-reorder and swipe-to-dismiss, called by SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    /** An item was dragged from fromPosition to toPosition; true if the adapter moved it. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The item at position was swiped away. */
    void onItemDismiss(int position);
}
