// Stand-in for the mesh library's update-mesh parameters; written from the app's calls only.
package com.telink.bluetooth.light;

public class LeUpdateParameters extends Parameters {
    public void setOldMeshName(String name) {
        values.put(PARAM_MESH_NAME, name);
    }

    public void setOldPassword(String password) {
        values.put(PARAM_PASSWORD, password);
    }

    public void setNewMeshName(String name) {
        values.put(PARAM_NEW_MESH_NAME, name);
    }

    public void setNewPassword(String password) {
        values.put(PARAM_NEW_PASSWORD, password);
    }

    public void setUpdateDeviceList(DeviceInfo... devices) {
        values.put(PARAM_DEVICE_LIST, devices);
    }
}
