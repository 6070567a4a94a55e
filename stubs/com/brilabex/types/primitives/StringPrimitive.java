// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// a STRING value.
package com.brilabex.types.primitives;

public class StringPrimitive
{
    private final String value;

    public StringPrimitive(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
