// Stand-in for the device's key-remapping service (com.drametix.dmservice, action
// com.drametix.dmservice.action.keymap). It keeps the mappings it is given; pressKey turns a press
// and release of a key into the mapped broadcasts, or into plain key events when unmapped.
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeymapService extends Service {
    /** keyName -> {keyCode, downAction, upAction}; the scan keys start with their own codes. */
    private final Map<String, String[]> mMappings= new HashMap<>();
    private final Map<String, Bundle[]> mExtras= new HashMap<>();
    /** Key events of unmapped presses, in order. */
    public final List<KeyEvent> keyEvents= new ArrayList<>();

    public KeymapService() {
        mMappings.put("SCAN_LEFT", new String[] {"388", null, null});
        mMappings.put("SCAN_RIGHT", new String[] {"389", null, null});
    }

    private final IKeymapCtrlAidl.Stub mBinder= new IKeymapCtrlAidl.Stub() {
        @Override
        public Bundle addKeyMappings(String keyName, String keyCode, boolean exclusive, String downAction, Bundle downExtras,
                String upAction, Bundle upExtras) {
            Bundle result= new Bundle();
            synchronized (mMappings) {
                if (!mMappings.containsKey(keyName)) {
                    result.putInt("errorCode", 1);
                    result.putString("errorMsg", "unknown key " + keyName);
                    return result;
                }
                mMappings.put(keyName, new String[] {keyCode, downAction, upAction});
                mExtras.put(keyName, new Bundle[] {downExtras, upExtras});
            }
            result.putInt("errorCode", 0);
            result.putString("errorMsg", "");
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Presses and releases keyName. */
    public void pressKey(String keyName) {
        String[] m;
        Bundle[] extras;
        synchronized (mMappings) {
            m= mMappings.get(keyName);
            extras= mExtras.get(keyName);
        }
        if (m == null) {
            return;
        }
        for (int i= 0; i < 2; i++) {
            String action= m[1 + i];
            if (action != null) {
                Intent intent= new Intent(action);
                if (extras != null && extras[i] != null) {
                    intent.putExtras(extras[i]);
                }
                sendBroadcast(intent);
            } else if (!"0".equals(m[0])) {
                keyEvents.add(new KeyEvent(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, Integer.parseInt(m[0])));
            }
        }
    }
}
