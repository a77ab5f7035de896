/*
 * A React activity whose only setting is the name of the JS component it mounts.
 */
package com.vimolive.vimo;

import com.facebook.react.ReactActivity;

/**
 * Hosts the app's main JS component; the app's notifications open it.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "vimo";
    }
}
