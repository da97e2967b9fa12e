/*
 * Describes an ad page entry, built from server JSON by fromJson, or a holder wrapping a list of
 * such entries whose image addresses getUrls turns into Uri objects.
 */
package media.itsme.common.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdViewPageModel {

    public String image;
    public String link;
    public String name;
    public int atom;
    public String param_val;

    /**
     * Default type value for every entry unless a caller changes it.
     */
    public int type = 4;

    private List<AdViewPageModel> _data = new ArrayList<AdViewPageModel>();

    public AdViewPageModel() {
    }

    public AdViewPageModel(List<AdViewPageModel> data) {
        _data = data;
    }

    public List<AdViewPageModel> getAdViewPageModelList() {
        return _data;
    }

    /**
     * Reads the wrapped list, not this object's own image, so a single entry from fromJson returns
     * an empty list.
     */
    public List<Uri> getUrls() {
        List<Uri> uris = new ArrayList<Uri>();
        for (AdViewPageModel ad : _data) {
            uris.add(Uri.parse(ad.image));
        }
        return uris;
    }
    
    /**
     * Maps act_pic, act_url and act_name to image, link and name with "" as fallback; atom becomes
     * 0 when absent, and param_val stays null.
     */
    public static AdViewPageModel fromJson(JSONObject json) {
		AdViewPageModel m = new AdViewPageModel();
		m.image = json.optString("act_pic", "");
		m.link = json.optString("act_url", "");
		m.atom = json.optInt("atom");
		m.name = json.optString("act_name", "");
		return m;
    }
    @Override
	public String toString() {
    	// Builds a JSON-like text by plain concatenation; nulls print as the word null.
    	String _name = "\"name\":" + "\"" + name + "\""; 
    	String _link = "\"link\":" + "\"" + link + "\"";
    	String _image = "\"image\":"+ "\"" + image + "\"";
    	String _param_val = "\"param_val\":" + "\"" + param_val + "\"";
    	String _type = "\"type\":" + type;
		return "{" + _name + _link + _image + _param_val + _type + "}";
	}
}
