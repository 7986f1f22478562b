/*
 * Stand-in for the game's native side of SSGameImagePicker: records each picker result.
 */
package host;

import kr.co.sysavan.SSGameImagePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameImagePicker.class)
public class ShadowSSGameImagePicker {
    @Implementation
    protected static void onSSGameImagePickerResult(String dstFilename) {
        NativeRecorder.record("onSSGameImagePickerResult", dstFilename);
    }
}
