/*
 * Registers four Capacitor plugins, then calls the superclass onCreate; the registrations come
 * first so the bridge it builds includes them.
 */
package de.melrivia.iptv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VlcLauncher.class);
        registerPlugin(DlnaPlugin.class);
        registerPlugin(HlsRelayPlugin.class);
        registerPlugin(TranscodePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
