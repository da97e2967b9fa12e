/*
 * Plain holder for a hashtag, with every field kept as text.
 */
package media.itsme.common.model;

public class HashTagModel {

	public String id;
	public String name;
	public String num;
	public String type;
	public String sort;
	public String country;
	
}
