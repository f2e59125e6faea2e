// Stand-in for the mesh library's event base class (the real library is not available); written
// from the app's calls only.
package com.telink.util;

public class Event<T> {
    private final Object sender;
    private final T type;

    public Event(Object sender, T type) {
        this.sender = sender;
        this.type = type;
    }

    public T getType() {
        return type;
    }

    public Object getSender() {
        return sender;
    }
}
