/*
 * Static helpers that build confirm dialogs for offline targets, read app resources, convert
 * between arrays or lists and comma-separated text, pack bytes and bitmaps into numbers and hex,
 * convert dp and px, show a toast, and compare MAC addresses. The resource, dp/px and toast
 * helpers read the static context stored by the constructor, so an instance must be created before
 * they are called. The same Toast object is reused across all toast calls.
 */
package tw.com.alvovik.light.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

/**
 * 通用性工具函式
 *
 */
public class BltcUtil {
    /**
     * Static, so each construction replaces the context for every caller; only getStringResource
     * checks it for null before use.
     */
    private static Context mContext;
    /**
     * Created on the first toast call and reused afterwards, so a new message replaces the text of
     * the one already shown.
     */
    private static Toast toast;
    /**
     * Lookup table indexed by a 4-bit value (0 to 15) to get its hex digit.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Exists only to store the context in the static field read by the resource, dp/px and toast
     * helpers.
     */
    public BltcUtil(Context context) {
        this.mContext = context;
    }

    /**
     * Confirm runs go and cancel runs noGo; either Runnable may be null, in which case that button
     * only closes the dialog.
     */
    public static void showAllOffLineWarning(Context context, final Runnable go, final Runnable noGo) {

        BltcDialogConfirm dialog = new BltcDialogConfirm(context);
        dialog.setTitle(context.getString(R.string.target_offline_title));
        dialog.setMessage(context.getString(R.string.target_all_offline));
        dialog.setButtonName(context.getString(R.string.button_confirm), context.getString(R.string.button_cancel));

        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View v) {
                if (go != null)
                    go.run();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                if (noGo != null)
                    noGo.run();
            }

        });

        dialog.show();
    }

    public static void showOffLineWarning(Context context, String target, final Runnable go, final Runnable noGo) {

        BltcDialogConfirm dialog = new BltcDialogConfirm(context);
        dialog.setTitle(context.getString(R.string.target_offline_title));
        // The target name is substituted into the localized message format.
        dialog.setMessage(String.format(context.getString(R.string.target_offline_message), target));
        dialog.setButtonName(context.getString(R.string.button_confirm), context.getString(R.string.button_cancel));

        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View v) {
                if (go != null)
                    go.run();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                if (noGo != null)
                    noGo.run();
            }

        });

        dialog.show();
    }

    public static void showGroupMemberOffLineWarning(Context context, String group, String member, final Runnable go, final Runnable noGo) {
        BltcDialogConfirm dialog = new BltcDialogConfirm(context);
        dialog.setTitle(context.getString(R.string.target_offline_title));
        // The group and member names fill the format's placeholders in that order.
        dialog.setMessage(String.format(context.getString(R.string.target_offline_message_for_group_member), group, member));
        dialog.setButtonName(context.getString(R.string.button_confirm), context.getString(R.string.button_cancel));

        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View v) {
                if (go != null)
                    go.run();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                if (noGo != null)
                    noGo.run();
            }

        });

        dialog.show();
    }

    /**
     * Returns a placeholder text instead of throwing when no context has been stored or the lookup
     * yields null.
     */
    public static String getStringResource(int id) {
        String msg;
        if (mContext == null) {
            msg = "GET EMPTY";
            return msg;
        } else {
            msg = mContext.getResources().getString(id);

            if (msg == null) {
                msg = "GET EMTPY";
            }
        }
        return msg;
    }

    public static int getIntegerResource(int id) {

        // Dereferences mContext directly, so this fails unless a BltcUtil instance was constructed
        // first.
        return mContext.getResources().getInteger(id);
    }

    /**
     * Writes one digit per element, separated by commas: {true, false, true} becomes "1,0,1", and
     * an empty array gives "".
     */
    public static String booleanArrayToString(boolean[] boolArray) {

        int i;
        StringBuilder sb = new StringBuilder();
        for (i = 0; i < boolArray.length; i++) {
            if (boolArray[i]) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            if (i < boolArray.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static boolean[] stringToBooleanArray(String strArray) {
        String[] boolStrings = strArray.split(",");
        boolean[] boolArray = new boolean[boolStrings.length];
        int i = 0;
        for (i = 0; i < boolStrings.length; i++) {
            // Any token other than exactly "1" becomes false, so "1,0,x" gives {true, false,
            // false}, and an empty string yields a single false.
            if (boolStrings[i].equals("1")) {
                boolArray[i] = true;
            } else {
                boolArray[i] = false;
            }
        }
        return boolArray;
    }

    /**
     * Reads the 4 bytes little-endian, first byte lowest; any other length returns 0.
     */
    public static int bytesToInt(byte[] b) {
        if (b.length != 4) {
            return 0;
        }
        int i = 0;
        // Masking with 0xFF stops sign extension. For {0x01, 0x02, 0x00, 0x00} this gives 0x0201 =
        // 513. Adding is the same as OR-ing here because the shifted bytes never overlap.
        i = ((b[0] & 0xFF)) + ((b[1] & 0xFF) << 8) + ((b[2] & 0XFF) << 16) + ((b[3] & 0xFF) << 24);
        return i;

    }

    public static String intListToString(List<Integer> intList) {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        if (intList == null) {
            return "";
        }
        for (i = 0; i < intList.size(); i++) {
            sb.append(Integer.toString(intList.get(i)));
            if (i < intList.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Tokens that fail to parse are skipped silently, so "1,a,3" gives [1, 3].
     */
    public static List<Integer> stringToIntList(String intString) {
        String[] intStrings = intString.split(",");
        List<Integer> intList = new ArrayList<Integer>();
        int i = 0;
        for (i = 0; i < intStrings.length; i++) {
            try {
                intList.add(Integer.parseInt(intStrings[i]));
            } catch (Exception e) {

            }
        }

        return intList;

    }

    public static String bytesToHex(byte[] bytes, char sep) {
		// Each byte needs two hex digits and there is one separator between bytes, giving 3n-1
		// characters; {0x0A, 0xFF} with ':' gives "0A:FF".
		char[] hexChars = new char[bytes.length * 2 + (bytes.length-1)];
		for ( int j = 0; j < bytes.length; j++ ) {
	        	int v = bytes[j] & 0xFF;
	        	hexChars[j * 3] = hexArray[v >>> 4];
	        	hexChars[j * 3 + 1] = hexArray[v & 0x0F];
			if(j < bytes.length-1)
		        	hexChars[j * 3 + 2] = sep;
	        }
	    return new String(hexChars);
	}

    /**
     * Builds a new reversed array and leaves the input unchanged.
     */
    public static byte[] byteArrayReverse( byte[] byteArray ) {
		byte[] newArray = new byte[byteArray.length];

		for ( int i = 0; i < byteArray.length; i++ )
			newArray[byteArray.length-1-i] = byteArray[i];

		return newArray;
	}

    /**
     * Reads the bytes big-endian, the opposite order from bytesToInt: {0x01, 0x02} gives 0x0102 =
     * 258.
     */
    public static long bytesToLong(byte[] b) {
		long val = 0;
		long multiplicative = 1;
		for (int i = 0; i < b.length; i++) {
			val += (b[b.length - i - 1] & 0xFF) * multiplicative;
			multiplicative = multiplicative << 8;
		}

		return val;
	}

    /**
     * Bits are numbered down from maxValue: value's bit is at offset maxValue-value, in byte
     * offset/8, bit offset%8. For maxValue 10 and value 7, offset 3 sets 0x08 in byte 0. Values
     * above maxValue and bytes past the array end are ignored.
     */
    public static void setBitMap(byte[] bitMap, int maxValue, int value) {
        if (maxValue < 1 || maxValue < value) {
            return;
        }
        int offset = maxValue - value;
        if (offset < 0) {
            return;
        }
        int mapCell = offset / 8;
        byte mapBit = (byte) (1 << (offset % 8));
        if (mapCell < bitMap.length) {
            bitMap[mapCell] |= mapBit;
        }
    }

    /**
     * Walks the bytes from the lowest bit up and reports each set bit as its position plus offset:
     * {0x05} with offset 1 gives [1, 3]. With offset 0, a bit set by setBitMap comes back as
     * maxValue-value, not value.
     */
    public static ArrayList<Integer> bitMapToIntList(byte[] bitMap, int offset) {
        ArrayList<Integer> rtmList = new ArrayList<Integer>();
        byte mask = 0x01;
        int create = -1;
        for (int x = 0; x < bitMap.length; x++) {
            for (int y = 0; y < 8; y++) {
                create = x * 8 + y;
                mask = (byte) (1 << y);
                if ((mask & bitMap[x]) != 0) {
                    rtmList.add(create + offset);
                }
            }
        }
        return rtmList;

    }

    /**
     * Elements are appended using their string form, so a null element appears as "null".
     */
    public static String listToString(List<Object> list) {
        StringBuilder sb = new StringBuilder();
        Object obj;
        for (int i = 0; i < list.size(); i++) {
            obj = list.get(i);
            if (i == 0) {
                sb.append(obj);
            }
            else {
                sb.append(",");
                sb.append(obj);
            }
        }
        return sb.toString();
    }

    /**
     * Calls equals on each array element, so every element must be non-null; str itself may be
     * null.
     */
    public static boolean isExistInStringArray(String[] strs, String str) {
        for (int i = 0; i < strs.length; i++) {
            if (strs[i].equals(str)) {
                return true;
            }
        }
        return false;
    }

    public static int pxToDp(int px) {

        // Scales by the horizontal physical dpi divided by the 160 dpi baseline, not by the
        // display's logical density. With xdpi 320 the factor is 2, so 100 px becomes 50 dp.
        return Math.round((float) px / (mContext.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int dpToPx(int dp) {
        // Inverse of pxToDp using the same xdpi factor: with xdpi 320, 50 dp becomes 100 px.
        return Math.round(((float) dp * (mContext.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT)));
    }

    public static void showToastMsg(String msg) {
        // The first toast is long. Later calls change the shared toast's text and switch its
        // duration to short before showing it.
        if (toast == null) {
            toast = Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_LONG);
        }
        else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Strips colons and compares only the last 8 characters, ignoring case, so "AA:BB:CC:DD:EE:FF"
     * matches "11:22:cc:dd:ee:ff" on "CCDDEEFF".
     */
    public static boolean isMacMatch(String mac1, String mac2) {
        mac1 = mac1.replace(":", "");
        mac2 = mac2.replace(":", "");
        String sub1 = mac1.length() > 8 ? mac1.substring(mac1.length() - 8, mac1.length()) : mac1;
        String sub2 = mac2.length() > 8 ? mac2.substring(mac2.length() - 8, mac2.length()) : mac2;

        return sub1.equalsIgnoreCase(sub2);
    }

	public static int booleanToInt(boolean sw) {
		return sw ? 0x01 : 0x00;
	}

	/**
	 * Only exactly 1 maps to true; 2 or -1 give false.
	 */
	public static boolean intToBoolean(int num) {
		return (num == 0x01) ? true : false;
	}
}
