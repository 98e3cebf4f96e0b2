/*
 * 広告サーバ (EvrotiaApi.ROOT_URL = http://banner.example/ad/sp/) のスタンドイン。
 * 本物の広告配信サービスではなく、テストでSDKのコードを動かすためだけのもの。
 * 127.0.0.1:80で待ち受け、stubs/hostsがbanner.exampleをこのマシンに向ける。
 */
package jp.evrotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubAdServer {

	/**
	 * 受け取ったリクエスト
	 */
	public static final class Request {
		public final String path;
		public final Map<String, String> query = new HashMap<String, String>();
		public final String userAgent;

		Request(HttpExchange exchange) {
			this.path = exchange.getRequestURI().getPath();
			this.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			String raw = exchange.getRequestURI().getRawQuery();
			if(raw == null) return;
			for(String pair : raw.split("&")){
				int eq = pair.indexOf('=');
				query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
	}

	private final HttpServer server;
	// "サイトID/ロケーションID"=>順に配信するバナーのXML
	private final Map<String, List<String>> banners = new HashMap<String, List<String>>();
	private final Map<String, Integer> turns = new HashMap<String, Integer>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private volatile int errorStatus = 0;

	/**
	 * 127.0.0.1:80で待ち受けを開始する。
	 * @throws IOException 待ち受けに失敗した場合
	 */
	public StubAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/ad/sp/", this::handle);
		server.start();
	}

	/**
	 * サイトとロケーションに配信するバナーを追加する。追加した順に繰り返し配信する。
	 * @param siteId サイトID
	 * @param locationId ロケーションID
	 * @param keyValues EvrotiaUtilのキーと値を交互に並べたもの
	 */
	public synchronized void addBanner(String siteId, String locationId, String... keyValues) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><banner>");
		for(int i = 0; i + 1 < keyValues.length; i += 2){
			sb.append('<').append(keyValues[i]).append('>').append(keyValues[i + 1])
				.append("</").append(keyValues[i]).append('>');
		}
		sb.append("</banner>");
		banners.computeIfAbsent(siteId + "/" + locationId, k -> new ArrayList<String>()).add(sb.toString());
	}

	/**
	 * @param status 0以外の場合、app・cvへのリクエストにこのHTTPステータスを返す
	 */
	public void setErrorStatus(int status) {
		this.errorStatus = status;
	}

	/**
	 * @param path パス (例: /ad/sp/cv)
	 * @return そのパスに届いたリクエスト
	 */
	public List<Request> requests(String path) {
		List<Request> list = new ArrayList<Request>();
		synchronized(requests){
			for(Request request : requests){
				if(request.path.equals(path)) list.add(request);
			}
		}
		return list;
	}

	/**
	 * 待ち受けを終了する。
	 */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		requests.add(request);
		String name = request.path.substring("/ad/sp/".length());

		if(name.startsWith("img/")){
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(Paths.get("stubs", name.substring(4))));
		}else if(errorStatus != 0){
			send(exchange, errorStatus, "text/plain", new byte[0]);
		}else if(name.equals("cv")){
			send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		}else if(name.equals("app")){
			String xml = nextBanner(request.query.get("_site") + "/" + request.query.get("_loc"));
			if(xml == null){
				send(exchange, 404, "text/plain", new byte[0]);
			}else{
				send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			}
		}else{
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private synchronized String nextBanner(String key) {
		List<String> list = banners.get(key);
		if(list == null) return null;
		int turn = turns.getOrDefault(key, 0);
		turns.put(key, turn + 1);
		return list.get(turn % list.size());
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
