// Stand-in for the mesh library's auto-connect (login) parameters; written from the app's calls only.
package com.telink.bluetooth.light;

public class LeAutoConnectParameters extends Parameters {
    public void setMeshName(String name) {
        values.put(PARAM_MESH_NAME, name);
    }

    public void setPassword(String password) {
        values.put(PARAM_PASSWORD, password);
    }

    public void autoEnableNotification(boolean enable) {
        values.put(PARAM_AUTO_ENABLE_NOTIFICATION, enable);
    }
}
