/*
 * Advertises a connectable BLE service with one notify characteristic and pushes a string to a
 * single receiving device through it. start() turns the string into UTF-8 bytes, opens the GATT
 * server and starts advertising. The receiver connects and writes the enable value to the
 * characteristic's descriptor. After a short delay the bytes go out one chunk per notification,
 * each next chunk triggered by onNotificationSent, and the end marker comes last. Binder-thread
 * callbacks only post to mHandler, so all state changes and listener calls happen on the main
 * thread, and start() calls stop() first, so it may be called again.
 */
package tw.com.alvovik.light.ShareSetting;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import tw.com.alvovik.light.R;

/**
 * Sending side of "share settings": advertises the share service and, once a receiver
 * (ReceiveSetting) has enabled notifications, sends the setting string as UTF-8 in 20-byte
 * notifications followed by one "EOM" notification. Listener calls arrive on the main thread.
 */
@TargetApi(21)
public class AdvertiseSetting {
    private final String TAG = this.getClass().getSimpleName();

    public static final UUID SERVICE_UUID = UUID.fromString("e20a39f4-73f5-4bc4-a12f-17d1ad07a961");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d4");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String DISCONNECTED_WHILE_SENDING = "Disconnected while sending";
    /**
     * Sent as a notification of its own after the last data chunk; its 3 bytes also count in the
     * progress denominator.
     */
    private static final byte[] END_OF_MESSAGE = "EOM".getBytes(StandardCharsets.US_ASCII);
    // The receiver never asks for a larger MTU, so a notification carries at most 20 bytes.
    private static final int CHUNK_SIZE = 20;
    private static final long FIRST_CHUNK_DELAY_MS = 200;

    public interface AdvertisSettingProgressListener {
        void onConnected();
        void onProgressChanged(int progress);
        void onFailed(String error);
    }

    private Context mContext;
    private AdvertisSettingProgressListener mListener;
    /**
     * Main-thread handler that every callback posts to; stop() clears its queue, so no queued work
     * runs after a stop.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeAdvertiser mAdvertiser;
    private BluetoothGattServer mGattServer;
    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothDevice mDevice;
    private byte[] mData;
    /**
     * Bytes already sent, which is also where the next chunk starts; reset to 0 when a transfer
     * begins.
     */
    private int mSent;
    /**
     * Posted callbacks check it, so any that run after stop() do nothing.
     */
    private boolean mRunning = false;
    /**
     * True from the accepted enable write until the end marker goes out; it makes a disconnect a
     * failure and blocks a second transfer.
     */
    private boolean mSending = false;

    public AdvertiseSetting(Context context, AdvertisSettingProgressListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Fails through onFailed before returning when there is no Bluetooth adapter or no advertising
     * support; otherwise all further news comes later through the listener.
     */
    public void start(String setting) {
        stop();
        mData = setting.getBytes(StandardCharsets.UTF_8);
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // mAdvertiser is assigned inside the condition; the short-circuit leaves it null when an
        // earlier check already fails.
        if (adapter == null || !adapter.isMultipleAdvertisementSupported()
                || (mAdvertiser = adapter.getBluetoothLeAdvertiser()) == null) {
            fail(mContext.getString(R.string.not_support_share_data));
            return;
        }
        mRunning = true;

        // Notify-only characteristic with a writable descriptor, so the receiver can switch
        // notifications on; the value is only ever pushed.
        mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(mCharacteristic);
        mGattServer = manager.openGattServer(mContext, mGattServerCallback);
        mGattServer.addService(service);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        // The receiver lists the phone by its name, which does not fit beside a 128-bit UUID.
        AdvertiseData scanResponse = new AdvertiseData.Builder().setIncludeDeviceName(true).build();
        // Only a failure to start advertising is reported, through mAdvertiseCallback; a
        // successful start gives no listener call.
        mAdvertiser.startAdvertising(settings, data, scanResponse, mAdvertiseCallback);
        Log.d(TAG, "start, " + mData.length + " bytes");
    }

    /**
     * Safe to call at any time; no listener call follows it.
     */
    public void stop() {
        // The flags go first, so any callback already queued, and sendNext, see a stopped session.
        mRunning = false;
        mSending = false;
        // Drops queued sendNext calls, including the delayed first chunk.
        mHandler.removeCallbacksAndMessages(null);
        if (mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            mAdvertiser = null;
        }
        if (mGattServer != null) {
            if (mDevice != null) {
                mGattServer.cancelConnection(mDevice);
            }
            mGattServer.clearServices();
            mGattServer.close();
            mGattServer = null;
        }
        mDevice = null;
    }

    /**
     * Stops before calling the listener, so the listener sees a fully stopped object and may call
     * start() again from onFailed.
     */
    private void fail(String error) {
        stop();
        mListener.onFailed(error);
    }

    /**
     * Runs on the main thread; the next chunk follows each onNotificationSent.
     */
    private void sendNext() {
        if (!mSending) {
            return;
        }
        // Example: 45 bytes go out as 20, 20 and 5, reporting 20*100/48 = 41, then 83 and 93
        // percent, and the end marker reports 100; an empty string goes straight to the end
        // marker.
        if (mSent < mData.length) {
            int end = Math.min(mSent + CHUNK_SIZE, mData.length);
            mCharacteristic.setValue(Arrays.copyOfRange(mData, mSent, end));
            mSent = end;
            mGattServer.notifyCharacteristicChanged(mDevice, mCharacteristic, false);
            // Counts the end marker too, so 100 is reported only once it has gone out.
            mListener.onProgressChanged(mSent * 100 / (mData.length + END_OF_MESSAGE.length));
        } else {
            // Cleared before the marker goes out, so the onNotificationSent that follows it makes
            // sendNext return at once, and a later disconnect is not a failure.
            mSending = false;
            mCharacteristic.setValue(END_OF_MESSAGE);
            mGattServer.notifyCharacteristicChanged(mDevice, mCharacteristic, false);
            mListener.onProgressChanged(100);
        }
    }

    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(final int errorCode) {
            Log.d(TAG, "advertise failed, errorCode=" + errorCode);
            mHandler.post(() -> {
                if (!mRunning) {
                    return;
                }
                // An unsupported-feature error gets the same message as a phone without
                // advertising support; other codes are shown raw.
                if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    fail(mContext.getString(R.string.not_support_share_data));
                } else {
                    fail("Advertise failed, errorCode=" + errorCode);
                }
            });
        }
    };

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothDevice device, int status, final int newState) {
            Log.d(TAG, "onConnectionStateChange, " + device + ", newState=" + newState);
            mHandler.post(() -> {
                if (!mRunning) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mDevice = device;
                    mListener.onConnected();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device.equals(mDevice)) {
                    // Before notifications are on the receiver reconnects by itself, so only a
                    // disconnect during the transfer is a failure.
                    if (mSending) {
                        fail(DISCONNECTED_WHILE_SENDING);
                    } else {
                        // Forgets the receiver but keeps advertising and the server, so the
                        // receiver can come back.
                        mDevice = null;
                    }
                }
            });
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, final byte[] value) {
            // Answered at once on the binder thread, for any descriptor, so the receiver's write
            // completes.
            if (responseNeeded && mGattServer != null) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                return;
            }
            mHandler.post(() -> {
                // Other values, writes after a stop and repeat enables during a transfer are
                // ignored.
                if (mRunning && !mSending && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    mDevice = device;
                    mSending = true;
                    mSent = 0;
                    // The receiver turns on local delivery only after issuing this write.
                    mHandler.postDelayed(AdvertiseSetting.this::sendNext, FIRST_CHUNK_DELAY_MS);
                }
            });
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            // The stack, not a timer, paces the transfer: each finished notification triggers the
            // next chunk.
            mHandler.post(AdvertiseSetting.this::sendNext);
        }
    };
}
