// Stand-in for the mesh library's opcode names; only those the app uses.
package com.telink.bluetooth.light;

public enum Opcode {
    BLE_GATT_OP_CTRL_DA((byte) 0xDA),
    BLE_GATT_OP_CTRL_DB((byte) 0xDB);

    private final byte value;

    Opcode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
