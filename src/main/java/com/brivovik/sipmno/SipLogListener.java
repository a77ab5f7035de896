/*
 * Each method matches a SipLog call of the same name, and SipLog calls it right after writing to
 * logcat.
 */
package com.brivovik.sipmno;

/**
 * Receives every line that SipLog writes.
 */
public interface SipLogListener {
    void message(String message);

    void sipTrace(String tag, String message);

    void method(Object c, String methodName);

    void error(Object c);

    void error(String message);

    void data(Object data);
}
