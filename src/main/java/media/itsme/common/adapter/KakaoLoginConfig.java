package media.itsme.common.adapter;

import android.app.Activity;
import android.content.Context;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;

import media.itsme.common.TurtleApplication;

/**
 * Login settings for the Kakao SDK: allows only KAKAO_LOGIN_ALL with individual approval, and
 * supplies the application context with no activity.
 */
public class KakaoLoginConfig extends com.kakao.auth.e {

	@Override
	public com.kakao.auth.d b() {
		return new com.kakao.auth.d() {

			@Override
			public AuthType[] a() {
				return new AuthType[] { AuthType.KAKAO_LOGIN_ALL };
			}

			@Override
			public boolean b() {
				return false;
			}

			@Override
			public boolean c() {
				return false;
			}

			@Override
			public ApprovalType d() {
				return ApprovalType.INDIVIDUAL;// 개인 승인 타입
			}

			@Override
			public boolean e() {
				return true;
			}

		};

	}

	@Override
	public com.kakao.auth.b a() {
		return new com.kakao.auth.b() {

			@Override
			public Activity a() {
				return null;
			}

			@Override
			public Context b() {
				return TurtleApplication.requireInstance();
			}
		};

	}
}
