/*
 * Exposes one instance, created when the class loads, whose toolbar background colour is a fixed
 * ARGB int that never changes at run time.
 */
package com.vallelix.util;

/** The colours of the signed-in network's branding. */
public final class NetworkColors {
    private static final NetworkColors INSTANCE = new NetworkColors();

    private final int toolbarBgColor = 0xFF1565C0;

    private NetworkColors() {
    }

    public static NetworkColors getInstance() {
        return INSTANCE;
    }

    public int getToolbarBgColor() {
        return toolbarBgColor;
    }
}
