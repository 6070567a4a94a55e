// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// finds the platform subsystem, and a file repository thing when a folder of its name
// exists in the repository directory.
package com.brilabex.entities.utils;

import java.io.File;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.repository.FileRepositoryThing;

public final class EntityUtilities
{
    public static Object findEntity(String name, BrilabexRelationshipTypes type)
    {
        if (type == BrilabexRelationshipTypes.Subsystem)
            return "PlatformSubsystem".equals(name) ? new PlatformSubsystem() : null;

        if (name == null || name.isEmpty())
            return null;
        File root = new File(ApplicationContext.getInstance().getRepositoryDirectory(), name);
        return root.isDirectory() ? new FileRepositoryThing(root.getPath()) : null;
    }
}
