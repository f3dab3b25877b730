package com.mivavik.plugins.camera;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so the plugin needs no R class of its own.
 */
public class Utility {

    public static int getAppResource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
