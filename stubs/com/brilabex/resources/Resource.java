// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// the base class of an extension's Resource.
package com.brilabex.resources;

import java.io.Serializable;

public class Resource implements Serializable
{
    private static final long serialVersionUID = 1L;
}
