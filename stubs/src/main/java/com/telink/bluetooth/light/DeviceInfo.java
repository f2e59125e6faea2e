// Stand-in for the mesh library's device record (scan hits, status changes); written from the app's calls only.
package com.telink.bluetooth.light;

public class DeviceInfo {
    public int status;
    public String macAddress;
    public int meshAddress;
    public String meshName;
    public String deviceName;
    public int productUUID;
}
