/*
 * Registered by MainActivity so the page finds the system bars plugin under its name.
 */
package com.sydelin;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TPSystemBars")
public class SystemBarsPlugin extends Plugin {}
