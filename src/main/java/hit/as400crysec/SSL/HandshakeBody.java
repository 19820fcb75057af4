package hit.as400crysec.SSL;

import hit.as400crysec.StreamableData;

/**
 * Body of a handshake message: each body writes and reads its own 24-bit length first.
 */
public abstract class HandshakeBody implements StreamableData
{
}
