/*
 * Immutable screen coordinate pair with a flag marking whether the position is usable.
 */
package uk.co.telvadex.flight_display_plus_britain;

public class ScreenPos {
	public final int x;
	public final int y;
	public final boolean valid;
	
	ScreenPos(int xPos, int yPos, boolean validPos){
		x = xPos;
		y = yPos;
		valid = validPos;
	}
}
