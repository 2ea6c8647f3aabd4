package com.ixsaza.app.listener;

/**
 * Implemented by the main tabs' fragments; called when the fragment's tab becomes the selected one.
 */
public interface FragmentSelectedListener {
    void selected();
}
