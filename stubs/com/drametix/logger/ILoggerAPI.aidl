// Device interface (client copy) of com.drametix.logger, service com.drametix.logger.LoggerAPIAIDLService.
package com.drametix.logger;

import android.os.Bundle;

interface ILoggerAPI {
    Bundle importSettings(String folder);
    Bundle exportSettings(String folder);
    Bundle resetSettings();
    Bundle startLogging();
    Bundle stopLogging();
}
