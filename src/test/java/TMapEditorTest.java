/*
 * Checks that the size form rejects an empty width and that accepting 12 by 10 opens an editor
 * whose minimap has that size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TMapEditorTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void sizeFormOpensAnEditorOfThatSize() throws Exception {
		try {
			// The command handler runs on this thread, so its NumberFormatException reaches the
			// test and the form stays shown.
			Host.pressOk("", "10");
			fail("an empty width was taken");
		} catch (NumberFormatException expected) {
		}
		assertSame(Host.form, Host.current());

		MapCanvas canvas = Host.openEditor();
		Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Host.serially(() -> canvas.paint(frame.getGraphics()));
		// 12 x 10 cells make a 24 x 20 minimap in the top-right corner.
		int left = canvas.getWidth() - 24;
		// Column left, row 19 is the minimap's bottom-left pixel; one pixel further left or one
		// row lower lies outside it.
		assertEquals(MapCanvasTest.MINIMAP_COLOURS[0], MapCanvasTest.pixel(frame, left, 19));
		assertNotEquals(MapCanvasTest.MINIMAP_COLOURS[0], MapCanvasTest.pixel(frame, left - 1, 0));
		assertNotEquals(MapCanvasTest.MINIMAP_COLOURS[0], MapCanvasTest.pixel(frame, left, 20));
	}
}
