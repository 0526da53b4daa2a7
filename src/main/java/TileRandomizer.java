/*
 * Supplies random grass cell indices, 1 or 2, from one shared Random.
 */
import java.util.Random;

public final class TileRandomizer{
	private final static Random random = new Random();

	public final static int nextTileType(int minType, int maxType){
		return (1 + random.nextInt( 2 ));
	}
}
