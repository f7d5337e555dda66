// Device interface (client copy) of com.drametix.dmservice, actions com.drametix.dmservice.action.dmi and .action.Dcmo.
package com.drametix.dmservice;

import android.os.Bundle;

interface IDmiCtrlAidl {
    Bundle GetModuleStatus(String module);
    Bundle EnableModule(String module);
    Bundle DisableModule(String module);
}
