/*
 * Rewrites a TextView's text so that each '#word' ending at a space is shown bold and teal through
 * HTML, and leaves text with no '#' or no space unchanged.
 */
package media.itsme.common.utils;

import android.text.Html;
import android.widget.TextView;

public class HashTagTextHelper {

    /**
     * 处理#xxx的格式
     * 如果'#'和'空格'都存在，把#xxx处理成 <font color = '#50e3ce'><b>#xxx</b></font>
     * 超过100组就不做处理
     *
     * @param mixedTextView textView
     */
    public static void setHashTagText(TextView mixedTextView) {
        String mixedString, record;
        mixedString = mixedTextView.getText().toString();
        record = mixedString;
        if (mixedString.length() == 0) {
            mixedTextView.setText(mixedString);
        } else if (!mixedString.contains(" ") || !mixedString.contains("#")) {
            mixedTextView.setText(mixedString);
        } else {
            int cursor1, cursor2;
            cursor1 = cursor2 = 0;
            int count = 0;
            // Escaping first means the only '</font>' in the string is one this loop inserted,
            // which the cursor logic below relies on. Newlines become <br> because HTML rendering
            // would fold them into spaces.
            mixedString = mixedString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
            while (mixedString.indexOf("#", cursor2) != -1 && (cursor2 != -1)) {
                //如果共有100组#xxxxxx + xxxxxx# 就不处理
                count++;
                if (count > 100) {
                    // Past 100 tags the raw original text is shown, with no highlighting and no
                    // HTML.
                    mixedTextView.setText(record);
                    return;
                }
                cursor1 = mixedString.indexOf("#", cursor2);
                cursor2 = mixedString.indexOf(" ", cursor1);
                if ((cursor1 == -1) || (cursor2 == -1)) {
                    // A '#' with no later space ends the scan, so a tag at the very end of the
                    // text is not highlighted.
                    mixedTextView.setText(Html.fromHtml(mixedString));
                    return;
                }
                //'#'后面紧跟空格，跳过
                if (cursor2 - cursor1 == 1) {
                    // A lone '#' right before a space is skipped by moving both cursors one step,
                    // so the next search starts past that space.
                    cursor1 += 1;
                    cursor2 += 1;
                }
                else {
                    String hashTagString = mixedString.substring(cursor1, cursor2);
                    hashTagString = "<font color = '" + "#50e3ce" + "'><b>" + hashTagString + "</b></font>";
                    // String.replace swaps every occurrence of the tag text, so 'a #x b #x c'
                    // wraps both '#x' at once. The search then resumes after the last inserted
                    // '</font>', which also skips the '#' inside the color value.
                    mixedString = mixedString.replace(mixedString.substring(cursor1, cursor2), hashTagString);
                    //寻找到的最后一个</font>后面进行查找
                    if (mixedString.lastIndexOf("</font>") != -1) {
                        if (mixedString.lastIndexOf("</font>") + 7 <= mixedString.length()) {
                            cursor2 = mixedString.lastIndexOf("</font>") + 7;
                        } else {
                            cursor2 = -1;
                        }
                    } else {
                        cursor2 = mixedString.lastIndexOf("</font>");
                    }
                }
            }
            mixedTextView.setText(Html.fromHtml(mixedString));
        }
    }
}
