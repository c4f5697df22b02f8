import java.io.UnsupportedEncodingException;

/**
 * Percent-encoding of a query parameter as UTF-8 bytes; only A-Z a-z 0-9 - _ . ~ stay as they
 * are.
 */
public final class UrlEncoder
{
	static String encode(String s)
	{
		byte[] bytes;

		try
		{
			bytes = s.getBytes("UTF-8");
		}

		catch(UnsupportedEncodingException e)
		{
			bytes = s.getBytes();
		}

		StringBuffer out = new StringBuffer();

		for(int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xFF;

			if(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '~')
				out.append((char)c);
			else
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}

		return out.toString();
	}
}
