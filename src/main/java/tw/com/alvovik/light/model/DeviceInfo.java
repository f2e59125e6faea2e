/*
 * Serializable record of a mesh device's identity, addresses, selection flag and a 16-byte key.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public int status;
    public String macAddress, deviceName, meshName, firmwareRevision;
    public boolean selected;
    public int meshAddress, meshUUID, productUUID;
    public byte[] longTermKey = new byte[16];
}
