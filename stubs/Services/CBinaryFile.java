/* Stand-in for the host runtime: reads an object's property bytes, little-endian. */
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBinaryFile
{
	private final ByteBuffer	data;

	public CBinaryFile(byte[] bytes)
	{
		data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return data.getShort();
	}

	public int readInt()
	{
		return data.getInt();
	}
}
