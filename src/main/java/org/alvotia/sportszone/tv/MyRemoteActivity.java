package org.alvotia.sportszone.tv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import org.obdanix.android.PythonActivity;

public class MyRemoteActivity extends PythonActivity {

    @Override
    public Intent getIntent() {
        // Make sure callers of getExtras() never get null.
        Intent i = super.getIntent();
        // This replaces the extras on the activity's own Intent, so later calls see the same empty
        // Bundle.
        if (i != null && i.getExtras() == null) {
            i.replaceExtras(new Bundle());
        }
        return i;
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("RemoteDebug", "Key Down: " + keyCode);
        
        // Log key event to stdout as well.
        System.out.println("[JAVA KEY DEBUG] onKeyDown received - keyCode: " + keyCode + ", action: " + event.getAction());
        
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            System.out.println("[JAVA KEY DEBUG] HOME BUTTON DETECTED in Java! keyCode: " + keyCode);
            Log.i("RemoteDebug", "HOME BUTTON DETECTED in Java! keyCode: " + keyCode);
        }
        
        // Keys are only logged, never consumed, so the base class handling is unchanged.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("RemoteDebug", "Key Up: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }
}
