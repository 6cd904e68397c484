// Stand-in for Fresco's DraweeController: what a DraweeHolder attaches and detaches.
package com.facebook.drawee.interfaces;

/**
 * Loads an image while attached.
 */
public interface DraweeController {

    void onAttach();

    void onDetach();
}
