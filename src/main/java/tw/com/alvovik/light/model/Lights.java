/*
 * Process-wide single store of BltcLight entries, created on the first getInstance call and
 * returned unchanged afterwards.
 */
package tw.com.alvovik.light.model;

public class Lights extends DataStorageImpl<BltcLight> {
    private static Lights mThis;

    private Lights() {
    }

    public static Lights getInstance() {
        if (mThis == null) {
            mThis = new Lights();
        }
        return mThis;
    }
}
