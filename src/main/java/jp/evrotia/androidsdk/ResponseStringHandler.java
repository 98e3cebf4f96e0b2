/*
 * Returns a response body as a string, decoded as UTF-8 unless the entity names a charset, and
 * throws a RuntimeException for any status other than 200.
 */
package jp.evrotia.androidsdk;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

final class ResponseStringHandler implements ResponseHandler  {

	public final Object handleResponse(HttpResponse response) throws IOException {

		int responseStatus = response.getStatusLine().getStatusCode();

		if (responseStatus != HttpStatus.SC_OK)
			throw new RuntimeException("通信エラー(HTTPステータスエラー):" + response);

		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
