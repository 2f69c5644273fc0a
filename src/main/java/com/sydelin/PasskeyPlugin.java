/*
 * Registered by MainActivity so the page finds the passkey plugin under its name.
 */
package com.sydelin;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TPPasskey")
public class PasskeyPlugin extends Plugin {}
