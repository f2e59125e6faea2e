// Stand-in for the mesh library's received notification: opcode, source address and payload.
package com.telink.bluetooth.light;

public class NotificationInfo {
    public int opcode;
    public int src;
    public byte[] params;

    public NotificationInfo(int opcode, int src, byte[] params) {
        this.opcode = opcode;
        this.src = src;
        this.params = params;
    }
}
