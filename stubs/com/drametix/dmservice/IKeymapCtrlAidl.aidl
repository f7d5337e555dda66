// Device interface (client copy) of com.drametix.dmservice, action com.drametix.dmservice.action.keymap.
package com.drametix.dmservice;

import android.os.Bundle;

interface IKeymapCtrlAidl {
    Bundle addKeyMappings(String keyName, String keyCode, boolean exclusive, String downAction, in Bundle downExtras, String upAction, in Bundle upExtras);
}
