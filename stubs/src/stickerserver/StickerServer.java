/*
 * Stand-in for the sticker servers www.sticker-host.example (store list, sticker lists, sticker and
 * store files, used by StickerService) and www.sticker-server.example (the store ids a Facebook user
 * bought, used by StickerDetails). Both names point at this machine through stubs/hosts; this server
 * listens on the loopback address, port 80, and computes every answer from the data folder stubs/data
 * (relative to the working folder):
 *   store/<type>/<id>.json            one store item each; getStickerStore.php answers those of a type
 *   versions.properties               version = package folder that version brought
 *   fb_users.properties               Facebook id = store ids (android_store_id) that user bought
 *   tsi_sticker/...                   files served as they lie: packages/<pkg>/<Author>/<name>.sticker/,
 *                                     iap_sticker/<path>/ (bought stickers), iap_stickers/<path>/ (icon,
 *                                     sample.png, sample_s.png of a store item)
 * Start from the project folder: java stubs/src/stickerserver/StickerServer.java (main calls start()).
 */
package stickerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class StickerServer {

	private static final File DATA = new File("stubs/data");
	private static HttpServer sServer;

	public static synchronized void start() throws IOException {
		if(sServer == null){
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			sServer.createContext("/", StickerServer::handle);
			sServer.start();
		}
	}

	public static synchronized void stop() {
		if(sServer != null){
			sServer.stop(0);
			sServer = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("sticker server on port 80, data " + DATA.getAbsolutePath());
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try{
			if(path.equals("/tsi_sticker/getStickerStore.php")){
				send(ex, 200, "application/json", storeItems(field(ex, "type")).getBytes(StandardCharsets.UTF_8));
			}else if(path.equals("/tsi_sticker/getSticker_test.php")){
				send(ex, 200, "application/json", stickers(ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
			}else if(path.equals("/sticker/getFBUserStickers.php")){
				send(ex, 200, "application/json", boughtIds(field(ex, "fb_id")).getBytes(StandardCharsets.UTF_8));
			}else{
				File file = new File(DATA, path);
				if(path.startsWith("/tsi_sticker/") && !Arrays.asList(path.split("/")).contains("..") && file.isFile()){
					send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				}else{
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		}finally{
			ex.close();
		}
	}

	/** The items of one store type, each file of store/<type> in name order, as a JSON array. */
	private static String storeItems(String type) throws IOException {
		List<String> items = new ArrayList<String>();
		File[] files = new File(DATA, "store/" + type).listFiles();
		if(files != null){
			Arrays.sort(files);
			for(File f : files){
				items.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
			}
		}
		return "[" + String.join(",", items) + "]";
	}

	/** {"newest_version", "sticker_array"} for a query version=N, iap_folder=<path> or package=<pkg>. */
	private static String stickers(String query) throws IOException {
		String key = query.substring(0, query.indexOf('='));
		String value = query.substring(query.indexOf('=') + 1);
		List<String> files = new ArrayList<String>();
		String newest = "";
		if(key.equals("version")){
			Properties versions = load("versions.properties");
			int newestVersion = 0;
			for(String v : versions.stringPropertyNames()){
				newestVersion = Math.max(newestVersion, Integer.parseInt(v));
			}
			for(int v = Integer.parseInt(value) + 1; v <= newestVersion; v++){
				if(versions.getProperty(String.valueOf(v)) != null){
					files.addAll(list("packages/" + versions.getProperty(String.valueOf(v))));
				}
			}
			newest = String.valueOf(newestVersion);
		}else if(key.equals("iap_folder")){
			files.addAll(list("iap_sticker/" + value));
		}else if(key.equals("package")){
			files.addAll(list("packages/" + value));
		}
		return "{\"newest_version\":" + quote(newest) + ",\"sticker_array\":" + array(files) + "}";
	}

	/** The store ids the Facebook user bought, as a JSON array (empty for an unknown user). */
	private static String boughtIds(String fbId) throws IOException {
		String ids = load("fb_users.properties").getProperty(fbId, "");
		List<String> list = new ArrayList<String>();
		for(String id : ids.split(",")){
			if(id.trim().length() > 0){
				list.add(id.trim());
			}
		}
		return array(list);
	}

	/** The files under tsi_sticker/<folder>, as paths relative to tsi_sticker/. */
	private static List<String> list(String folder) throws IOException {
		List<String> result = new ArrayList<String>();
		Path root = new File(DATA, "tsi_sticker").toPath();
		Path dir = root.resolve(folder);
		if(!Arrays.asList(folder.split("/")).contains("..") && Files.isDirectory(dir)){
			try(Stream<Path> walk = Files.walk(dir)){
				walk.filter(Files::isRegularFile).sorted().forEach(p -> result.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
			}
		}
		return result;
	}

	private static Properties load(String name) throws IOException {
		Properties p = new Properties();
		try(InputStream in = new FileInputStream(new File(DATA, name))){
			p.load(in);
		}
		return p;
	}

	/** One field of a multipart/form-data body (as HttpClient's MultipartEntity sends it), or "". */
	private static String field(HttpExchange ex, String name) throws IOException {
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if(contentType == null || !contentType.contains("boundary=")){
			return "";
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
		for(String part : body.split("--" + boundary)){
			int headerEnd = part.indexOf("\r\n\r\n");
			if(headerEnd != -1 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")){
				String value = part.substring(headerEnd + 4);
				if(value.endsWith("\r\n")){
					value = value.substring(0, value.length() - 2);
				}
				return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static String array(List<String> values) {
		List<String> quoted = new ArrayList<String>();
		for(String v : values){
			quoted.add(quote(v));
		}
		return "[" + String.join(",", quoted) + "]";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length);
		try(OutputStream out = ex.getResponseBody()){
			out.write(body);
		}
	}
}
