import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	/** Draws each text at the x that follows it, all on one image, and returns its pixels. */
	private static int[] draw(BitmapFont font, Object... textAndX) {
		Image image = Image.createImage(200, 13);
		for (int i = 0; i < textAndX.length; i += 2) {
			font.drawString(image.getGraphics(), (String) textAndX[i], (Integer) textAndX[i + 1], 0);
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
}
