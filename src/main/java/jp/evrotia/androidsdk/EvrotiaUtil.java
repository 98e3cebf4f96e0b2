/*
 * Shared helpers for the SDK. They read typed settings from a client's property map, issue one GET
 * through Apache HttpClient, and flatten the XML response into that map. They also load an image
 * URL as a Drawable and set a ViewFlipper's in and out animations. Property values are stored as
 * strings, as parseXml produces them. Each getter parses its value on read and falls back to its
 * default when the key is missing or unparseable.
 */
package jp.evrotia.androidsdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Xml;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.xmlpull.v1.XmlPullParser;

public class EvrotiaUtil {

	/**
	 * One handler instance serves every request; it returns the body as a String and throws for
	 * non-200 statuses.
	 */
	private static final ResponseHandler responseHandler = new ResponseStringHandler();

	/* 様々なプロパティを格納するためのキー */
	protected static final String CONNECTION_TIMEOUT = "connectionTimeout";
	/**
	 * These key names match the XML element names that parseXml stores and MediaBannerTask merges
	 * into the property map, so a server response can override any of these settings.
	 */
	protected static final String SOCKET_TIMEOUT = "socketTimeout";
	protected static final String RETRY_COUNT = "retryCnt";
	protected static final String RETRY_INTERVAL = "retryInterval";
	protected static final String CHANGE_INTERVAL = "changeInterval";
	protected static final String ANIMATION_TYPE = "animationType";
	protected static final String ANIMATION_DURATION = "animationDuration";
	protected static final String ANIMATION_INTERPOLATOR = "animationInterpolator";
	protected static final String IMAGE_URL = "imageUrl";
	protected static final String IMAGE_REDIRECT_URL = "imgRedirectUrl";

	/* デフォルト値 */
	protected static final String DEFAULT_REDIRECT_URL = "http://m.sponsor.example/";
	protected static final String DEFAULT_IMAGE_URL = "http://www.sponsor.example/images/global/logo.jpg";

	/* アニメーションタイプ */
	protected static final int NON_ANIMATION			= 1;
	/**
	 * Codes are compared with integers parsed from the animationType setting; setAnimation treats
	 * unknown codes as top-down.
	 */
	protected static final int TOP_DOWN_ROTATION		= 2;
	protected static final int DOWN_TOP_ROTATION		= 3;
	protected static final int RIGHT_LEFT_ROTATION		= 4;
	protected static final int LEFT_RIGHT_ROTATION		= 5;
	protected static final int RANDOM_ROTATION			= 6;
	protected static final int ALPHA_ANIMATION			= 7;

	/* Interpolatorタイプ */
	protected static final int ACCELERATEDECELERATE_INTERPOLATOR = 1;
	/**
	 * Codes are parsed from animationInterpolator; any code outside 1 to 4 selects linear.
	 */
	protected static final int ACCELERATE_INTERPOLATOR = 2;
	protected static final int CYCLE_INTERPOLATOR = 3;
	protected static final int DECELERATE_INTERPOLATOR = 4;
	protected static final int LINEAR_INTERPOLATOR = 5;

	/* 毎回同じインスタンスを生成しないように、クラス変数として置く */
	private static final Random random = new Random();
	private static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	/**
	 * Its curve returns to 0 at the end, so an animation using it finishes at its starting values.
	 */
	private static final Interpolator cycleInterpolator = new CycleInterpolator(1);
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final Interpolator linearInterpolator = new LinearInterpolator();

	/**
	 * 有効になっているAndroidIDを返す
	 * @param context
	 * @return 有効になっているAndroidID
	 */
	public static final String getAndroidId(Context context){
		// EvrotiaApi reads this once per client and keeps it in a field.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * APIクライアントが使用する際のUserAgentを返す。
	 * @param context
	 * @return APIクライアントが使用する際のUserAgent
	 */
	public static final String getUserAgent(Context context){
		// Creates a WebView only to read its default user-agent string; EvrotiaApi calls this once
		// per client from its constructor.
		return new WebView(context).getSettings().getUserAgentString();
	}

	/**
	 * 文字列のデータ取得
	 * @param key キー
	 * @param map マップ
	 * @return 文字列のデータ
	 */
	public static final String getString(HashMap map, String key, String defaultValue){
		try{
			// A non-String value throws ClassCastException, which is caught below, so the default
			// is returned.
			String value = (String) map.get(key);
			return value != null ? value : defaultValue;
		}catch(Exception e){
			return defaultValue;
		}
	}

	/**
	 * 数値のデータ取得
	 * @param key キー
	 * @param map マップ
	 * @param defaultValue デフォルト値
	 * @return 数値のデータ
	 */
	public static final int getInt(HashMap map, String key, int defaultValue){
		try{
			String value = (String) map.get(key);
			// For example "8000" yields 8000, while "8s" or a null map returns the default.
			return value != null ? Integer.valueOf(value) : defaultValue;
		}catch(Exception e){
			return defaultValue;
		}
	}

	/**
	 * 数値のデータ取得
	 * @param key キー
	 * @param map マップ
	 * @param defaultValue デフォルト値
	 * @return 数値のデータ
	 */
	public static final long getLong(HashMap map, String key, long defaultValue){
		try{
			String value = (String) map.get(key);
			// Same as getInt, but values beyond int range such as "5000000000" are accepted.
			return value != null ? Long.valueOf(value) : defaultValue;
		}catch(Exception e){
			return defaultValue;
		}
	}

	/**
	 * @param api
	 * @return 使用されるDefaultHttpClient
	 */
	protected static DefaultHttpClient getHttpClient(EvrotiaApi api){
		// A new client is built for each request from the current property map, so changed
		// timeouts apply to the next request.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, api.getUserAgent());
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, getConnectionTimeOut(api.getProp()));
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, getSocketTimeOut(api.getProp()));
		return httpClient;
	}

	/**
	 * GETリクエストを送信する。
	 * @param api EvrotiaApi
	 * @return サーバから返ってきたレスポンス
	 */
	protected static String doRequestRetry(EvrotiaApi api){

		HttpGet httpget = null;
		DefaultHttpClient httpClient = null;

		try {
			// HttpGet rejects a malformed URI, such as one holding spaces from the raw IDs
			// appended in createAccessURI; the failure is rethrown with the URL.
			httpget = new HttpGet(api.getAccessURI());
		}catch(Exception e) {
			throw new RuntimeException("GETリクエストの生成に失敗しました。uri="+ api.getAccessURI(), e);
		}

		try {
			httpClient = getHttpClient(api);
			// Any failure, including the handler's non-200 exception, becomes a RuntimeException
			// that the retry loop in EvrotiaAsyncTask catches and counts.
			return (String) httpClient.execute(httpget, responseHandler);
		}catch (Exception e) {
			throw new RuntimeException("HTTP通信に失敗しました。" +
					"url=" + api.getAccessURI() + ", userAgent=" + api.getUserAgent(), e);
		}finally {
			// Each client is used once, so its connection manager is shut down on both success and
			// failure.
			if(httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * @param map マップ
	 * @return ConnectionTimeOutの時間。デフォルトは５秒
	 */
	public static final int getConnectionTimeOut(HashMap map){
		// The default is 5000 ms; a server-supplied connectionTimeout replaces it on later reads.
		return getInt(map, CONNECTION_TIMEOUT, 5000);
	}

	/**
	 * @param map マップ
	 * @return SocketTimeOutの時間。デフォルトは５秒
	 */
	public static final int getSocketTimeOut(HashMap map){
		return getInt(map, SOCKET_TIMEOUT, 5000);
	}

	/**
	 * @param map マップ
	 * @return リクエストのリトライ回数。デフォルトは３回
	 */
	public static final int getRetryCnt(HashMap map){
		// 3 retries means four attempts in total in EvrotiaAsyncTask.
		return getInt(map, RETRY_COUNT, 3);
	}

	/**
	 * @param map マップ
	 * @return リトライ時の待ち時間。デフォルトは３秒
	 */
	public static final long getRetryInterval(HashMap map){
		return getLong(map, RETRY_INTERVAL, 3000);
	}

	/**
	 * @param map マップ
	 * @return バナーの切り替え間隔。デフォルトは１０秒
	 */
	public static final long getChangeInterval(HashMap map){
		// A value of 0 or less makes MediaBannerTask stop rotating after the current banner.
		return getLong(map, CHANGE_INTERVAL, 10000);
	}

	/**
	 * @param map マップ
	 * @return アニメーションの種類。デフォルトは上からのアニメーション
	 */
	public static final int getAnimationType(HashMap map){
		// A value of 6 is resolved to a direction at random each time setAnimation runs.
		return getInt(map, ANIMATION_TYPE, TOP_DOWN_ROTATION);
	}

	/**
	 * @param map マップ
	 * @return アニメーションの実行時間。デフォルトは1秒
	 */
	public static final long getAnimationDuration(HashMap map){
		return getLong(map, ANIMATION_DURATION, 1000);
	}

	/**
	 * @param map マップ
	 * @return  アニメーションを行う代表的な軌道。デフォルトは等速運動
	 */
	public static final int getAnimationInterpolator(HashMap map){
		return getInt(map, ANIMATION_INTERPOLATOR, LINEAR_INTERPOLATOR);
	}

	/**
	 * @param map マップ
	 * @return イメージのURL。デフォルトは広告主さまのロゴ画像URL
	 */
	public static final String getImageUrl(HashMap map){
		return getString(map, IMAGE_URL, DEFAULT_IMAGE_URL);
	}

	/**
	 * @param map マップ
	 * @return イメージのリダイレクトURL。デフォルトは広告主さまのURL
	 */
	public static final String getRedirectUrl(HashMap map){
		return getString(map, IMAGE_REDIRECT_URL, DEFAULT_REDIRECT_URL);
	}

	/**
	 * XMLをパースし、格納する。
	 * @param xml 取得したXml
	 * @return HashMap　格納したMap
	 */
	protected static HashMap parseXml(String xml){

		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput( new StringReader(xml) );
			String key = null;

			HashMap map = new HashMap(5);

			int eventType = parser.getEventType();
			// Each start tag remembers its name, and the next non-whitespace text is stored under
			// it. Nesting is flattened and a repeated element keeps its last value, e.g.
			// <ad><imageUrl>u</imageUrl></ad> gives {imageUrl=u}.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType){
					case XmlPullParser.START_TAG:
						key = parser.getName();
						break;
					case XmlPullParser.TEXT:
						// An element with no text adds no entry, so its getter falls back to the
						// default.
						if(!parser.isWhitespace())	map.put(key, parser.getText()); // 要素間の空白は値ではない
						break;
				}
				eventType = parser.next();
			}

			return map;

		}catch (Exception e) {
			// Malformed or null XML ends here, and the retry loop treats the exception as a failed
			// attempt.
			throw new RuntimeException("parse error. param=" + xml, e);
		}
	}

	/**
	 * 画像をネットワークから取得し、Drawableを返す。
	 * @param imgUrl 画像URL
	 * @return 画像データ
	 */
	protected static Drawable getDrawable(String imgUrl){

		if(imgUrl == null)
			throw new RuntimeException("image_url is null.");

		InputStream is = null;

		try {

			// The content object is cast to an InputStream; any other type, or a network error,
			// ends in the catch below.
			URL url = new URL(imgUrl);
			is = (InputStream) url.getContent();
			// createFromStream returns null when the bytes cannot be decoded, hence the check that
			// follows.
			Drawable drawable = Drawable.createFromStream(is, "src");

			if(drawable == null)
				throw new RuntimeException("createFromStream() return is null.image_url=" +imgUrl);

			return drawable;

		}catch (Exception e) {
			// The null-drawable exception is caught here too and wrapped again, so callers receive
			// a RuntimeException naming the URL.
			throw new RuntimeException("image_url=" + imgUrl, e);
		}finally{
			// A failing close is ignored because the result is already decided.
			if(is != null){
				try {
					is.close();
				}catch (IOException e) {
					// 特に処理は行わない
				}
			}
		}
	}

	/**
	 * ViewFlipperにアニメーションを設定する。
	 * @param vf ViewFlipper
	 * @param animationType アニメーションの種類
	 * @param animationDuration アニメーションの実行時間
	 * @param animationInterpolator アニメーションを行う代表的な軌道 @see Interpolator
	 */
	protected static void setAnimation(ViewFlipper vf, int animationType, long animationDuration, int animationInterpolator){

		Interpolator interpolator = null;

		switch(animationInterpolator){
			case ACCELERATEDECELERATE_INTERPOLATOR:
				interpolator = accelerateDecelerateInterpolator;
				break;
			case ACCELERATE_INTERPOLATOR:
				interpolator = accelerateInterpolator;
				break;
			case CYCLE_INTERPOLATOR:
				interpolator = cycleInterpolator;
				break;
			case DECELERATE_INTERPOLATOR:
				interpolator = decelerateInterpolator;
				break;
			default://LINEAR_INTERPOLATOR
				interpolator = linearInterpolator;
					break;
		}

		// ランダムの場合には上からか右からに振り分ける
		if(animationType == RANDOM_ROTATION){
			// Only top-down or right-left is chosen, each with even odds, and the choice is made
			// per call so consecutive banners can differ.
			animationType = random.nextInt(2) == 0 ? TOP_DOWN_ROTATION: RIGHT_LEFT_ROTATION;
		}

		switch(animationType){
			// アニメーション無し
			case NON_ANIMATION:
				vf.setInAnimation(null);
				vf.setOutAnimation(null);
				break;
			// 上から
			case TOP_DOWN_ROTATION:
				// Offsets are fractions of the parent: the new banner enters from one parent
				// height above (-1 to 0) while the old one leaves downward (0 to 1).
				vf.setInAnimation(createTranslateAnimation(0.0f, 0.0f, -1.0f, 0.0f, animationDuration, interpolator));
				vf.setOutAnimation(createTranslateAnimation(0.0f, 0.0f, 0.0f, 1.0f, animationDuration, interpolator));
				break;
			// 下から
			case DOWN_TOP_ROTATION:
				vf.setInAnimation(createTranslateAnimation(0.0f, 0.0f, 1.0f, 0.0f, animationDuration, interpolator));
				vf.setOutAnimation(createTranslateAnimation(0.0f, 0.0f, 0.0f, -1.0f, animationDuration, interpolator));
				break;
			// 右から
			case RIGHT_LEFT_ROTATION:
				// The new banner enters from the right edge (1 to 0) as the old one slides off to
				// the left (0 to -1).
				vf.setInAnimation(createTranslateAnimation(1.0f, 0.0f, 0.0f, 0.0f, animationDuration, interpolator));
				vf.setOutAnimation(createTranslateAnimation(0.0f, -1.0f, 0.0f, 0.0f, animationDuration, interpolator));
				break;
			// 左から
			case LEFT_RIGHT_ROTATION:
				vf.setInAnimation(createTranslateAnimation(-1.0f, 0.0f, 0.0f, 0.0f, animationDuration, interpolator));
				vf.setOutAnimation(createTranslateAnimation(0.0f, 1.0f, 0.0f, 0.0f, animationDuration, interpolator));
				break;
			// フェード
			case ALPHA_ANIMATION:
				// Crossfade: incoming alpha goes 0 to 1 and outgoing goes 1 to 0 over the same
				// duration.
				vf.setInAnimation(createAlphaAnimation(0f, 1f, animationDuration, interpolator));
				vf.setOutAnimation(createAlphaAnimation(1f, 0f, animationDuration, interpolator));
				break;
			// その他は上から
			default:
				// Unknown codes get the same motion as TOP_DOWN_ROTATION.
				vf.setInAnimation(createTranslateAnimation(0.0f, 0.0f, -1.0f, 0.0f, animationDuration, interpolator));
				vf.setOutAnimation(createTranslateAnimation(0.0f, 0.0f, 0.0f, 1.0f, animationDuration, interpolator));
				break;
		}
	}

	/**
	 * All four coordinates are relative to the parent, so 1.0 means one full parent width or
	 * height.
	 */
	private static Animation createTranslateAnimation(float fromXPer,float toXPer,float fromYPer,float toYPer,long duration,Interpolator interpolator){
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromXPer,
				Animation.RELATIVE_TO_PARENT, toXPer,
				Animation.RELATIVE_TO_PARENT, fromYPer,
				Animation.RELATIVE_TO_PARENT, toYPer);
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		return animation;
	}

	private static Animation createAlphaAnimation(float fromAlpha,float toAlpha,long duration,Interpolator interpolator){
		Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		return animation;
	}

}
