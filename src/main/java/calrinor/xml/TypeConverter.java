/*
 * Converts between the text stored in the XML state and typed Java values, with one static nested
 * subclass per supported type. The base constructor records the converter's target type from the
 * subclass's generic argument, and that name appears in the trace messages logged when parsing
 * fails. Most subclasses only override convertFromString and inherit the toString-based
 * convertToString. Parse failures usually return null rather than throwing, though the CDATA, UUID
 * and Character converters do not catch exceptions.
 */
package calrinor.xml;

import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jdom.CDATA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.util.StringUtil;

/**
 * TypeConverter's perform the actual conversion of XML text into native types.
 *
 */
public abstract class TypeConverter<T>
{
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * The type of object that this converter converts to and from.
	 */
	protected final String type;
	
	protected TypeConverter()
	{
		// Reads the concrete type argument from the direct superclass, so each converter must
		// extend TypeConverter directly with a concrete type; otherwise the cast or array lookup
		// fails at construction.
		ParameterizedType t = (ParameterizedType)getClass().getGenericSuperclass();
		this.type = t.getActualTypeArguments()[0].toString();
	}

	protected void conversionFailed(String str, Throwable t)
	{
		// Trace level only, so a failed conversion is silent under normal logging and the caller
		// sees just the null.
		if (log.isTraceEnabled())
			log.trace(String.format("Unable to convert %s to %s", str, type), t);
	}

	/**
	 * Converts a native object to its string representation.
	 * @param obj object to convert.
	 * @return string representation of the object.
	 */
	public String convertToString(T obj)
	{
		// A null value becomes a null string rather than the text "null".
		return obj==null?null:obj.toString();
	}

	/**
	 * Converts a string into a native object.
	 * 
	 * @param str string to convert to an object.
	 * @return converted value, or null if conversion fails.
	 */
	public abstract T convertFromString(String str);
	
	static class CDATAConverter extends TypeConverter<CDATA>
	{
		@Override
		public CDATA convertFromString(String str)
		{
			return new CDATA(str);
		}
		
		@Override
		public String convertToString(CDATA cdata)
		{
			// Emits the raw text without CDATA markers, so it round-trips with convertFromString
			// above.
			return cdata.getText();
		}
	}

	static class UUIDConverter extends TypeConverter<UUID>
	{
		@Override
		public UUID convertFromString(String str)
		{
			// Malformed input is not caught here, so UUID.fromString's IllegalArgumentException
			// reaches the caller instead of a null.
			return UUID.fromString(str);
		}
	}

	static class StringConverter extends TypeConverter<String>
	{
		@Override
		public String convertFromString(String str)
		{
			return str;
		}
	}

	static class DateConverter extends TypeConverter<Date>
	{
		/**
		 * The Z pattern reads offsets like +0100, not +01:00. SimpleDateFormat keeps mutable
		 * state, so each use below holds its lock.
		 */
		private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		// Matches dates whose time zone offset contains a colon, e.g. +01:00
		private static final Pattern DotNetDatePattern = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d");
		
		@Override
		public Date convertFromString(String str)
		{
			try
			{
				// find() searches anywhere in the string, and the last colon in the whole string
				// is removed. For example, an offset of +05:30 becomes +0530, which the Z pattern
				// accepts.
				if(DotNetDatePattern.matcher(str).find())
				{
					int colonIndex = str.lastIndexOf(":");
					str = str.substring(0, colonIndex)+str.substring(colonIndex+1);
				}
				
				synchronized (dateFormat)
				{
					return dateFormat.parse(str);
				}
			}
			catch (ParseException e)
			{
				conversionFailed(str, e);
			}
			// Reached only after a ParseException; other runtime exceptions propagate.
			return null;
		}
		
		@Override
		public String convertToString(Date date)
		{
			synchronized (dateFormat)
			{
				return dateFormat.format(date);
			}
		}
	}

	static class BigDecimalConverter extends TypeConverter<BigDecimal>
	{
		@Override
		public BigDecimal convertFromString(String str)
		{
			try
			{
				return new BigDecimal(str);
			}
			catch (NumberFormatException e)
			{
				conversionFailed(str, e);
			}
			return null;
		}
	}

	static class DoubleConverter extends TypeConverter<Double>
	{
		@Override
		public Double convertFromString(String str)
		{
			try
			{
				return Double.parseDouble(str);
			}
			catch (NumberFormatException e)
			{
				// parseDouble accepts "Infinity" but not the XML Schema spellings "INF" and
				// "-INF", so those are checked only after parsing fails.
				if ("INF".equals(str))
					return Double.POSITIVE_INFINITY;
				if ("-INF".equals(str))
					return Double.NEGATIVE_INFINITY;
				conversionFailed(str, e);
			}
			return null;
		}

		@Override
		public String convertToString(Double d)
		{
			// d is unboxed for the comparisons, so a null argument throws instead of returning
			// null.
			return d==Double.POSITIVE_INFINITY?"INF":(d==Double.NEGATIVE_INFINITY?"-INF":d.toString());
		}
	}

	static class FloatConverter extends TypeConverter<Float>
	{
		@Override
		public Float convertFromString(String str)
		{
			try
			{
				return Float.parseFloat(str);
			}
			catch (NumberFormatException e)
			{
				if ("INF".equals(str))
					return Float.POSITIVE_INFINITY;
				if ("-INF".equals(str))
					return Float.NEGATIVE_INFINITY;
				conversionFailed(str, e);
			}
			return null;
		}

		@Override
		public String convertToString(Float f)
		{
			return f==Float.POSITIVE_INFINITY?"INF":(f==Float.NEGATIVE_INFINITY?"-INF":f.toString());
		}
	}

	static class LongConverter extends TypeConverter<Long>
	{
		@Override
		public Long convertFromString(String str)
		{
			try
			{
				return Long.parseLong(str);
			}
			catch (NumberFormatException e)
			{
				conversionFailed(str, e);
			}
			return null;
		}
	}

	static class IntegerConverter extends TypeConverter<Integer>
	{
		@Override
		public Integer convertFromString(String str)
		{
			try
			{
				return Integer.parseInt(str);
			}
			catch (NumberFormatException e)
			{
				conversionFailed(str, e);
			}
			return null;
		}
	}

	static class ShortConverter extends TypeConverter<Short>
	{
		@Override
		public Short convertFromString(String str)
		{
			try
			{
				// Values outside the short range also throw NumberFormatException and so yield
				// null.
				return Short.parseShort(str);
			}
			catch (NumberFormatException e)
			{
				conversionFailed(str, e);
			}
			return null;
		}
	}

	static class CharacterConverter extends TypeConverter<Character>
	{
		@Override
		public Character convertFromString(String str)
		{
			// An empty string gives null; any characters after the first are ignored, so "yes"
			// gives 'y'.
			return str.length() == 0 ? null : str.charAt(0);
		}
	}

	static class ByteConverter extends TypeConverter<Byte>
	{
		@Override
		public Byte convertFromString(String str)
		{
			try
			{
				// Parses as an int and then narrows, so values outside -128..127 wrap: "200" gives
				// -56 and "300" gives 44.
				return new Byte((byte)Integer.parseInt(str));
			}
			catch (NumberFormatException e)
			{
				conversionFailed(str, e);
			}
			return null;
		}

		@Override
		public String convertToString(Byte b)
		{
			// Masking prints the byte as unsigned, so -56 is written as "200", which parses back
			// to -56 above.
			return Integer.toString(b & 0xff);
		}
	}

	static class BooleanConverter extends TypeConverter<Boolean>
	{
		@Override
		public Boolean convertFromString(String str)
		{
			// The parsing rules come from StringUtil.parseBoolean; a null result is logged at
			// trace level without an exception and is returned as is.
			Boolean boolVal = StringUtil.parseBoolean(str);
			if (null == boolVal)
			{
				if (log.isTraceEnabled())
					log.trace(String.format("Unable to convert %s to %s", str, type));
			}

			return boolVal;
		}
	}

}
