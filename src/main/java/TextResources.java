import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The game's text table, read from a UTF-8 resource: line i is entry i, and the two characters
 * \n inside an entry stand for a line break.
 */
public final class TextResources
{
	private static final int COUNT = 225;
	static String[] texts = new String[COUNT];

	static
	{
		// Empty entries until load succeeds, so readers never meet null.
		for(int i = 0; i < COUNT; i++)
			texts[i] = "";
	}

	static void load(String name) throws IOException
	{
		InputStream in = TextResources.class.getResourceAsStream(name);

		if(in == null)
			throw new IOException(name);

		try
		{
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			boolean slash = false;
			int index = 0;

			while(index < COUNT)
			{
				int c = reader.read();

				// A backslash before n is a line break; any other is kept.
				if(slash)
				{
					slash = false;

					if(c == 'n')
					{
						line.append('\n');
						continue;
					}

					line.append('\\');
				}

				if(c == -1 || c == '\n')
				{
					texts[index++] = line.toString();
					line.setLength(0);

					if(c == -1)
						break;
				}
				else if(c == '\\')
					slash = true;
				else if(c != '\r' && c != 0xFEFF)
					line.append((char)c);
			}
		}

		finally
		{
			in.close();
		}
	}
}
