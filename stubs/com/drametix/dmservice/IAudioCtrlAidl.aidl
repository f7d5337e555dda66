// Device interface (client copy) of com.drametix.dmservice, action com.drametix.dmservice.action.audio.
package com.drametix.dmservice;

import android.os.Bundle;

interface IAudioCtrlAidl {
    Bundle setDefaultNotificationSound(String data);
    Bundle setRingtoneSound(String data);
    Bundle setDialPadTouchTones(boolean enabled);
    Bundle setTouchSound(boolean enabled);
    Bundle setVibrateOnTouch(boolean enabled);
    Bundle setVolume(int type, int volume);
}
