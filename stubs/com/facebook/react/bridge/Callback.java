/* Stand-in for React Native's Callback (its Android artifact cannot run here): a JavaScript function that Java code can invoke. */
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
