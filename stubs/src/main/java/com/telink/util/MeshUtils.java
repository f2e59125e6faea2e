// Stand-in for the mesh library's address helper; written from the app's calls only.
package com.telink.util;

import java.util.ArrayList;

public final class MeshUtils {
    /** Lowest free group address of 0x8001..0x8010, the groups the app's scene and alarm id blocks cover; -1 when all are used. */
    public static int allocGroupAddress(ArrayList<Integer> usedGroupAddresses) {
        for (int address = 0x8001; address <= 0x8010; address++) {
            if (!usedGroupAddresses.contains(address)) return address;
        }
        return -1;
    }
}
