/*
 * Constant names are matched as text against RS05_Role_Menu.Permissions, so renaming one changes
 * what matches.
 */
package net.fentalio.vsfa.v001v.common;

/**
 * What a role may do with a menu.
 */
public enum EOperationPermissions
{
    Approval,
    Delete
}
