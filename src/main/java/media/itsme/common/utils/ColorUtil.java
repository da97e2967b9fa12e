/*
 * Resolves a color resource id to its color value through the application's resources.
 */
package media.itsme.common.utils;

import media.itsme.common.TurtleApplication;

public class ColorUtil {

	public static int getColor2(int r) {
		return TurtleApplication.getInstance().getResources().getColor(r);
	}
}
