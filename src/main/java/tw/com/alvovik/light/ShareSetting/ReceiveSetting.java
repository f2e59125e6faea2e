/*
 * Connects to one BLE device by address, enables notifications on a single target characteristic
 * and gathers the notified bytes until an "EOM" notification ends the message, which is decoded to
 * a String and passed to onComplete. start opens the GATT link and arms a ten-second connect
 * timeout, and the m_callback handlers then run service discovery, notification setup and
 * reception. byteBuf, isCompleted, m_gatt and mTimer are shared by start, stop, the GATT callbacks
 * and the timer task. A disconnect before any data triggers a reconnect, one after data reports
 * onFail, and stop closes the link and silences further reports.
 */
package tw.com.alvovik.light.ShareSetting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tw.com.alvovik.light.util.BltcDebug;

public class ReceiveSetting
{
	private final String TAG = this.getClass().getSimpleName();
	private Timer mTimer;
	
	private Context mContext;
	private ReceiveCompleteCallback mCompleteCallback;
	private String mDeviceAddress;
	private BluetoothGatt m_gatt; 
    private boolean mConnected = false;
    private BluetoothLeService mBluetoothLeService;
    private ArrayList<String> msgArray = new ArrayList<String>();
    /**
     * Payload bytes of every non-EOM notification in arrival order; start clears it, and the
     * disconnect handler uses its size to tell a broken transfer from a failed connect.
     */
    private ArrayList<Byte> byteBuf = new ArrayList<Byte>();
    
    
    /**
     * onFail receives the timeout or mid-transfer disconnect text, and onComplete receives the
     * decoded message, which may be empty.
     */
    public interface ReceiveCompleteCallback{
    	String CONNECT_TIME_OUT = "Connect time out";
    	String DISCONNECTED_WHILE_RECEIVE = "Disconnected while receive";
		void onFail(String msg);
		void onComplete(String msg);
	}
    
	public ReceiveSetting(Context context, String deviceAddress, ReceiveCompleteCallback callback)
	{
		mContext = context;
		mDeviceAddress = deviceAddress;
		mCompleteCallback = callback;
		mTimer = new Timer();
	}

	/**
	 * byteBuf is cleared first so bytes from an earlier run are not prepended; with autoConnect
	 * false connectGatt tries a direct connection, and the TimeoutTask reports onFail after
	 * CONNECT_TIME_OUT_MS unless the connected callback cancels the timer first.
	 */
	public void start()
	{
		BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
		byteBuf.clear();
		Log.e(TAG, "start, device:" + device + ",byteBuf hashCode="+System.identityHashCode(byteBuf)+",size()="+byteBuf.size());
		m_gatt = device.connectGatt(mContext, false, m_callback);
		mTimer.schedule(new TimeoutTask(),CONNECT_TIME_OUT_MS);
		isCompleted = false;
	}
	
	/**
	 * Nulling m_gatt makes a later disconnect callback return early, nulling mCompleteCallback
	 * stops the timeout and EOM paths from reporting, and Timer.cancel discards the pending
	 * timeout task.
	 */
	public void stop()
	{
		Log.d(TAG, "stop,byteBuf hashCode="+System.identityHashCode(byteBuf)+",size()="+byteBuf.size());
	    if (m_gatt != null){
	    	m_gatt.close();
	    	m_gatt = null;
	    }
	    mCompleteCallback = null;
	    
	    if(mTimer != null) { 
	    	mTimer.cancel(); 
	    	mTimer = null;
	    } 
	}

	/**
	 * Set when EOM arrives so any later disconnect is neither retried nor reported; start resets
	 * it.
	 */
	private boolean isCompleted = false;
	/**
	 * Ten seconds, applied to the first connect and to each reconnect attempt.
	 */
	private final int CONNECT_TIME_OUT_MS = 10000;
	/**
	 * Runs on the Timer's own thread and only delegates to connectTimeOutRunnable.
	 */
	private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
        	connectTimeOutRunnable.run();
        }
    }
	private Runnable connectTimeOutRunnable = new Runnable(){
		@Override
		public void run() {
	        // Null after stop, so a timeout firing after stop reports nothing.
	        if (mCompleteCallback != null) {
	        	mCompleteCallback.onFail("Connect time out");
	        }
		}
	};

    private final BluetoothGattCallback m_callback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {
            UUID characUuid = characteristic.getUuid();
            // Looks up a descriptor under the characteristic's own UUID and logs its owning
            // characteristic's value as a string from offset 0.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(characUuid);
            BluetoothGattCharacteristic bChar = descriptor.getCharacteristic();
            String string = bChar.getStringValue(0);
            Log.d(TAG,"characteristic:"+string);
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            // Each notification is compared whole, so only a value that is exactly "EOM", ignoring
            // case, ends the message, and "EOM" inside a longer chunk is kept as data.
            String ReceiveValue = new String(characteristic.getValue());

            msgArray.add(ReceiveValue);
            if (ReceiveValue.equalsIgnoreCase("EOM") == false)
            {
                // Example: chunks "Hel" and "lo" leave five bytes in byteBuf, and the next "EOM"
                // produces onComplete("Hello").
                byte[] MessageByte = characteristic.getValue();
                for (int i = 0; i < MessageByte.length; i++)
                {
            	    byteBuf.add(MessageByte[i]);
                }
            }
            else
            {
            	BltcDebug.DbgLog(TAG,"Receive EOM,byteBuf hashCode="+System.identityHashCode(byteBuf)+",size()="+byteBuf.size());
            	
                isCompleted = true;
                byte[] Msg = new byte[byteBuf.size()];
                String strMsg = "";
                try {
                    for (int i = 0; i < byteBuf.size(); i++)
                    	Msg[i] = byteBuf.get(i);
                    
            		// Decoded with the platform default charset; if an exception is caught, strMsg
            		// stays empty.
            		strMsg = new String(Msg);
            		Log.d(TAG, "receive complete");
            	} catch (Exception e) {
            		Log.d(TAG, e.toString());
            	}
                if(mCompleteCallback != null){
                	// An empty result is only logged and is still delivered to onComplete.
                	if(strMsg.length() == 0){
                		BltcDebug.DbgLog(TAG, "completeMsg abnormal !!");
                	}
                	
                	mCompleteCallback.onComplete(strMsg);
                }
            }

        }
        
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG,"onDescriptorRead:"+descriptor.getValue());
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status){
             String descriptorValue = new String(descriptor.getValue());
             int permission = descriptor.getPermissions();
             StringBuilder permissionDetail = new StringBuilder();

             // Example: permissions 0x11 carry the READ (0x01) and WRITE (0x10) bits, so the log
             // reads "Permissions=0x11,READ,WRITE".
             permissionDetail.append("descriptor UUID="+descriptor.getUuid().toString());
             permissionDetail.append(",Permissions=0x"+Integer.toHexString(permission));
             if((permission&BluetoothGattDescriptor.PERMISSION_READ)>0){
            	 permissionDetail.append(","+"READ");
             }
             
             if((permission&BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED)>0){
            	 permissionDetail.append(","+"READ_ENCRYPTED");
             }
             
             if((permission&BluetoothGattDescriptor.PERMISSION_WRITE)>0){
            	 permissionDetail.append(","+"WRITE");
             }
             
             if((permission&BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED)>0){
            	 permissionDetail.append(","+"WRITE_ENCRYPTED");
             }
             
             Log.d(TAG,"onDescriptorWrite: status="+statusToString(status)+","+permissionDetail.toString());
        }
        
        // Names the success and failure status codes; any other code is logged as its decimal
        // value.
        private String statusToString(int status)
		{
        	if(status == BluetoothGatt.GATT_SUCCESS)
        		return "GATT_SUCCESS";
        	else if(status == BluetoothGatt.GATT_FAILURE)
        		return "GATT_FAILURE";
        	else
        		return Integer.toString(status);
		}
        
        // Maps connection states to names for logging, falling back to the number.
        private String stateToString(int state)
		{
        	if(state == BluetoothProfile.STATE_DISCONNECTED)
        		return "DISCONNECTED";
        	else if(state == BluetoothProfile.STATE_CONNECTING)
        		return "CONNECTING";
        	else if(state == BluetoothProfile.STATE_CONNECTED)
        		return "CONNECTED";
        	else if(state == BluetoothProfile.STATE_DISCONNECTING)
        		return "DISCONNECTING";
        	else
        		return Integer.toString(state);
		}
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
            Log.d(TAG,"onConnectionStateChange:"+gatt.getDevice().toString()+",status="+statusToString(status)+",newState="+stateToString(newState));
        // Discovery starts the notification setup; cancelling mTimer here means start cannot
        // schedule on it again unless a reconnect has replaced it.
        if(newState==BluetoothProfile.STATE_CONNECTED){   
            gatt.discoverServices();
            if(mTimer != null)
            	mTimer.cancel();
        }

        else if(newState==BluetoothProfile.STATE_DISCONNECTED){
            Log.i(TAG, "Disconnected from GATT server.");
			// m_gatt is null only after stop, so a disconnect caused by closing the link ends
			// here.
			if (m_gatt == null) {
				Log.i(TAG, "Disconnected and m_gatt is null");
				return;
			}
			
			if (isCompleted)
			{
				return;
			}
			
			// Once data has arrived a disconnect is a failure; before any data it is treated as a
			// dropped connect and retried, with the connect timeout armed again on a fresh timer.
			if(byteBuf.size() > 0)//已收到部分訊息,避免開始收訊後斷線,但未回傳onFail函式
			{
				if (mCompleteCallback != null){
					mCompleteCallback.onFail("Disconnected while receive");
		        }
			}
			else//未開始收訊
			{
				Log.d(TAG, "onConnectionStateChange, STATE_DISCONNECTED, try connect again");
				if(mTimer != null)
					mTimer.cancel();
				mTimer = new Timer();
				mTimer.schedule(new TimeoutTask(),CONNECT_TIME_OUT_MS);
				// connect() reuses the same BluetoothGatt, so its events keep arriving at this
				// callback.
				m_gatt.connect();
			}
        }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG,"onServicesDiscovered,status="+status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> serviceList = m_gatt.getServices();
                if(serviceList == null){
                	BltcDebug.DbgLog(TAG, "get null gatt services");
                }
                // Every characteristic of every service is scanned, so the target UUID is set up
                // each time it appears.
                for (BluetoothGattService service : serviceList) {
                    List<BluetoothGattCharacteristic> scharList = service.getCharacteristics();
                    for (BluetoothGattCharacteristic chara : scharList) {
                        Log.i(TAG, "Service UUID Found: " + chara.getUuid().toString());
                        // Compared case-insensitively with the UUID's string form.
                        if (chara.getUuid().toString().equalsIgnoreCase("08590f7e-dB05-467e-8757-72f6faeb13d4")) {
                            Log.i(TAG, "Target chara Found: " + chara.getUuid().toString());
                            List<BluetoothGattDescriptor> scharDescriptor = chara.getDescriptors();
                            //debug
                            for (BluetoothGattDescriptor descriptor : scharDescriptor) {
                                Log.i(TAG, "Descriptor UUID Found: " + descriptor.getUuid().toString());
                            }
                            // 0x2902 is the standard client characteristic configuration
                            // descriptor; writing ENABLE_NOTIFICATION_VALUE asks the device to
                            // notify, and setCharacteristicNotification routes those notifications
                            // to onCharacteristicChanged.
                            BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            m_gatt.writeDescriptor(descriptor);
                            chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            m_gatt.setCharacteristicNotification(chara, true);
                        }
                     }
                }
            }
        }

    };
}
