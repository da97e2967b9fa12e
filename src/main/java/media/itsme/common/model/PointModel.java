/*
 * Serializable holder for one point count.
 */
package media.itsme.common.model;

import java.io.Serializable;

public class PointModel implements Serializable {

	public int count = 0;

}
