package android.support.v7.helper;

/**
 * View holder side of ItemTouchHelper: told when its item is picked up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
