// Device interface (client copy) of com.drametix.dmiservice, action com.drametix.dmiservice.action.bind.
package com.drametix.dmiservice;

import android.os.Bundle;

interface IDmiAidl {
    Bundle GetModuleStatus(String module);
    Bundle EnableModule(String module);
    Bundle DisableModule(String module);
    Bundle LockscreenGetType();
    Bundle LockscreenSetType(String newType, String newPassword, String curType, String curPassword);
}
