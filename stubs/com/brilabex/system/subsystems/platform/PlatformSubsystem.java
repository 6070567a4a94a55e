// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// the platform subsystem; its version is the system property brilabex.version, unset by default.
package com.brilabex.system.subsystems.platform;

public class PlatformSubsystem
{
    public String GetBrilabexVersion()
    {
        return System.getProperty("brilabex.version");
    }
}
