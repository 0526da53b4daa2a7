import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	/** Draws each text at the x that follows it, all on one image, and returns its pixels. */
	private static int[] draw(Object font, Object... textAndX) throws Exception {
		Image image = Image.createImage(200, 13);
		for (int i = 0; i < textAndX.length; i += 2) {
			font.getClass().getMethod("drawString", Graphics.class, String.class, int.class, int.class)
					.invoke(font, image.getGraphics(), textAndX[i], textAndX[i + 1], 0);
		}
		int[] rgb = new int[200 * 13];
		image.getRGB(rgb, 0, 200, 0, 0, 200, 13);
		return rgb;
	}

	@Test
	public void drawsYellowTextAndMeasuresWhatItDraws() throws Exception {
		BitmapFont font = new BitmapFont("/13fnt", 0x00ffff00, 0x00000000);
		String text = "Ёё\u0001Жж";
		int[] drawn = draw(font, text + "W", 0);
		boolean yellow = false;
		for (int rgb : drawn) yellow |= (rgb & 0xFFFFFF) == 0xFFFF00;
		assertTrue(yellow);
		// drawString advances by exactly what stringWidth measures, and code 1 has no width.
		assertArrayEquals(drawn, draw(font, text, 0, "W", font.stringWidth(text)));
		assertEquals(font.stringWidth("ЁёЖж"), font.stringWidth(text));
	}

	/** Loads its own BitmapFont and hands it its resources at most 100 bytes a read, as a stream may. */
	private static final class PiecesLoader extends ClassLoader {
		PiecesLoader() {
			super(BitmapFontTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.equals("BitmapFont")) return super.loadClass(name, resolve);
			try {
				byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("BitmapFont.class").toURI()));
				return defineClass(name, code, 0, code.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(super.getResourceAsStream(name)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 100));
				}
			};
		}
	}

	@Test(timeout = 10000) // a half-read image makes the host wait for it for ever
	public void readsTheFontFromAStreamThatHandsItOverInPieces() throws Exception {
		Object font = new PiecesLoader().loadClass("BitmapFont").getConstructor(String.class, int.class, int.class)
				.newInstance("/13fnt", 0x00ffff00, 0x00000000);
		assertArrayEquals(draw(new BitmapFont("/13fnt", 0x00ffff00, 0x00000000), "Жж", 0), draw(font, "Жж", 0));
	}
}
