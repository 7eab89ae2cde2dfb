package org.apache.hadoop.fs;

/**
 * Trash policy that JindoFileSystem.moveToAppropriateTrash puts in fs.trash.classname. Trash
 * moves, checkpoints and the emptier are those of TrashPolicyDefault, run on the jfs file system.
 */
public class JfsTrashPolicy extends TrashPolicyDefault {
}
