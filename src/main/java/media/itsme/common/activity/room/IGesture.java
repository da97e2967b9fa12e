/*
 * Declares four no-argument callbacks, one for each fling direction.
 */
package media.itsme.common.activity.room;

public interface IGesture {
	public void flingUp();

	public void flingDown();

	public void flingLeft();

	public void flingRight();

}
