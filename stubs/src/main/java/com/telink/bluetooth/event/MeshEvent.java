// Stand-in for the mesh library's mesh event (errors, service state); written from the app's calls only.
package com.telink.bluetooth.event;

import com.telink.util.Event;

public class MeshEvent extends Event<String> {
    public MeshEvent(Object sender, String type) {
        super(sender, type);
    }
}
