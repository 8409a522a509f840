/* Stand-in for the host runtime: a value of an expression, an int, a double or a string. */
package Expressions;

public class CValue
{
	private static final int	TYPE_INT	= 0, TYPE_DOUBLE = 1, TYPE_STRING = 2;

	private int				type;
	private int				intValue;
	private double			doubleValue;
	private String			stringValue;

	public CValue(int value)
	{
		forceInt(value);
	}

	public CValue(double value)
	{
		forceDouble(value);
	}

	public void forceInt(int value)
	{
		type = TYPE_INT;
		intValue = value;
	}

	public void forceDouble(double value)
	{
		type = TYPE_DOUBLE;
		doubleValue = value;
	}

	public void forceString(String value)
	{
		type = TYPE_STRING;
		stringValue = value;
	}

	public int getInt()
	{
		return type == TYPE_INT ? intValue : (int) getDouble();
	}

	public double getDouble()
	{
		switch (type)
		{
			case TYPE_INT:
				return intValue;
			case TYPE_DOUBLE:
				return doubleValue;
			default:
				try
				{
					return Double.parseDouble(stringValue.trim());
				} catch (NumberFormatException e)
				{
					return 0;
				}
		}
	}

	public String getString()
	{
		switch (type)
		{
			case TYPE_INT:
				return Integer.toString(intValue);
			case TYPE_DOUBLE:
				return Double.toString(doubleValue);
			default:
				return stringValue;
		}
	}
}
