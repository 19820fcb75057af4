package hit.as400compression;

import hit.as400util.BitBuffer;

import java.io.ByteArrayOutputStream;

/*
* LZSS-style compressor matching strings in a sliding window through a
* binary search tree
*/
public class LzssCompressor
    extends hit.as400compression.Compressor
{
    /**
     * Ring buffer of the last windowSize bytes, holding both the lookahead and the strings already
     * seen. Position 0 never starts a stored string, because index 0 means no node in the tree.
     */
    private byte[] window = null;
    /**
     * One node per window position, plus an extra root node at index windowSize.
     */
    private TreeNode[] tree = null;
    private int windowBits;
    private int lengthBits;
    private int windowSize;
    private int lengthRange;
    private int literalThreshold;
    private int maxMatch;
    private int rootNode;

    /**
    * Constructor creating an instance with a 4096-byte (12 bit) sliding
    * window and a maximum string length of 17 (4 bits).
    */
    public LzssCompressor()
    {
        this(12, 4);
    }

    /**
    * Constructor allowing to specify the size of the sliding window
    * (i.e. the number of bits of an offset) and the number of bits of
    * the longest possible string (aka "lookahead buffer size").
    * @param windowBits number of bits of the sliding window used for string
    * 	matching
    * @param lengthBits number of bits to hold the length of the longest
    * 	matching sequence. The actual maximum match length is
    * 	2^lengthBits + (1 + windowBits + lengthBits) / 9.
    */
    public LzssCompressor(int windowBits, int lengthBits)
    {
        super();
        this.windowBits = windowBits;
        this.lengthBits = lengthBits;
        windowSize = 1 << this.windowBits;
        lengthRange = 1 << this.lengthBits;
        // A match costs 1 + windowBits + lengthBits bits and a literal costs 9, so matches up to
        // this length are sent as literals. With 12 and 4: 17 / 9 = 1.
        literalThreshold = (1 + this.windowBits + this.lengthBits) / 9;
        // Stored lengths 0..lengthRange-1 stand for matches of literalThreshold+1 up to this
        // value. With 12 and 4, 0..15 mean 2..17.
        maxMatch = lengthRange + literalThreshold;
        // The root sits past the last window position, so it never coincides with a string.
        rootNode = windowSize; 
    }

    /**
    * Compresses a buffer from a given offset
    * @param inbuf input buffer
    * @param start offset in the input buffer
    * @param inlen length of data in input buffer
    * @return compressed data buffer
    */
    public synchronized byte[] compress(byte[] inbuf, int start, int inlen)
    {
        int i;
        int inpos;
        int inend;
        int remain;
        int matchLen;
        int replaceCnt;

        // Initialize strings in the window
        resetWindow();

        // Range of the input to be read
        inpos = start;
        inend = start + inlen;

        // Prepare first maximum-length sequence to be matched
        remain = Math.min(maxMatch, inlen);
        // Strings start at 1 because index 0 means no node and offset 0 is the end code.
        int bufferStart = 1;
        for (i = 0; i < remain; i++)
            window[bufferStart + i] = inbuf[inpos++];
        // Initialize tree pointers, inserting the first string under the root node
        initTree(bufferStart);
        // The first string is inserted without a search, so the first byte is always a literal.
        matchLen = 0;

        // Compress
        BitBuffer outbuf = new BitBuffer();
        int[] matchIdx = new int[1];
        while (remain > 0)
        {
            // Near the end the comparison can run past the real data, so the match is capped at
            // the bytes left.
            if (matchLen > remain)
                matchLen = remain;

            if (matchLen <= literalThreshold)
            {
                // Write a flag and a literal byte to output
                replaceCnt = 1;
                outbuf.write(1, 1);
                outbuf.write(8, window[bufferStart]);
            } else {
                // Write a flag, the position of the match in the window
                // and the encoded length of the match
                replaceCnt = matchLen;
                outbuf.write(1, 0);
                // Match positions are never 0, which leaves offset 0 free for the end code.
                outbuf.write(windowBits, matchIdx[0]);
                outbuf.write(lengthBits, matchLen - 1 - literalThreshold);
            }

            // Slide the window past the written bytes and get the next match
            for (i = 0; i < replaceCnt; i++)
            {
                // The slot one past the lookahead holds the oldest string. It leaves the tree
                // before its byte is overwritten.
                removeNode(maskIndex(bufferStart + maxMatch));
                // Once the input runs out, the lookahead shrinks instead of being refilled.
                if (inpos < inend)
                    window[maskIndex(bufferStart + maxMatch)] = inbuf[inpos++];
                else
                    remain--;

                bufferStart = maskIndex(bufferStart + 1);
                if (remain > 0)
                    matchLen = findMatch(bufferStart, matchIdx);
            }
        }

        // Write end-code to output
        outbuf.write(1, 0);
        // Offset 0 after a match flag marks the end. An empty input yields only this code.
        outbuf.write(windowBits, 0);

        return outbuf.toByteArray();
    }

    /**
    * Expands a buffer from a given offset
    * @param inbuf input buffer
    * @param start offset in the input buffer
    * @param inlen length of data in input buffer
    * @return extracted data buffer
    */
    public synchronized byte[] expand(byte[] inbuf, int start, int inlen)
    {
        // Initialize strings in the window
        resetWindow();

        // Decompress
        int outPos = 1;
        // Output starts at window position 1, as in compress, so the offsets read refer to the
        // same positions.
        BitBuffer inBuf = new BitBuffer(inbuf, start, inlen);
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        while (true)
        {
            if (inBuf.read(1) != 0) {
                int rBits = inBuf.read(8);
                window[outPos] = (byte)rBits;
                outBuf.write(rBits);
                outPos = maskIndex(outPos + 1);
            } else {
                int i;
                int ipos = inBuf.read(windowBits);
                // Offset 0 is the end code.
                if (ipos == 0)
                    break;
                int cnt = inBuf.read(lengthBits) + literalThreshold;
                // Writes cnt + 1 bytes, undoing the length bias, so a stored 0 gives
                // literalThreshold + 1 bytes. Copying byte by byte lets a match overlap the bytes
                // it is producing.
                for (i = 0; i <= cnt; i++)
                {
                    window[outPos] = window[maskIndex(ipos + i)];
                    outBuf.write(window[outPos]);
                    outPos = maskIndex(outPos + 1);
                }
            }
        }

        return outBuf.toByteArray();
    }

    /**
    * Wraps an index into the window bounds
    */
    private final int maskIndex(int i)
    {
        // windowSize is a power of two, so this wraps; with 4096, index 4097 becomes 1.
        return i & (windowSize - 1);
    }

    /**
    * Initializes a new (empty) sliding window
    */
    private final void resetWindow()
    {
        if (window == null)
            window = new byte[windowSize];
        // Zeroed on every call so that compress and expand start from identical window contents.
        for (int i = 0; i < window.length; i++)
            window[i] = 0;
    }

    /**
    * Resets the binary tree and inserts a first string under the root node
    * @arg string string whose prefix is candidate for inserting in the
    * tree
    */
    private final void initTree(int string)
    {
        // Reset all nodes
        if (tree == null)
        {
            // One node per window position plus the root. tree[0] acts as the null node, and its
            // parent field may be overwritten.
            tree = new TreeNode[windowSize + 1];
            for (int i = 0; i < tree.length; i++)
                tree[i] = new TreeNode();
        } else {
            for (int i = 0; i < tree.length; i++)
            {
                tree[i].right = 0;
                tree[i].left = 0;
                tree[i].parent = 0;
            }
        }
        
        // Only the root's right link is used; it points at the top of the real tree.
        tree[rootNode].right = string;
        tree[string].parent = rootNode;
    }

    /**
    * Removes a node from the binary tree
    * @arg node tree node to be removed
    * @arg newNode child node taking the place of the removed node
    */
    private final void detachNode(int node, int newNode)
    {
        TreeNode current = tree[node];
        // newNode may be 0, in which case only tree[0].parent is touched.
        tree[newNode].parent = current.parent;
        if (tree[current.parent].right == node)
            tree[current.parent].right = newNode;
        else
            tree[current.parent].left = newNode;
        // A zero parent marks the node as out of the tree, which removeNode checks.
        current.parent = 0;
    }

    /**
    * Removes an old node from the binary tree and replaces it with a new
    * one
    * @arg oldNode tree node to be removed
    * @arg newNode tree node replacing the old one
    */
    private final void replaceNode(int oldNode, int newNode)
    {
        // newNode must already be out of the tree. It takes over oldNode's parent and both
        // children.
        TreeNode oldRef = tree[oldNode];
        TreeNode newRef = tree[newNode];

        if (tree[oldRef.parent].left == oldNode)
            tree[oldRef.parent].left = newNode;
        else
            tree[oldRef.parent].right = newNode;

        newRef.parent = oldRef.parent;
        newRef.left = oldRef.left;
        newRef.right = oldRef.right;
        tree[newRef.left].parent = newNode;
        tree[newRef.right].parent = newNode;
        oldRef.parent = 0;
    }

    /**
    * Finds the rightmost node of the left subtree of a node (i.e. the
    * greatest node below it)
    * @param node tree node whose successor is to be found
    * @return address of the found node
    */
    private final int findSuccessor(int node)
    {
        int succ = tree[node].left;
        while (tree[succ].right != 0)
            succ = tree[succ].right;
        return succ;
    }

    /**
    * Removes a node from the binary tree. Replaces it, if necessary, with
    * its first successor.
    * @param node old tree node is to be removed from the binary tree
    */
    private final void removeNode(int node)
    {
        int succ;

        // Positions not in the tree, including ones never inserted, are ignored.
        if (tree[node].parent == 0)
            return;

        if (tree[node].right == 0)
        {
            detachNode(node, tree[node].left);
            return;
        }

        if (tree[node].left == 0)
        {
            detachNode(node, tree[node].right);
            return;
        }
        
        // The rightmost node of the left subtree has no right child, so removing it takes the
        // one-child path.
        succ = findSuccessor(node);
        // Detached first so that, if it is node's own left child, node's left link is already
        // updated before the links are copied.
        removeNode(succ);
        replaceNode(node, succ);
    }

    /**
    * Adds a new node to the binary tree and find the best (i.e. longest)
    * match of the prefix a position in the current sliding window. If a
    * string in the tree is a prefix of the new one, the new node replaces
    * the old one in the tree.
    * @param candidate position of a string prefix candidate for inclusion
    * in the binary tree
    * @param matchIdx output parameter to match location in the sliding
    * window
    * @return length of the longest match
    */
    private final int findMatch(int candidate, int[] matchIdx)
    {
        // Position 0 is never inserted, since 0 means no node.
        if (candidate == 0)
            return 0;

        int finger = tree[rootNode].right;
        int maxLen = 0;
        int side = 0;
        int bufLen = 0;
        int diff = 0;

        while (true)
        {
            diff = 0;
            for (bufLen = 0; bufLen < maxMatch; bufLen++)
            {
                // Signed byte difference. Any consistent order keeps the search tree valid.
                diff = window[maskIndex(candidate + bufLen)] -
                    window[maskIndex(finger + bufLen)];

                if (diff != 0)
                    break;
            }

            // Using >= prefers the deeper of two equally long matches.
            if (bufLen >= maxLen)
            {
                maxLen = bufLen;
                matchIdx[0] = finger;
                if (maxLen >= maxMatch)
                {
                    // An identical string is already stored, so the new position takes its place
                    // and each string keeps a single node.
                    replaceNode(finger, candidate);
                    return maxLen;
                }
            }
           
            if (diff >= 0)
            {
                side = tree[finger].right;
                if (side == 0)
                    tree[finger].right = candidate;
            } else {
                side = tree[finger].left;
                if (side == 0)
                    tree[finger].left = candidate;
            }
            
            // A free link was reached, so the candidate becomes a leaf there.
            if (side == 0)
            {
                tree[candidate].parent = finger;
                tree[candidate].right = 0;
                tree[candidate].left = 0;
                return maxLen;
            }

            finger = side;
        }
    }
}
