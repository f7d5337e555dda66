// Device interface (client copy) of com.drametix.dmiservice (same binding as com.drametix.dmiservice.IDmiAidl).
package com.drametix.dmi;

import android.os.Bundle;

interface IDmiAidl {
    Bundle GetModuleStatus(String module);
    Bundle EnableModule(String module);
    Bundle DisableModule(String module);
}
