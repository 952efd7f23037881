/*
 * Stand-in for gx.gxPG4 of a licence-plate recognition engine's SDK (not served by any registry):
 * the four corners of a found plate in image pixels, clockwise from the top left.
 */
package gx;

public class gxPG4 {
	private final int[] xy;

	public gxPG4(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		this.xy = new int[] { x1, y1, x2, y2, x3, y3, x4, y4 };
	}

	public int getX1() { return xy[0]; }
	public int getY1() { return xy[1]; }
	public int getX2() { return xy[2]; }
	public int getY2() { return xy[3]; }
	public int getX3() { return xy[4]; }
	public int getY3() { return xy[5]; }
	public int getX4() { return xy[6]; }
	public int getY4() { return xy[7]; }
}
