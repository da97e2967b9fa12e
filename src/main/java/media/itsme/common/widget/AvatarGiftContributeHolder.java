/*
 * Shows the top three gift contributors of a user and opens their full list on tap. attach binds
 * three circle heads, their verified badges and placeholder images, and routes clicks here.
 * update, which needs setUserInfo first because it reads user.id, requests 20 contributions from
 * offset 0. The listener parses them into _userInfoModels and hands each of the first three
 * portraits to a Glide loader, which swaps the placeholder for the head. detached clears view so
 * responses arriving later are dropped, and failed requests are retried with a growing delay.
 */
package media.itsme.common.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.braletro.tookkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

import media.itsme.common.Consts;
import media.itsme.common.R;
import media.itsme.common.TurtleApplication;
import media.itsme.common.activity.me.GiftContributorListActivity;
import media.itsme.common.api.ApiClient;
import media.itsme.common.api.ImageUrls;
import media.itsme.common.model.UserInfoModel;
import media.itsme.common.proto.message.ProtocolBehavior;
import media.itsme.common.widget.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvatarGiftContributeHolder implements View.OnClickListener
{
    public static final String TAG = "AvatarGiftContributeHolder";

    /**
     * Three slots, one per rank: head image, verified badge and placeholder share the suffix 1, 2
     * or 3.
     */
    private CircleImageView _headOne;
    private CircleImageView _headSecond;
    private CircleImageView _headThird;

    private ImageView imgUserTypeOne;
    private ImageView imgUserTypeTwo;
    private ImageView imgUserTypeThree;
    
    private ImageView _imageView1;
    private ImageView _imageView2;
    private ImageView _imageView3;

    private UserInfoModel user;
    private GiftContributeDataListener _liveDataListener;
    /**
     * Failure count on the holder itself, so it carries across retries that each build a new
     * listener through update.
     */
    private int _requestCount;
    /**
     * Parsed contributors in response order; onClick and the badge logic read indexes 0 to 2.
     */
    private List<UserInfoModel> _userInfoModels = new ArrayList<UserInfoModel>();

    /**
     * Root from attach; null after detached, which onResponse checks before touching any view.
     */
    private View view;

    public void attach(View rootView)
    {
        view = rootView;

        _headOne = (CircleImageView) rootView.findViewById(R.id.img1);
        _headSecond = (CircleImageView) rootView.findViewById(R.id.img2);
        _headThird = (CircleImageView) rootView.findViewById(R.id.img3);

        imgUserTypeOne = (ImageView) rootView.findViewById(R.id.img_user_type1);
        imgUserTypeTwo = (ImageView) rootView.findViewById(R.id.img_user_type2);
        imgUserTypeThree = (ImageView) rootView.findViewById(R.id.img_user_type3);

        _imageView1 = (ImageView) rootView.findViewById(R.id.iv_1);
        _imageView2 = (ImageView) rootView.findViewById(R.id.iv_2);
        _imageView3 = (ImageView) rootView.findViewById(R.id.iv_3);

        rootView.findViewById(R.id.txt_contributors_tip).setOnClickListener(this);
        rootView.findViewById(R.id.img_right_arrow).setOnClickListener(this);
        _headOne.setOnClickListener(this);
        _headSecond.setOnClickListener(this);
        _headThird.setOnClickListener(this);
    }

    public void update()
    {

        _liveDataListener = new GiftContributeDataListener(this);
        ApiClient.getGiftContributions(user.id, 0, 20, _liveDataListener);
    }

    public void detached()
    {
        view = null;
    }

    public void setUserInfo(UserInfoModel model)
    {
        user = model;
    }

    /**
     * Needs an attached view for its context. The user goes to the activity as a Parcelable under
     * the key "UserInfoModel", and a contributor-click behavior event is recorded.
     */
    private void gotoGiftContributorList()
    {
        Intent in = new Intent(view.getContext(), GiftContributorListActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("UserInfoModel", user);
        in.putExtras(b);
        view.getContext().startActivity(in);
        ProtocolBehavior.addBehavior(ProtocolBehavior.BEHAVIOR_HOME_CONTRIBUTOR_CLICK);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // The tip text and arrow always open the list; a head opens it only when a contributor
        // exists at its rank, e.g. with one contributor only img1 responds.
        if (id == R.id.txt_contributors_tip || id == R.id.img_right_arrow)
        {
            gotoGiftContributorList();
        } else if (id == R.id.img1)
        {
            if (_userInfoModels.size() > 0)
            {
                gotoGiftContributorList();
            }
        } else if (id == R.id.img2)
        {
            if (_userInfoModels.size() > 1)
            {
                gotoGiftContributorList();
            }
        } else if (id == R.id.img3)
        {
            if (_userInfoModels.size() > 2)
            {
                gotoGiftContributorList();
            }
        }
    }

    private class GiftContributeDataListener implements ApiClient.ApiCallback
    {
        protected AvatarGiftContributeHolder _host;

        GiftContributeDataListener(AvatarGiftContributeHolder host)
        {
            _host = host;
        }

        @Override
        public void onResponse(JSONObject response)
        {
            if (view == null)
            {
                return;
            }

            // A missing "contributions" array leaves count at 0, so nothing is parsed or shown.
            JSONArray jsonArray = response.optJSONArray("contributions");
            int count = 0;
            if (jsonArray != null)
            {
                count = jsonArray.length();
            }

            List<String> list_portrait = new ArrayList<>();
            JSONObject user = null;
            for (int i = 0; i < count; i++)
            {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj == null)
                {
                    // A null entry ends parsing, so later entries in the array are not read.
                    break;
                }
                user = obj.optJSONObject("user");
                UserInfoModel userInfoModel = UserInfoModel.fromJson(user);
                _userInfoModels.add(userInfoModel);
                if (user == null)
                {
                    break;
                }

                // Only the first three entries supply portraits, matching the three head slots.
                if (i < 3)
                {
                    String portrait = user.optString("portrait");
                    list_portrait.add(portrait);
                }
            }

            // Each block runs only if its rank got a portrait. The badge shows only when verified
            // equals 1 and is never hidden here, and each head gets its own loader.
            if (list_portrait.size() > 0) {
                UserInfoModel userInfoModel = _userInfoModels.get(0);
                if (userInfoModel != null && userInfoModel.verified == 1 && imgUserTypeOne != null) {
                    imgUserTypeOne.setVisibility(View.VISIBLE);
                }
                Logger.logFormatted(TAG, "list_portrait.get(0)->" + list_portrait.get(0));
                HeadPipelineDraweeController headController = new HeadPipelineDraweeController(_headOne, _imageView1, list_portrait.get(0));
                headController.show();
            }

            if (list_portrait.size() > 1) {
                UserInfoModel userInfoModel = _userInfoModels.get(1);
                if (userInfoModel != null && userInfoModel.verified == 1 && imgUserTypeTwo != null) {
                    imgUserTypeTwo.setVisibility(View.VISIBLE);
                }
                Logger.logFormatted(TAG, "list_portrait.get(1)->" + list_portrait.get(1));
                HeadPipelineDraweeController headController = new HeadPipelineDraweeController(_headSecond, _imageView2, list_portrait.get(1));
                headController.show();
            }

            if (list_portrait.size() > 2) {
                UserInfoModel userInfoModel = _userInfoModels.get(2);
                if (userInfoModel != null && userInfoModel.verified == 1 && imgUserTypeThree != null) {
                    imgUserTypeThree.setVisibility(View.VISIBLE);
                }
                Logger.logFormatted(TAG, "list_portrait.get(2)->" + list_portrait.get(2));
                HeadPipelineDraweeController headController = new HeadPipelineDraweeController(_headThird, _imageView3, list_portrait.get(2));
                headController.show();
            }

        }

        @Override
        public void onErrorResponse(int statusCode, String exceptionMessage)
        {
            if (_host == null)
            {
                return;
            }
            _requestCount++;
            // Delay grows with the count: first failure waits 1000 ms, second 2000 ms, until the
            // count reaches Consts.retryCount.
            if (_requestCount < Consts.retryCount)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update();
                    }
                }, _requestCount * 1000);
            }
        }
    }

    /**
     * Loads one portrait into a head view and shows the head in place of its placeholder.
     */
    private class HeadPipelineDraweeController
    {

        private ImageView headSimpleDraweeView;
        private ImageView bgImageView;
        private Uri imageUri = null;

        public HeadPipelineDraweeController(ImageView headSimpleDraweeView, ImageView bgImageView, String imageUrl) {
            this.headSimpleDraweeView = headSimpleDraweeView;
            this.bgImageView = bgImageView;
            imageUri = ImageUrls.toUri(imageUrl);
        }
        public void show() {

            // Uses the application context so the request does not depend on the view's context;
            // the bitmap arrives in the SimpleTarget callbacks.
            Glide.with(TurtleApplication.getInstance().getApplicationContext()).load(imageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    headSimpleDraweeView.setImageBitmap(resource);
                    bgImageView.setVisibility(View.INVISIBLE);
                    headSimpleDraweeView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    bgImageView.setVisibility(View.INVISIBLE);
                    headSimpleDraweeView.setVisibility(View.VISIBLE);
                    headSimpleDraweeView.setImageURI(Uri.parse("res:/" + R.drawable.default_head));
                }
            });
        }
    }
}
