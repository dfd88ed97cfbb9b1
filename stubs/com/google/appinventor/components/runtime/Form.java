// Stand-in for App Inventor's Form: the app's screen, an Activity that holds the components and
// receives their events. The app that holds a component (a test, the example) overrides
// dispatchEvent to handle them.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Context;

public class Form extends Activity implements ComponentContainer {
    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Context $context() {
        return this;
    }

    /**
     * Returns whether the app handled the event.
     */
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
        return false;
    }
}
