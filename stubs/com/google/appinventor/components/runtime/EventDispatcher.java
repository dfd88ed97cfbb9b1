// Stand-in for App Inventor's EventDispatcher: hands a component's event to the Form that holds
// the component.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // Forwards straight to the Form, skipping App Inventor's lookup of registered handlers.
        return component.form.dispatchEvent(component, eventName, args);
    }
}
