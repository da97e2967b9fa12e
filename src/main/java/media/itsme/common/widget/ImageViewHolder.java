/*
 * RecyclerView holder showing one image and one text, both given as resource ids. The constructor
 * looks up the two child views by ids the caller passes, so one class fits different layouts.
 * updateFromModel expects an ImageInfo and fails with a cast error on any other model.
 */
package media.itsme.common.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import media.itsme.common.viewHolder.base.SimpleRecyclerViewHolder;

public class ImageViewHolder extends SimpleRecyclerViewHolder
{
    private View parent;
    private ImageView image;
    private TextView tips;

    public ImageViewHolder(View parent, int imgId, int tipId)
    {
        super(parent);
        attach(parent, imgId, tipId);
    }

    @Override
    public void updateFromModel(Object model)
    {
        ImageInfo info = (ImageInfo) model;
        setImageInfo(info.imgRes, info.txtRes);
    }

    public static class ImageInfo
    {
        /**
         * Drawable and string resource ids, read by updateFromModel.
         */
        int imgRes;
        int txtRes;

        public ImageInfo(int imgRes, int txtRes)
        {
            this.imgRes = imgRes;
            this.txtRes = txtRes;
        }
    }

    public void attach(View parent, int imgId, int tipId)
    {
        this.parent = parent;
        image = (ImageView) parent.findViewById(imgId);
        tips = (TextView) parent.findViewById(tipId);
    }

    public void setImageInfo(int imgRes, int txtRes)
    {
        // Views not found by attach are skipped rather than failing.
        if(image != null)
        {
            image.setImageResource(imgRes);
        }

        if(tips != null)
        {
            tips.setText(txtRes);
        }
    }
}
