package de.melrivia.iptv;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered for the web app under "HlsRelay"; nothing in the project calls a member of it. */
@CapacitorPlugin(name = "HlsRelay")
public class HlsRelayPlugin extends Plugin {
}
