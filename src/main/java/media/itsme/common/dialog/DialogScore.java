/*
 * Rating prompt dialog with three choices: rate, decline, or get help. Construction inflates the
 * layout, then initParam binds a ViewHolder to the root view and gives it an IScoreWrap holding
 * the context and this dialog. Clicks flow from the ViewHolder through the IScore interface to
 * IScoreWrap, which opens an activity or dismisses the dialog.
 */
package media.itsme.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.AppResources;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.setting.FeedBackActivity;

/**
 * 评分弹窗
 */
public class DialogScore extends Dialog {
    private static final String TAG = "DialogScore";

    private Context _context;
    private ViewHolder _viewHolder;

    public DialogScore(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.layout_dialog_score);

        _context = context;
        initParam();

    }

    /**
     * Same setup as the one-argument constructor, with an explicit theme.
     */
    public DialogScore(Context context, int themeResId) {
        super(context,themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.layout_dialog_score);

        _context = context;
        initParam();
    }

    /**
     * 初始化窗口
     */
    private void initParam() {
        // Must run after setContentView, since it looks up rel_root in the inflated layout.
        _viewHolder = new ViewHolder();
        _viewHolder.attach(findViewById(AppResources.IdRes.rel_root));
        _viewHolder.setScore(new IScoreWrap(_context, this));
    }

    @Override
    public void show() {
        // show is a no-op while the dialog is already visible.
        if (!isShowing()) {
            super.show();
        }
    }

    private static final class IScoreWrap implements IScore {
        private Context _context;
        private Intent _intent;
        private Dialog _dialog;

        public IScoreWrap(Context context, Dialog dialog) {
            _context = context;
            _dialog = dialog;
        }

        /**
         * Opens WebViewActivity with a store URL chosen by package name; for any other package the
         * intent carries no URL extra but is still started. The dialog is left open.
         */
        @Override
        public void sure() {
            //跳转到google play
            String pakge = _context.getPackageName();
            if (pakge != null) {
                _intent = new Intent(_context, WebViewActivity.class);
                // Exact match on the package name; each known package maps to its own store
                // listing.
                if ("th.media.itsme".equals(pakge)) {
                    _intent.putExtra("KEY_OTHER_URL",
                            "https://play.google.com/store/apps/details?id=th.media.itsme");
                } else if ("media.itsme".equals(pakge)) {
                    _intent.putExtra("KEY_OTHER_URL",
                            "https://play.google.com/store/apps/details?id=media.itsme");
                }
                _context.startActivity(_intent);
            }
        }

        @Override
        public void no() {
            _dialog.dismiss();
        }

        /**
         * Starts the feedback screen before closing the dialog.
         */
        @Override
        public void help() {
            //打开客服界面
            _intent = new Intent(_context, FeedBackActivity.class);
            _context.startActivity(_intent);
            _dialog.dismiss();
        }
    }

    private interface IScore {
        void sure();

        void no();

        void help();
    }

    /**
     * Binds the three option views and routes their clicks to the IScore set via setScore; a click
     * before setScore does nothing beyond logging.
     */
    private static final class ViewHolder implements View.OnClickListener {
        private View _sure;
        private View _no;
        private View _help;
        private IScore _score;

        public void attach(View root) {
            // A null root leaves all three views unbound and no listeners set.
            if (root != null) {
                _sure = root.findViewById(AppResources.IdRes.rel_sure);
                _no = root.findViewById(AppResources.IdRes.rel_no);
                _help = root.findViewById(AppResources.IdRes.rel_help);

                initListern();
            }
        }

        private void initListern() {
            _sure.setOnClickListener(this);
            _no.setOnClickListener(this);
            _help.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Dispatches by view id; each branch logs and then calls the matching IScore method if
            // one is set.
            int clickId = v.getId();
            if (clickId == AppResources.IdRes.rel_sure) {
                //跳转到google play
                Logger.log(TAG, "rel_sure");
                if (_score != null) {
                    _score.sure();
                }
            } else if (clickId == AppResources.IdRes.rel_no) {
                Logger.log(TAG, "rel_no");
                if (_score != null) {
                    _score.no();
                }
            } else if (clickId == AppResources.IdRes.rel_help) {
                Logger.log(TAG, "rel_help");
                if (_score != null) {
                    _score.help();
                }
            }
        }

        public void setScore(IScore score) {
            _score = score;
        }
    }
}
