// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// the caller's security context, which the host sets on the thread before it runs a service.
package com.brilabex.webservices.context;

import com.brilabex.security.context.SecurityContext;

public final class ThreadLocalContext
{
    private static final ThreadLocal<SecurityContext> SECURITY_CONTEXT = new ThreadLocal<>();

    public static SecurityContext getSecurityContext()
    {
        return SECURITY_CONTEXT.get();
    }

    public static void setSecurityContext(SecurityContext context)
    {
        SECURITY_CONTEXT.set(context);
    }
}
