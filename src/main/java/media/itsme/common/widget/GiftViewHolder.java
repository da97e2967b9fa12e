/*
 * Placeholder holder whose attach takes a root view but binds nothing.
 */
package media.itsme.common.widget;

import android.view.View;

public class GiftViewHolder
{
    public void attach(View rootView)
    {

    }
}
