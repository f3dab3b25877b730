package com.mivavik.plugins.camera;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so the plugin needs no R class of its own.
 */
public class Utility {

    /**
     * The id of the resource with that name and type in the app's package, or 0 when there is none.
     */
    public static int getAppResource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
