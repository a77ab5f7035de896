/*
 * Gives React Native a single native module, a SIPModule built on the application context React
 * passes in.
 */
package bridge.sip;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers SIPModule with React Native.
 */
public class SIPPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new SIPModule is built on every call, one for each context React asks about.
        return Collections.<NativeModule>singletonList(new SIPModule(reactContext));
    }
}
