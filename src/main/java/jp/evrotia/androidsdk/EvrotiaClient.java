/*
 * Conversion client that builds the cv request URL from the Android ID, buyer ID and conversion
 * point. sendConversion runs a ConversionTask unless a conversion has already succeeded in this
 * process.
 */
package jp.evrotia.androidsdk;

import android.content.Context;

public class EvrotiaClient  extends EvrotiaApi {

	private final String buyerId;
	private final String cvPoint;

	// コンバージョンの完了を表すフラグ。
	static boolean conversionSent = false;

	/**
	 * @param context
	 * @param buyerId
	 * @param cvPoint
	 */
	public EvrotiaClient(Context context, String buyerId, String cvPoint) {
		super(context);
		this.buyerId = buyerId;
		this.cvPoint = cvPoint;
		// スーパークラスのコンストラクタではbuyerIdとcvPointが未設定のため、再生成する
		this._accessUrl = createAccessURI();
	}

	/**
	 * @return buyerId
	 */
	public String getBuyerId(){
		return buyerId;
	}

	/**
	 * @return cvPoint
	 */
	public String getCvPoint(){
		return cvPoint;
	}

	/* (非 Javadoc)
	 * @see jp.evrotia.androidsdk.EvrotiaApi#createAccessURI()
	 */
	@Override
	protected String createAccessURI() {
		// 86 is only an initial capacity; the builder grows if the URL is longer.
		StringBuilder sb = new StringBuilder(86);
		sb.append(ROOT_URL);
		sb.append("cv?");
		sb.append("_v=");
		sb.append(SDK_VERSION);
		sb.append("&_uid=");
		sb.append(getAndroidId());
		sb.append("&_buyer=");
		sb.append(buyerId);
		sb.append("&_cvpoint=");
		sb.append(cvPoint);
		sb.append("&_price=");
		// _price and _buid are sent with empty values.
		sb.append("&_buid=");
		return sb.toString();
	}

	/**
	 * Conversionを送信する。
	 * 送信に成功した後は、呼び出しても実行されない。
	 */
	public void sendConversion(){
		// The flag is static, so one success suppresses sends from every client instance; a task
		// already running also makes executeTask return false.
		if(!conversionSent)	executeTask();
	}

	/* (非 Javadoc)
	 * @see jp.evrotia.androidsdk.EvrotiaApi#createTask()
	 */
	@Override
	protected EvrotiaAsyncTask createTask() {
		return new ConversionTask(this, this);
	}

}
