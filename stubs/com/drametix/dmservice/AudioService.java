// Stand-in for the device's audio settings service (com.drametix.dmservice, action
// com.drametix.dmservice.action.audio). It sets Android's own AudioManager and system settings.
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

public class AudioService extends Service {
    private static Bundle result(int errorCode, String errorMsg) {
        Bundle bundle= new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg", errorMsg);
        return bundle;
    }

    private Bundle putSystemInt(String name, boolean enabled) {
        Settings.System.putInt(getContentResolver(), name, enabled ? 1 : 0);
        return result(0, "");
    }

    private final IAudioCtrlAidl.Stub mBinder= new IAudioCtrlAidl.Stub() {
        @Override
        public Bundle setDefaultNotificationSound(String data) {
            RingtoneManager.setActualDefaultRingtoneUri(AudioService.this, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(data));
            return result(0, "");
        }

        @Override
        public Bundle setRingtoneSound(String data) {
            RingtoneManager.setActualDefaultRingtoneUri(AudioService.this, RingtoneManager.TYPE_RINGTONE, Uri.parse(data));
            return result(0, "");
        }

        @Override
        public Bundle setDialPadTouchTones(boolean enabled) {
            return putSystemInt(Settings.System.DTMF_TONE_WHEN_DIALING, enabled);
        }

        @Override
        public Bundle setTouchSound(boolean enabled) {
            return putSystemInt(Settings.System.SOUND_EFFECTS_ENABLED, enabled);
        }

        @Override
        public Bundle setVibrateOnTouch(boolean enabled) {
            return putSystemInt(Settings.System.HAPTIC_FEEDBACK_ENABLED, enabled);
        }

        /** volume is in percent of the stream's maximum. */
        @Override
        public Bundle setVolume(int type, int volume) {
            AudioManager audioManager= getSystemService(AudioManager.class);
            audioManager.setStreamVolume(type, volume * audioManager.getStreamMaxVolume(type) / 100, 0);
            return result(0, "");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
