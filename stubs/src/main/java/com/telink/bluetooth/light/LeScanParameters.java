// Stand-in for the mesh library's scan parameters; written from the app's calls only.
package com.telink.bluetooth.light;

public class LeScanParameters extends Parameters {
    public static LeScanParameters create() {
        return new LeScanParameters();
    }

    public void setMeshName(String name) {
        values.put(PARAM_MESH_NAME, name);
    }

    public void setOutOfMeshName(String name) {
        values.put(PARAM_OUT_OF_MESH, name);
    }

    public void setTimeoutSeconds(int seconds) {
        values.put(PARAM_TIMEOUT_SECONDS, seconds);
    }

    /** true: the scan stops at its first hit. */
    public void setScanMode(boolean single) {
        values.put(PARAM_SCAN_SINGLE, single);
    }

    public void setScanMac(String mac) {
        values.put(PARAM_SCAN_MAC, mac);
    }
}
