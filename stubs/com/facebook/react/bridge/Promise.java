/* Stand-in for React Native's Promise (its Android artifact cannot run here): a JavaScript promise that Java code resolves or rejects. */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {

    void resolve(@Nullable Object value);

    /**
     * React Native's Promise also has reject overloads taking a Throwable.
     */
    void reject(String code, String message);
}
