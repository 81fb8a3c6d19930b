/* Stand-in for React Native's ReactActivity (see ReactPackage): an AppCompatActivity of a ReactApplication. */
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public class ReactActivity extends AppCompatActivity {
    protected final ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }
}
