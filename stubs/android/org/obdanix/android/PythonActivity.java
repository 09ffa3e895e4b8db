// Stand-in for python-for-android's PythonActivity, the activity of the Python (Kivy) host that
// is not part of this repo. It only records the running instance, as the host does, so that the
// app's code can find and finish it.
package org.obdanix.android;

import android.app.Activity;
import android.os.Bundle;

public class PythonActivity extends Activity {
    public static PythonActivity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }
}
