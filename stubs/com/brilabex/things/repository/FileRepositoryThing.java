// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// a file repository thing: a folder named after the thing in the platform's repository directory.
package com.brilabex.things.repository;

import com.brilabex.common.interfaces.IRepository;

public class FileRepositoryThing implements IRepository
{
    private final String rootPath;

    public FileRepositoryThing(String rootPath)
    {
        this.rootPath = rootPath;
    }

    @Override
    public String getRootPath()
    {
        return rootPath;
    }
}
