/*
 * Stand-in for the carrier DRM library. No DRM library is available here: every call answers
 * with an error code and leaves its output buffers empty.
 */
package DigiCAP.LGT.DRM;

public class DRMInterface {
    private static final int ERROR_NOT_AVAILABLE = 0x00070001;

    public void loadLibrary() {
    }

    public int LDRMInitDRMLib() {
        return ERROR_NOT_AVAILABLE;
    }

    public int LDRMDestroyDRMLib() {
        return ERROR_NOT_AVAILABLE;
    }

    public int LDRMHandleROAP(String response) {
        return ERROR_NOT_AVAILABLE;
    }

    public int LDRMGetContentID(String path, StringBuffer contentId) {
        return ERROR_NOT_AVAILABLE;
    }

    public int LDRMGetDeviceInfo(StringBuffer roni, String contentId) {
        return ERROR_NOT_AVAILABLE;
    }

    public int LDRMGetExpireDate(String path, StringBuffer expireDate) {
        return ERROR_NOT_AVAILABLE;
    }

    public int LDRMCleanupROStorage() {
        return ERROR_NOT_AVAILABLE;
    }
}
