// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// the security context of the user who calls a service.
package com.brilabex.security.context;

public class SecurityContext
{
    private final boolean administrator;

    public SecurityContext(boolean administrator)
    {
        this.administrator = administrator;
    }

    public boolean isAdministrativeAccount()
    {
        return administrator;
    }
}
