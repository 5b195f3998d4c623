// Stand-in for OpenCV for Android's JavaCameraView: the layout's camera view (see
// CameraBridgeViewBase).
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

public class JavaCameraView extends CameraBridgeViewBase {
    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
