/*
 * Holds one heart's color as a hex string and picks a random palette entry when none is given. It
 * turns that string into an ARGB int for tinting and maps palette strings to heart drawable
 * resources.
 */
package media.itsme.common.animation.clicklike;

import android.graphics.Color;

import com.braletro.tookkit.json.JsonHelper;
import com.braletro.tookkit.log.Logger;

import java.io.Serializable;
import java.util.Random;

import media.itsme.common.AppResources;

/**
 * 封装的心的颜色获取类
 */
public class HeartColor implements Serializable {
    public static final String[] COLOR_TABLE = {"#fe007f", "#ffff01", "#8cff01", "#c927ff", "#00dadb", "#ff0000"};
    static final int ERR_COLOR = 0;
    static final String TAG = "HeartColor";
    public String _hexColor = null;

    public HeartColor(String hexColor) {
        if (hexColor == null) {
            Random random = new Random();
            // random.nextInt(COLOR_TABLE.length - 1) returns 0 to 4, so a random pick covers only
            // the first five table entries.
            hexColor = COLOR_TABLE[random.nextInt(COLOR_TABLE.length - 1)];
        }
        _hexColor = hexColor;
    }

    public int rgb() {
        // If parsing throws, for example on a malformed string, the error is logged and 0
        // (transparent black) is returned instead of propagating.
        int color = ERR_COLOR;
        try {
            // The constructor always fills _hexColor, but the field is public and can be
            // reassigned, so null here falls back to the first palette entry.
            if (_hexColor == null)
                color = Color.parseColor(COLOR_TABLE[0]);
            else
                color = Color.parseColor(_hexColor);
        } catch (Exception ex) {
            Logger.logError(TAG, "rgb()", ex);
        }
        return color;
    }

    public String getColor() {
        return _hexColor;
    }
    
    /**
     * Matching is exact, case-sensitive string equality, so "#FE007F", null or any color outside
     * the table returns -1; the table index and the resource name suffix do not follow the same
     * order.
     */
    public static int getResByColor(String color){
    	int drawableRes = -1;
    	if(color!=null){
    		if(color.equals(COLOR_TABLE[0])){
    			drawableRes = AppResources.DrawableRes.heart_color_one;
    		}else if(color.equals(COLOR_TABLE[1])){
    			drawableRes = AppResources.DrawableRes.heart_color_two;
    		}else if(color.equals(COLOR_TABLE[2])){
    			drawableRes = AppResources.DrawableRes.heart_color_six;
    		}else if(color.equals(COLOR_TABLE[3])){
    			drawableRes = AppResources.DrawableRes.heart_color_fourt;
    		}else if(color.equals(COLOR_TABLE[4])){
    			drawableRes = AppResources.DrawableRes.heart_color_three;
    		}else if(color.equals(COLOR_TABLE[5])){
    			drawableRes = AppResources.DrawableRes.heart_color_five;
    		}
    	}
    	
    	return drawableRes;
    }

    public String toString(){
        return JsonHelper.toString(this);
    }
}
