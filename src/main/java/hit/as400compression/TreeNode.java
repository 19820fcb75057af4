package hit.as400compression;

/**
* A node in a binary tree structure
*/
public class TreeNode
{
    /**
     * Links are indices into the tree array; 0 means no node.
     */
    public int parent;
    public int left;
    public int right = 0;

    public TreeNode()
    {
        left = 0;
        parent = 0;
    }
}
