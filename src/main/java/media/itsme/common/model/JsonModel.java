/*
 * Gives subclasses a toString that serializes their public fields through JsonHelper.
 */
package media.itsme.common.model;

import com.braletro.tookkit.json.JsonHelper;

public class JsonModel {
	
	/** json字符串 **/
	public String toString() {
		return JsonHelper.toString(this);
	}
	
}
