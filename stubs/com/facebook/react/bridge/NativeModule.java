/* Stand-in for React Native's NativeModule (its Android artifact cannot run here): a Java module known to JavaScript by its name. */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
