package de.melrivia.iptv;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Opens a stream in the full-screen libVLC player. */
@CapacitorPlugin(name = "VlcLauncher")
public class VlcLauncher extends Plugin {

    @PluginMethod
    public void play(PluginCall call) {
        Intent i = new Intent(getContext(), PlayerActivity.class);
        // A url or title the call leaves out is passed on as null.
        i.putExtra("url", call.getString("url"));
        i.putExtra("title", call.getString("title"));
        // Wie im Player: ohne Angabe gilt der Stream als live.
        i.putExtra("isLive", call.getBoolean("isLive", true));
        getActivity().startActivity(i);
        // Resolves once the activity is asked to start, not when playback begins or ends.
        call.resolve();
    }
}
