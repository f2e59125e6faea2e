// Stand-in for the mesh library's light connection status; written from the app's calls only.
package com.telink.bluetooth.light;

public enum ConnectionStatus {
    OFFLINE, ON, OFF
}
