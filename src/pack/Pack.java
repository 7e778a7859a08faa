import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: writes the packs that MainCanvas reads, in its format (an int total length, an int
 * entry count, an int file position per entry, then the entries). Arguments: the folder of
 * l0_0.txt and the output folder. The pack l0_0 holds the strings as writeUTF entries; r1 holds
 * the sounds (entries 0-6, empty placeholders) and one blank image for every image entry.
 */
public class Pack
{
	public static void main(String[] args) throws IOException
	{
		Files.createDirectories(Paths.get(args[1]));
		List<String> lines = Files.readAllLines(Paths.get(args[0], "l0_0.txt"), StandardCharsets.UTF_8);
		byte[][] strings = new byte[240][];
		for(String line : lines)
		{
			if(line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			int space = line.indexOf(' ');
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			new DataOutputStream(entry).writeUTF(line.substring(space + 1));
			strings[Integer.parseInt(line.substring(0, space))] = entry.toByteArray();
		}
		write(args[1] + "/l0_0", strings);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		byte[][] art = new byte[120][];
		for(int i = 9; i < art.length; i++)
		{
			art[i] = png.toByteArray();
		}
		write(args[1] + "/r1", art);
	}

	private static void write(String file, byte[][] entries) throws IOException
	{
		int position = 8 + 4 * entries.length;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] starts = new int[entries.length];
		for(int i = 0; i < entries.length; i++)
		{
			starts[i] = position + body.size();
			if(entries[i] != null)
			{
				body.write(entries[i]);
			}
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(position + body.size());
		out.writeInt(entries.length);
		for(int start : starts)
		{
			out.writeInt(start);
		}
		body.writeTo(out);
		out.close();
	}
}
