// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// the kinds of entity that EntityUtilities finds.
package com.brilabex.relationships;

public class RelationshipTypes
{
    public enum BrilabexRelationshipTypes
    {
        Thing,
        Subsystem
    }
}
