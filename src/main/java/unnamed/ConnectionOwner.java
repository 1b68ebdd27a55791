/*
 * Holds a connection's owner as fixed values, with getPackageName turning them into one text key.
 */
package unnamed;

import java.util.List;

/** The app that owns a connection: its uid, the uid's packages and how they were resolved. */
public final class ConnectionOwner {
    public final int uid;
    public final List packageNames;
    public final OwnerType ownerType;

    public ConnectionOwner(int uid, List packageNames, OwnerType ownerType) {
        this.uid = uid;
        this.packageNames = packageNames;
        this.ownerType = ownerType;
    }

    /** The key policies and records use: the first package, or the uid when it has none. */
    public String getPackageName() {
        // With no packages, uid 10123 gives "uid:10123"; otherwise only the first listed package
        // is used, so the list order decides the key.
        return packageNames.isEmpty() ? "uid:" + uid : (String) packageNames.get(0);
    }
}
