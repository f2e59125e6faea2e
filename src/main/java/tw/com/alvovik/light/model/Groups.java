/*
 * Single shared store of Group records, created on first call without locking, and searched by the
 * public meshAddress field.
 */
package tw.com.alvovik.light.model;

public class Groups extends DataStorageImpl<Group> {
    private static Groups mThis;

    private Groups() {
    }

    public static Groups getInstance() {
        if (mThis == null) {
            mThis = new Groups();
        }
        return mThis;
    }

    public boolean contains(int meshAddress) {
        // The int is boxed to Integer, which equals the boxed meshAddress value read by
        // reflection.
        return this.contains("meshAddress", meshAddress);
    }

    public Group getByMeshAddress(int meshAddress) {
        return this.get("meshAddress", meshAddress);
    }
}
