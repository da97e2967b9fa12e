/*
 * Configures Kakao SDK login. Sessions accept every Kakao login type and use individual approval,
 * with secure mode and the webview timer off and form data saved. The application config gives the
 * SDK the app-wide context from TurtleApplication and returns null for the top activity.
 */
package media.itsme.common.adapter;

import android.app.Activity;
import android.content.Context;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;

import media.itsme.common.TurtleApplication;

public class KakaoLoginConfig extends KakaoAdapter {

	@Override
	public ISessionConfig getSessionConfig() {
		return new ISessionConfig() {

			@Override
			public AuthType[] getAuthTypes() {
				return new AuthType[] { AuthType.KAKAO_LOGIN_ALL };
			}

			@Override
			public boolean isUsingWebviewTimer() {
				return false;
			}

			@Override
			public boolean isSecureMode() {
				return false;
			}

			@Override
			public ApprovalType getApprovalType() {
				return ApprovalType.INDIVIDUAL;// 개인 승인 타입
			}

			@Override
			public boolean isSaveFormData() {
				return true;
			}

		};

	}

	@Override
	public IApplicationConfig getApplicationConfig() {
		return new IApplicationConfig() {

			@Override
			public Activity getTopActivity() {
				return null;
			}

			@Override
			public Context getApplicationContext() {
				return TurtleApplication.requireInstance();
			}
		};

	}
}
