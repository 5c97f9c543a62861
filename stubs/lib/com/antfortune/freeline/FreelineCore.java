package com.antfortune.freeline;

import android.app.Application;

/**
 * Stand-in for Freeline, a build-time hot-reload tool: a normal build has no patches to load, so
 * init does nothing.
 */
public class FreelineCore {

    public static void init(Application application) {
    }
}
