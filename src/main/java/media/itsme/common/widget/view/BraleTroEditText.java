/*
 * An EditText that toggles the soft keyboard on the IME send or next action and, once
 * setFbTextChangeEvent has registered it as its own TextWatcher, reports on every text change
 * whether the content is blank and passes the full current text to a second listener.
 */
package media.itsme.common.widget.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.braletro.tookkit.log.Logger;

import media.itsme.common.utils.StringUtils;
import media.itsme.common.utils.SoftInputHelper;

public class BraleTroEditText extends EditText implements TextWatcher,TextView.OnEditorActionListener {

    static final String TAG = "BraleTroEditText";
    IFbTextChange _eventTextChange;
    public interface IFbTextChange {
        void checkEmpty(boolean empty);
    }
    TextChangeListener _textChangeListener;
    public interface TextChangeListener{
        void onTextChange(String text);
    }
    public void setTextChangeListener(TextChangeListener tcl) {
        _textChangeListener = tcl;
    }
    public BraleTroEditText(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Logger.debug(TAG,"actionId = %x",actionId);
        if(actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT){
            Logger.debug(TAG,"IME_ACTION_SEND");
            SoftInputHelper.toggleSoftKeyboard(v.getContext());
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if(StringUtils.isBlank(getText().toString())){
            if(_eventTextChange!=null) {
                _eventTextChange.checkEmpty(true);
            }
        }else{
            if(_eventTextChange!=null) {
                _eventTextChange.checkEmpty(false);
            }
        }
        if(_textChangeListener!=null){
            _textChangeListener.onTextChange(getText().toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    public boolean isEmpty(){
        return StringUtils.isBlank(getText().toString());
    }
    /**
     * Each call adds this view as a watcher again, so calling it twice delivers every change to
     * the listeners twice.
     */
    public void setFbTextChangeEvent(IFbTextChange eventTextChange) {
        addTextChangedListener(this);
        _eventTextChange = eventTextChange;
    }

}
