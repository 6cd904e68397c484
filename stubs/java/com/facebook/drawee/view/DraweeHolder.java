// Stand-in for Fresco's DraweeHolder (obfuscated members kept, as the project calls them: static
// a = create, b = onAttach, d = onDetach, e = getController, a(controller) = setController).
package com.facebook.drawee.view;

import android.content.Context;

import com.facebook.drawee.interfaces.DraweeController;

/**
 * Holds a hierarchy and a controller; the controller is attached while the holder is.
 */
public final class DraweeHolder<DH> {
    private final DH hierarchy;
    private DraweeController controller;
    private boolean attached;

    private DraweeHolder(DH hierarchy) {
        this.hierarchy = hierarchy;
    }

    public static <DH> DraweeHolder<DH> a(DH hierarchy, Context context) {
        return new DraweeHolder<>(hierarchy);
    }

    public DH getHierarchy() {
        return hierarchy;
    }

    public void b() {
        if (!attached) {
            attached = true;
            if (controller != null) {
                controller.onAttach();
            }
        }
    }

    public void d() {
        if (attached) {
            attached = false;
            if (controller != null) {
                controller.onDetach();
            }
        }
    }

    public DraweeController e() {
        return controller;
    }

    /** Replaces the controller, detaching the old one and attaching the new one if attached. */
    public void a(DraweeController newController) {
        if (attached && controller != null) {
            controller.onDetach();
        }
        controller = newController;
        if (attached && controller != null) {
            controller.onAttach();
        }
    }
}
