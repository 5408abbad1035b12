package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stack of cards to sort: the top card is dragged left (position 1), down (position 2) or
 * right (position 3) and, dropped far enough, leaves for that position; the next card, dimmed
 * below it, comes up. A sorted card can be withdrawn back onto the stack.
 */
public class AnalyseCardPager extends FrameLayout {
    private CardAdapter adapter;
    private OnCardActionListener callBack;
    private int currentItem;
    private CardHolder topHolder;
    private CardHolder nextHolder;
    private float downX;
    private float downY;
    /**
     * Direction the top card currently leans to (0 to 3); the listener hears of it only when it
     * changes.
     */
    private int dragPosition;

    public AnalyseCardPager(Context context) {
        super(context);
    }

    public AnalyseCardPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new adapter always starts from its first card.
     */
    public void setAdapter(CardAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        rebuild();
    }

    public void setCallBack(OnCardActionListener callBack) {
        this.callBack = callBack;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        rebuild();
    }

    /**
     * Drops all card views and makes new ones for currentItem and the card after it; past the last
     * card the pager is empty.
     */
    private void rebuild() {
        removeAllViews();
        topHolder = null;
        nextHolder = null;
        if (adapter == null) {
            return;
        }
        // The next card is added first so the top card, added later, draws above it. It starts
        // fully dimmed (alpha 128).
        if (currentItem + 1 < adapter.getCount()) {
            nextHolder = adapter.onCreateCardHolder(this);
            adapter.onBindCardHolder(nextHolder, currentItem + 1);
            addView(nextHolder.itemView);
            notifyOffset(0f);
        }
        if (currentItem < adapter.getCount()) {
            topHolder = adapter.onCreateCardHolder(this);
            adapter.onBindCardHolder(topHolder, currentItem);
            addView(topHolder.itemView);
        }
    }

    /**
     * Tells how far (0 to 1) the top card is away, as the dimming alpha (128 down to 0) of the
     * card below it.
     */
    private void notifyOffset(float fraction) {
        if (nextHolder != null && callBack != null) {
            callBack.onCardOffset(nextHolder, (int) (128 * (1 - Math.min(1f, fraction))));
        }
    }

    /**
     * Moving up, or moving less than a pixel each way, gives no position; a drag counts as down
     * only when its vertical part outweighs the horizontal one.
     */
    private int positionOf(float dx, float dy) {
        if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
            return 0;
        }
        if (Math.abs(dy) > Math.abs(dx)) {
            return dy > 0 ? 2 : 0;
        }
        return dx < 0 ? 1 : 3;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every gesture from the children while a card can be dragged, so the card's own
        // views do not receive touches.
        return callBack != null && topHolder != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (topHolder == null || callBack == null) {
            return false;
        }
        // These values only mean something after ACTION_DOWN has set downX and downY.
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragPosition = 0;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                topHolder.itemView.setTranslationX(dx);
                // The card never moves above its resting place, even on an upward drag.
                topHolder.itemView.setTranslationY(Math.max(0, dy));
                // Tilt grows with the sideways drag: 15 degrees at a full view width.
                topHolder.itemView.setRotation(dx / getWidth() * 15);
                int position = positionOf(dx, dy);
                if (position != dragPosition) {
                    dragPosition = position;
                    callBack.onCardDragDirection(position, topHolder);
                }
                // The dragged fraction is tripled, so the card below is fully undimmed at a third
                // of the width. A dx of width/6 gives 0.5, which is alpha 64.
                notifyOffset(Math.max(Math.abs(dx) / getWidth(), dy / getHeight()) * 3);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A card is sorted only when dropped beyond a third of the width sideways or a
                // quarter of the height down. An upward or too-short drag snaps back and resets
                // the direction to 0.
                boolean far = Math.abs(dx) > getWidth() / 3f || dy > getHeight() / 4f;
                if (far && dragPosition != 0) {
                    organize(dragPosition, dx, dy);
                } else {
                    topHolder.itemView.animate().translationX(0).translationY(0).rotation(0).setDuration(200).start();
                    notifyOffset(0f);
                    callBack.onCardDragDirection(0, topHolder);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void organize(final int position, float dx, float dy) {
        // Captured now because currentItem moves on only when the fly-out animation ends.
        final int cardIndex = currentItem;
        // A downward card flies off the bottom; sideways ones fly 1.5 widths off in the drag's
        // direction.
        topHolder.itemView.animate()
                .translationX(position == 2 ? dx : Math.signum(dx) * getWidth() * 1.5f)
                .translationY(position == 2 ? getHeight() * 1.5f : dy)
                .setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // rebuild replaces the flown card's view, so the listener hears only after
                        // the next card is on top.
                        currentItem = cardIndex + 1;
                        rebuild();
                        if (callBack != null) {
                            callBack.onCardOrganized(position, cardIndex);
                        }
                    }
                }).start();
    }

    /**
     * Brings the last sorted card back from the given position onto the stack.
     */
    public void withdrawCard(@CardPositionType final int position) {
        // Nothing to withdraw before any card has been sorted.
        if (currentItem <= 0 || adapter == null) {
            return;
        }
        currentItem--;
        rebuild();
        final int cardIndex = currentItem;
        // Starts the card at the side it left to, then slides it back to rest.
        topHolder.itemView.setTranslationX(position == 1 ? -getWidth() : position == 3 ? getWidth() : 0);
        topHolder.itemView.setTranslationY(position == 2 ? getHeight() : 0);
        topHolder.itemView.animate().translationX(0).translationY(0).setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onCardWithdrawn(position, cardIndex);
                        }
                    }
                }).start();
    }

    /**
     * Where a card goes: 1 left, 2 down, 3 right; 0 is none.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CardPositionType {
    }

    public abstract static class CardAdapter {
        public abstract int getCount();

        @NonNull
        public abstract CardHolder onCreateCardHolder(@NonNull ViewGroup parent);

        public abstract void onBindCardHolder(CardHolder holder, int listPosition);
    }

    public static class CardHolder {
        public final android.view.View itemView;

        public CardHolder(android.view.View itemView) {
            this.itemView = itemView;
        }
    }

    public interface OnCardActionListener {
        void onCardOrganized(@CardPositionType int position, int cardIndex);

        void onCardDragDirection(@CardPositionType int position, CardHolder cardHolder);

        /**
         * The second argument is the dimming alpha, from 128 down to 0, not a card position.
         */
        void onCardOffset(CardHolder cardHolder, int position);

        void onCardWithdrawn(@CardPositionType int position, int cardIndex);
    }
}
