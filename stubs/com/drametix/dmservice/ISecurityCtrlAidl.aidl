// Device interface (client copy) of com.drametix.dmservice, action com.drametix.dmservice.action.security.
package com.drametix.dmservice;

import android.os.Bundle;

interface ISecurityCtrlAidl {
    Bundle setAdbDebugging(boolean enabled);
}
