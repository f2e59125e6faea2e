// Stand-in for the mesh library's online-status refresh parameters; written from the app's calls only.
package com.telink.bluetooth.light;

public class LeRefreshNotifyParameters extends Parameters {
    public void setRefreshRepeatCount(int count) {
        values.put(PARAM_REFRESH_REPEAT_COUNT, count);
    }

    public void setRefreshInterval(int milliseconds) {
        values.put(PARAM_REFRESH_INTERVAL, milliseconds);
    }
}
