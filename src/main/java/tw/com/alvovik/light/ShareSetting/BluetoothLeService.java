package tw.com.alvovik.light.ShareSetting;

/**
 * Only the type of ReceiveSetting's unused mBluetoothLeService field.
 */
public class BluetoothLeService {
}
