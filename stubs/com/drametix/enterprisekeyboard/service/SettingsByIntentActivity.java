// Stand-in for the device's Enterprise Keyboard app (com.drametix.enterprisekeyboard): the activity
// that EnterpriseKeyboardCtrl starts with action drametix.service.keyboard.settingbyintent. It keeps
// the keyboard's settings across starts. Request "import" takes them from
// /sdcard/drametix/EnterpriseKeyboard/settings.conf, "export" writes them there and "reset" clears
// them; then it finishes.
package com.drametix.enterprisekeyboard.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SettingsByIntentActivity extends Activity {
    /** The file the settings are exchanged through, under the device's /sdcard. */
    private static final String CONFIG= "drametix/EnterpriseKeyboard/settings.conf";
    /** The keyboard's settings (empty at first). */
    public static volatile byte[] settings= new byte[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File config= new File(Environment.getExternalStorageDirectory(), CONFIG);
        try {
            switch (String.valueOf(getIntent().getStringExtra("Request"))) {
                case "import":
                    settings= Files.readAllBytes(config.toPath());
                    break;
                case "export":
                    config.getParentFile().mkdirs();
                    Files.write(config.toPath(), settings);
                    break;
                case "reset":
                    settings= new byte[0];
                    break;
            }
        } catch (IOException e) {
            // Like the app, it answers nothing: an export then writes no file, an import keeps the settings.
        }
        finish();
    }
}
