// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: pictures the stand-in draws itself (captcha, default avatars) and media sniffing.
package gateway;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class Images {
	private Images() {
	}

	/** About 100x30 px, the code in dark letters over noise lines. */
	static byte[] captcha(String code, Random rnd) {
		BufferedImage img = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(235, 240, 250));
		g.fillRect(0, 0, 100, 30);
		g.setStroke(new BasicStroke(1f));
		for (int k = 0; k < 8; k++) {
			g.setColor(new Color(150 + rnd.nextInt(80), 150 + rnd.nextInt(80), 150 + rnd.nextInt(80)));
			g.drawLine(rnd.nextInt(100), rnd.nextInt(30), rnd.nextInt(100), rnd.nextInt(30));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		for (int k = 0; k < code.length(); k++) {
			g.setColor(new Color(rnd.nextInt(90), rnd.nextInt(90), 60 + rnd.nextInt(90)));
			g.drawString(String.valueOf(code.charAt(k)), 6 + k * 18, 22 + rnd.nextInt(5) - 2);
		}
		g.dispose();
		return png(img);
	}

	/** A square with the first letter of the name, for accounts without an avatar. */
	static byte[] letter(String name, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int h = name == null ? 0 : name.toLowerCase().hashCode();
		g.setColor(new Color(80 + (h & 0x7f), 80 + ((h >> 8) & 0x7f), 80 + ((h >> 16) & 0x7f)));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 2 / 3));
		String s = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
		int w = g.getFontMetrics().stringWidth(s);
		g.drawString(s, (size - w) / 2, size * 3 / 4);
		g.dispose();
		return png(img);
	}

	static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {mime, extension} of known media, or null. */
	static String[] sniff(byte[] b) {
		if (b == null || b.length < 4) return null;
		if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return new String[] { "image/png", "png" };
		if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return new String[] { "image/jpeg", "jpg" };
		if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return new String[] { "image/gif", "gif" };
		if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'A')
			return new String[] { "audio/x-wav", "wav" };
		if (b[0] == '#' && b[1] == '!' && b[2] == 'A' && b[3] == 'M') return new String[] { "audio/amr", "amr" };
		if (b[0] == 'M' && b[1] == 'T' && b[2] == 'h' && b[3] == 'd') return new String[] { "audio/midi", "mid" };
		if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') return new String[] { "audio/mpeg", "mp3" };
		return null;
	}

	/** {width, height} of a PNG, GIF or JPEG, or null. */
	static int[] size(byte[] b) {
		String[] t = sniff(b);
		if (t == null) return null;
		if (t[1].equals("png") && b.length > 24) return new int[] { be(b, 16, 4), be(b, 20, 4) };
		if (t[1].equals("gif") && b.length > 10) return new int[] { (b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8 };
		if (t[1].equals("jpg")) {
			int k = 2;
			while (k + 9 < b.length) {
				if ((b[k] & 0xff) != 0xff) return null;
				int marker = b[k + 1] & 0xff, len = be(b, k + 2, 2);
				if (marker >= 0xc0 && marker <= 0xc3) return new int[] { be(b, k + 7, 2), be(b, k + 5, 2) };
				k += 2 + len;
			}
		}
		return null;
	}

	private static int be(byte[] b, int off, int n) {
		int v = 0;
		for (int k = 0; k < n; k++) v = v << 8 | (b[off + k] & 0xff);
		return v;
	}
}
