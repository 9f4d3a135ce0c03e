package de.melrivia.iptv;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered for the web app under "Dlna"; nothing in the project calls a member of it. */
@CapacitorPlugin(name = "Dlna")
public class DlnaPlugin extends Plugin {
}
