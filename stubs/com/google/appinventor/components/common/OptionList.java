// Stand-in for App Inventor's OptionList, which the App Inventor build that loads this extension
// provides: an option list's enum gives its block value through toUnderlyingValue.
package com.google.appinventor.components.common;

public interface OptionList<T> {
    T toUnderlyingValue();
}
