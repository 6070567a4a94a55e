// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// one row of an InfoTable: field name to value.
package com.brilabex.types.collections;

import java.util.LinkedHashMap;

public class ValueCollection extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
