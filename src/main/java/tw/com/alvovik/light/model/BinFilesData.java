/*
 * Keeps one shared, lazily built list of firmware image descriptors. Each descriptor holds a
 * display name, a version string, accepted type codes, an OTA code, a chip type and a bin file
 * name. getInstance builds the list once, and size and get index into it in insertion order:
 * Code04 at index 0, then Code03. Each descriptor decides through isMatch whether a given light
 * takes its image, and the address overload first resolves the light through BltcLights. The
 * descriptors are inner classes, so each one holds a reference to the enclosing instance.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BinFilesData implements Serializable {
    private static BinFilesData INSTANCE;
    private ArrayList<BinFileData> mBinFiles = new ArrayList<>();

    private BinFilesData() {
        init();
    }

    private void init() {
        initBinFileData();
    }

    private void initBinFileData() {

        // Clearing first means a second call rebuilds the two entries instead of appending
        // duplicates.
        mBinFiles.clear();
        //Add Code04 lights Data

        mBinFiles.add(new BinFileCode04Data());
        //Add Code03 lights Data
        mBinFiles.add(new BinFileCode03Data());
    }

    /**
     * Checks for null, then checks again inside the class lock, so the first caller builds the
     * list and every later caller gets that same object.
     */
    public static BinFilesData getInstance() {
        if (INSTANCE == null) {
            synchronized (BinFilesData.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BinFilesData();
                }
            }
        }
        return INSTANCE;
    }

    public int size() {
        return mBinFiles.size();
    }

    /**
     * pos must be in 0..size()-1, otherwise ArrayList throws IndexOutOfBoundsException; index 0 is
     * the Code04 entry and index 1 is the Code03 entry.
     */
    public BinFileData get(int pos) {
        return mBinFiles.get(pos);
    }

    public class BinFileData implements Serializable {
        public String name;
        public String ver;
        public ArrayList<Integer> types = new ArrayList<>();
        public ArrayList<Integer> sTypes = new ArrayList<>();
        public int otaCode;
        public int chipType;
        public String fileName;

        /**
         * A linear scan that returns true on the first equal code and false when the list is
         * empty.
         */
        public boolean isMatchTypes(int type) {
            for (int typeTemp : types) {
                if (typeTemp == type) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Neither constructor shown here adds anything to sTypes, so for both entries this returns
         * false for every input.
         */
        public boolean isMatchStypes(int sType) {
            for (int sTypeTemp : sTypes) {
                if (sTypeTemp == sType) {
                    return true;
                }
            }
            return false;
        }

        // Subclasses override this to decide which devices the firmware fits
        public boolean isMatch(BltcLight BltcLight) {
            // With no override, a descriptor matches no light.
            return false;
        }

        /**
         * Resolves the mesh address to a light first; when that lookup gives null, both overrides
         * log it and return false.
         */
        public boolean isMatch(int addr) {
            return isMatch(BltcLights.getInstance().getByMeshAddress(addr));
        }
    }

    /**
     * Light series image: the SC, CCT, RGB, RGBW and RGBWW type codes, otaCode 4, chip type 0x67.
     */
    public class BinFileCode04Data extends BinFileData {
        public BinFileCode04Data() {
            this.name = BltcUtil.getStringResource(R.string.light_series_name);
            this.ver = BltcUtil.getStringResource(R.string.light_series_fw_ver);

            this.types.add(BltcLight.LightType.SC.getTypeCode());
            this.types.add(BltcLight.LightType.CCT.getTypeCode());
            this.types.add(BltcLight.LightType.RGB.getTypeCode());
            this.types.add(BltcLight.LightType.RGBW.getTypeCode());
            this.types.add(BltcLight.LightType.RGBWW.getTypeCode());

            this.otaCode = 4;
            this.chipType = 0x67;
            this.fileName = "TelinkMeshLight_v0.I_20190510_1129.bin";
        }

        @Override
        public boolean isMatch(BltcLight BltcLight) {

            if (BltcLight == null) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), "mDevice is null");
                return false;
            }

            boolean isMatch = false;
            // Any otaCode other than 3 matches, so a light reporting 4, 0 or an unknown code is
            // offered this image. This is the exact complement of the Code03 test, so every
            // non-null light matches exactly one of the two entries.
            if (BltcLight.otaCode != 3) {

                isMatch = true;
            }

            // The log is wrapped in a try block, so a failure while building the message cannot
            // change the returned result.
            try {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), "mDevice name=" + BltcLight.name + ", FW=" + BltcLight.fwVer + ",otaCode=" + BltcLight.otaCode+",isMatch="+isMatch);
            } catch (Exception e) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), e.toString());
            }

            return isMatch;
        }
    }

    /**
     * Switch series image: only the Switch type code, otaCode 3, chip type 0x58.
     */
    public class BinFileCode03Data extends BinFileData {
        public BinFileCode03Data() {
            this.name = BltcUtil.getStringResource(R.string.switch_series_name);
            this.ver = BltcUtil.getStringResource(R.string.switch_series_fw_ver);

            this.types.add(BltcLight.LightType.Switch.getTypeCode());

            this.otaCode = 3;
            this.chipType = 0x58;
            this.fileName = "TelinkMeshLight_8258_v0.2_20190502_1055.bin";
        }

        @Override
        public boolean isMatch(BltcLight BltcLight) {

            if (BltcLight == null) {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), "mDevice is null");
                return false;
            }

            boolean isMatch = false;
            // Only a light whose otaCode is exactly 3 matches.
            if (BltcLight.otaCode == 3) {

                isMatch = true;
            }

            try {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), "mDevice name=" + BltcLight.name + ", FW=" + BltcLight.fwVer + ",otaCode=" + BltcLight.otaCode+",isMatch="+isMatch);
            } catch (Exception e) {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), e.toString());
            }

            return isMatch;
        }
    }
}
