/*
 * Callbacks for the stages of loading a skin. EMPTY is a shared implementation whose methods all
 * do nothing, for use where a listener is required but none is wanted.
 */
package com.g.a.listener;

public interface SkinLoadListener {
    EmptyLoadListener EMPTY = new EmptyLoadListener();

    void onLoadStart();

    void onLoadError(Exception e);

    void onLoadComplete();

    class EmptyLoadListener implements SkinLoadListener {
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadError(Exception e) {

        }

        @Override
        public void onLoadComplete() {

        }
    }
}
