/*
 * Drives the editor's canvas from the test by calling its key and paint methods directly, then
 * checks the map file it saves and loads and the pixels it paints. Each test starts on a fresh 12
 * x 10 editor opened through the size form, and every paint goes into one off-screen frame that
 * the pixel checks read afterwards. Timed key sequences run inside Host.serially, so the editor's
 * own paint loop adds no frames while a key is held.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapCanvasTest {
	/** drawMiniMap's background, then its colour for each tile value 1 to 7. */
	static final int[] MINIMAP_COLOURS = {0x788200, 0x644600, 0x503200, 0x3C1E00, 0xC8C8C8, 0x00FF00, 0xC80000, 0xFF0000};

	private MapCanvas canvas;
	private Image frame;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Before
	public void openEditor() throws Exception {
		canvas = Host.openEditor();
		frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Drops the alpha byte so results compare with the plain RGB values in MINIMAP_COLOURS.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Holds the key for the given number of frames, then lets it go. */
	private void hold(int keyCode, int frames) {
		// Each paint is one frame, so frames sets how long the key stays down; press holds for a
		// single frame.
		canvas.keyPressed(keyCode);
		for (int i = 0; i < frames; i++) canvas.paint(frame.getGraphics());
		canvas.keyReleased(keyCode);
	}

	private void press(int keyCode) throws Exception {
		Host.serially(() -> hold(keyCode, 1));
	}

	@Test
	public void editsAndSavesOverTheMapFile() throws Exception {
		// These 200 bytes are longer than the 122-byte map saved below, so the full-array check
		// also shows that saving cuts the file to the map's length.
		Files.write(Host.MAP.toPath(), new byte[200]);
		int fire = canvas.getKeyCode(Canvas.FIRE), right = canvas.getKeyCode(Canvas.RIGHT);
		Host.serially(() -> {
			hold(Canvas.KEY_NUM1, 1); // below tile 1: stays 1
			hold(fire, 1);
			hold(right, 6); // 4 px a frame: the next cell
			Thread.sleep(151);
			hold(Canvas.KEY_NUM3, 2); // one step per 150 ms: tile 2
			hold(fire, 1);
			hold(right, 6);
			for (int i = 0; i < 6; i++) {
				Thread.sleep(151);
				hold(Canvas.KEY_NUM3, 1); // past tile 7: stays 7
			}
			hold(fire, 1);
			hold(canvas.getKeyCode(Canvas.DOWN), 6);
			hold(fire, 1);
			hold(Canvas.KEY_NUM0, 1);
			hold(canvas.getKeyCode(Canvas.LEFT), 6);
			hold(fire, 1);
			hold(-8, 1);
		});
		// The file then holds the width and height bytes, then one byte per cell row by row, since
		// moving right fills consecutive bytes.
		press(-6);

		byte[] expected = new byte[2 + 12 * 10];
		expected[0] = 12;
		expected[1] = 10;
		expected[2] = 1;
		expected[3] = 2;
		expected[4] = 7;
		// Only the first three cells of the top row keep a tile; the cells visited after moving
		// down end as zero.
		assertArrayEquals(expected, Files.readAllBytes(Host.MAP.toPath()));
	}

	@Test
	public void loadsTheMapFileIntoTheMiniMap() throws Exception {
		byte[] map = {4, 2, 1, 2, 3, 4, 5, 6, 7, 0};
		Files.write(Host.MAP.toPath(), map);
		press(-7);
		// Each cell is 2 x 2 minimap pixels, so the 4-wide map starts 8 pixels from the right
		// edge; cell 5 (tile 6) is checked at left + 2, y 2.
		int left = canvas.getWidth() - 8;
		for (int cell = 0; cell < 8; cell++) {
			int tile = map[2 + cell];
			assertEquals(MINIMAP_COLOURS[tile], pixel(frame, left + cell % 4 * 2, cell / 4 * 2));
			// The 96 x 48 map is centred, and walls.png fills each tile with its minimap colour.
			int x = (canvas.getWidth() - 96) / 2 + cell % 4 * 24 + 12, y = (canvas.getHeight() - 48) / 2 + cell / 4 * 24 + 12;
			if (tile != 0) assertEquals(MINIMAP_COLOURS[tile], pixel(frame, x, y));
		}

		press(-6);
		assertArrayEquals(map, Files.readAllBytes(Host.MAP.toPath()));
		Files.delete(Host.MAP.toPath());
		press(-7); // no file: the tiles stay
		press(-6);
		assertArrayEquals(map, Files.readAllBytes(Host.MAP.toPath()));

		byte[] wide = new byte[2 + 200]; // 128 cells or more a side
		// 200 does not fit a signed byte and reads as -56 in Java; the round trip needs it back
		// unchanged.
		wide[0] = (byte) 200;
		wide[1] = 1;
		wide[201] = 7;
		Files.write(Host.MAP.toPath(), wide);
		press(-7);
		press(-6);
		assertArrayEquals(wide, Files.readAllBytes(Host.MAP.toPath()));
	}

	@Test
	public void poundTogglesMiniMapAndTilePreview() throws Exception {
		int right = canvas.getWidth() - 1;
		Host.serially(() -> canvas.paint(frame.getGraphics()));
		assertEquals(MINIMAP_COLOURS[0], pixel(frame, right, 0));
		assertEquals(MINIMAP_COLOURS[1], pixel(frame, 12, 12));

		press(Canvas.KEY_POUND);
		assertNotEquals(MINIMAP_COLOURS[0], pixel(frame, right, 0));
		assertNotEquals(MINIMAP_COLOURS[1], pixel(frame, 12, 12));

		press(Canvas.KEY_POUND);
		assertEquals(MINIMAP_COLOURS[0], pixel(frame, right, 0));
		assertEquals(MINIMAP_COLOURS[1], pixel(frame, 12, 12));
	}
}
