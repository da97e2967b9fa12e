/*
 * A one-method callback interface whose onDownMotionEvent takes no arguments and returns nothing.
 */
package media.itsme.common.fragment;

public interface DownMotionListener {
    public void onDownMotionEvent();
}
