package org.apache.hadoop.fs;

/**
 * Trash policy that JindoOssFileSystem.moveToAppropriateTrash puts in fs.trash.classname. Trash
 * moves, checkpoints and the emptier are those of TrashPolicyDefault, run on the oss file system.
 */
public class OssTrashPolicy extends TrashPolicyDefault {
}
