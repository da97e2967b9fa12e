/*
 * Recommended user card, with JSON text from JsonModel.
 */
package media.itsme.common.model;

public class RecommendModel extends JsonModel {
	
	public String portrait;
	public String nick;
	public int gold;
	public int uid;
	public int follower;
	
}
