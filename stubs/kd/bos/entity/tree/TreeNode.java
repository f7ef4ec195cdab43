/*
 * Stand-in for the Cosmic platform (kd.bos): a node of a tree control's data (the members of an import, in the
 * module's member sync). The module only passes lists of nodes on, so the stand-in holds no members.
 */
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
}
