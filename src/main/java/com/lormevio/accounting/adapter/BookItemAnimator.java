package com.lormevio.accounting.adapter;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates the book cards of the drawer: added and removed books fade, moved ones slide; a
 * book whose content changes is redrawn in place instead of cross-fading.
 */
public class BookItemAnimator extends DefaultItemAnimator {

    public BookItemAnimator() {
        // Off, so a card whose content changes is rebound in place rather than cross-faded.
        setSupportsChangeAnimations(false);
        // Durations are in milliseconds; moves run a little longer than adds and removes.
        setAddDuration(200);
        setRemoveDuration(200);
        setMoveDuration(250);
    }
}
