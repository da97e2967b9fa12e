/*
 * Shows a help screen with four question topics, each of which opens WebViewActivity when tapped.
 * All four views share this activity as their click listener, and onClick builds one intent per
 * tap.
 */
package media.itsme.common.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import media.itsme.common.AppResources;
import media.itsme.common.activity.WebViewActivity;
import media.itsme.common.activity.base.SlidingBaseUIActivity;

public class DailyQuestionActivity extends SlidingBaseUIActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.layout_daily_question);
		findViewById(AppResources.IdRes.question_live).setOnClickListener(this);
		findViewById(AppResources.IdRes.question_request).setOnClickListener(this);
		findViewById(AppResources.IdRes.question_account).setOnClickListener(this);
		findViewById(AppResources.IdRes.question_recharge).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// All four branches put the same KEY extra, ABOUT_CONTACT, so every topic opens the same
		// page. A click from any other view builds the intent but starts nothing.
		Intent intent = new Intent(DailyQuestionActivity.this, WebViewActivity.class);
		if (id == AppResources.IdRes.question_recharge){
			intent.putExtra("KEY", "ABOUT_CONTACT");
			startActivity(intent);
		}else if(id == AppResources.IdRes.question_account){
			intent.putExtra("KEY", "ABOUT_CONTACT");
			startActivity(intent);
		}else if (id == AppResources.IdRes.question_live){
			intent.putExtra("KEY", "ABOUT_CONTACT");
			startActivity(intent);
		}else if(id == AppResources.IdRes.question_request){
			intent.putExtra("KEY", "ABOUT_CONTACT");
			startActivity(intent);
		}
	}
}
