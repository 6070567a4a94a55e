// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// the application context; the repository directory is the system property brilabex.repositoryDirectory.
package com.brilabex.system;

import java.io.File;

public class ApplicationContext
{
    private static final ApplicationContext INSTANCE = new ApplicationContext();

    public static ApplicationContext getInstance()
    {
        return INSTANCE;
    }

    public String getRepositoryDirectory()
    {
        return System.getProperty("brilabex.repositoryDirectory", File.separator + "BrilabexStorage" + File.separator + "repository");
    }
}
