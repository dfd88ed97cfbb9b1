// Stand-in for App Inventor's AndroidNonvisibleComponent: a component without a view, built in a
// Form.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
