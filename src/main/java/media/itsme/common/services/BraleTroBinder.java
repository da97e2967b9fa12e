package media.itsme.common.services;

import android.os.Binder;

import com.torvanix.IBraleTro;

/**
 * Hands one IBraleTro instance to clients that bind within the same process.
 */
public class BraleTroBinder extends Binder {
    IBraleTro _api;

    public BraleTroBinder(IBraleTro api) {
        _api = api;
    }

    public IBraleTro getBraleTroApi() {
        return _api;
    }

}
