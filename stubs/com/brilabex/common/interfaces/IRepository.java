// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// a repository thing, whose files lie under its root path.
package com.brilabex.common.interfaces;

public interface IRepository
{
    String getRootPath();
}
