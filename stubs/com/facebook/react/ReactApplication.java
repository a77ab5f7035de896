/* Stand-in for React Native's ReactApplication (its Android artifact cannot run here): an Application that owns a ReactNativeHost. */
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
