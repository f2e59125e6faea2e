/*
 * Queries a device for its remote-control group addresses. It sends a raw 0xEA command through
 * TelinkLightService and listens for the reply on the application's event bus. run() registers
 * this object for USER_ALL_NOTIFY events, sends the command and arms a one-shot timeout that
 * resends and re-arms itself until the retry limit is spent. performed() filters notifications by
 * sender, event type and response code, then decodes four 16-bit group addresses and reports them
 * to GetRemoteControlGroupCallback and mCallback. endGetRemoteControlGroup() closes both paths by
 * unregistering the listener and cancelling the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;

public class GetRemoteControlGroupRunnable extends MeshCmdRunnable implements EventListener<String>{
    /**
     * Response code that a notification must carry in params[0] to count as the answer to this
     * query.
     */
    public static final byte USER_ALL_RESPONSE_GET_REMOTE_CONTROL_GROUP = 101;
    private String TAG = this.getClass().getSimpleName();
    private int mDeviceAddr;
    private Timer mTimer;
    private int retryCnt = 0;
    private GetRemoteControlGroupCallback mGetRemoteControlGroupCallback = null;

    private void getRemoteControlGroupCmd(){
        // The command is sent without asking for a response; the answer comes back as a separate
        // notification, which performed() handles.
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xEA, mDeviceAddr, new byte[]{10, 100});
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // With a limit of 3, the command is sent four times and failure is reported after 4 ×
            // TIME_OUT_MS, provided the timer has not been cancelled.
            if(retryCnt < RETRY_CNT_LIMIT){
                retryCnt++;
                getRemoteControlGroupCmd();
                if(mTimer!=null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                }
                Log.d(TAG, "mDeviceAddr=" + mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            }
            else{
                Log.d(TAG, "mDeviceAddr=" + mDeviceAddr + ",Time-out, Retry count over");
                if(mGetRemoteControlGroupCallback != null){
                    mGetRemoteControlGroupCallback.onFail(mDeviceAddr);
                }
                if(mCallback != null){
                    mCallback.onFail();
                }
                endGetRemoteControlGroup();
            }

        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public GetRemoteControlGroupRunnable(int deviceAddr, GetRemoteControlGroupCallback callback) {
        mDeviceAddr = deviceAddr;
        mGetRemoteControlGroupCallback = callback;
        mTimer = new Timer();
    }


    @Override
    public void performed(Event<String> event) {
        // The cast comes before the event-type check, so every event delivered to this listener
        // must be a NotificationEvent.
        NotificationEvent notificationEvent = (NotificationEvent) event;
        NotificationInfo info = notificationEvent.getArgs();

        // Only the low byte of the sender address is kept, so a reply can match only when
        // mDeviceAddr lies in 0..255.
        int addr = info.src & 0xFF;
        byte[] params = info.params;
        if (addr != mDeviceAddr) {
            return;
        }
        if (!"com.telink.bluetooth.light.USER_ALL_NOTIFY".equals(event.getType())) {
            return;
        }
        // Past this check, params must hold at least nine bytes: the response code plus four
        // two-byte addresses.
        if (params[0] != USER_ALL_RESPONSE_GET_REMOTE_CONTROL_GROUP) {
            return;
        }

        // Four little-endian 16-bit group addresses follow the response code
        int[] gpArray = new int[4];
        for (int i = 0; i < 4; i++) {
            // For example, params[1]=0x01 and params[2]=0x80 give 0x01 + (0x80 << 8) = 0x8001 for
            // the first group.
            gpArray[i] = (((int) params[2 * i + 1] & 0xFF) +
                    (((int) params[2 * i + 2] & 0xFF) << 8));


        }

        if(mGetRemoteControlGroupCallback != null){
            mGetRemoteControlGroupCallback.onSuccess(mDeviceAddr, gpArray);
        }
        if(mCallback != null){
            mCallback.onSuccess();
        }
        endGetRemoteControlGroup();
    }

    @Override
    public void run() {
        super.run();
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY", this);
        getRemoteControlGroupCmd();
        // The timeout is armed after the listener is added and the first command is sent. Because
        // the Timer comes from the constructor and is set to null at the end, each instance is
        // good for one run.
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
    }

    private void endGetRemoteControlGroup(){
        // Unregistering this object ends the notification path, and cancelling the timer ends the
        // retry path. Both the success path and the failure path come through here.
        TelinkLightApplication.getApp().removeEventListener(this);
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public interface GetRemoteControlGroupCallback{
        void onSuccess(int deviceAddr, int[] groupAddr);
        void onFail(int deviceAddr);
    }

}
