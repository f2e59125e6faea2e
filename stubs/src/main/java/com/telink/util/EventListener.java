// Stand-in for the mesh library's event listener interface; written from the app's calls only.
package com.telink.util;

public interface EventListener<T> {
    void performed(Event<T> event);
}
