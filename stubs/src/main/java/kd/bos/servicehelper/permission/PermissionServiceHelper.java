// Stand-in for the host platform: permission checks; the sign-in side here grants the current user every permission item.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }
}
