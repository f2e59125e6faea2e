/*
 * Plain holder of mesh credentials, with public fields that callers set directly. The devices list
 * starts empty rather than null.
 */
package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored mesh: the user mesh name and password used to log in, and the factory name and
 * password used to find and re-key new lights. The factory fields stay null until a caller fills
 * in the defaults.
 */
public class Mesh {
    public String name;
    public String password;
    public String factoryName;
    public String factoryPassword;
    public List<DeviceInfo> devices = new ArrayList<>();

    public Mesh() {
    }
}
