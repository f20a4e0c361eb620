/*
 * Registers HSDKModule with React Native as the package's only native module, with no view
 * managers; each call to createNativeModules builds a new module bound to the context it is given.
 */
package com.mivevex.adrserpapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** The package that the app lists, through which React Native creates HSDKModule. */
public class HSDKPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list is immutable and holds exactly one module.
        return Collections.<NativeModule>singletonList(new HSDKModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
