/*
 * Stand-in for the app's update server (www.updates.example), which can't be reached here: a small
 * com.sun.net.httpserver server on loopback that the JVM's proxy setting (http.proxyHost,
 * http.proxyPort) points the update host at.
 *
 * The catalogue file that the run gives it is a JSON object: package name -> record with appName,
 * apkName (the apk's address), intro and version. It is read on every request.
 * GET /ftadapps/apps/admin/eam/searchbypkname/<package> answers {"data": <record>}, or 404 for an
 * unknown package; a GET of the path of a record's apkName answers the file of that name beside
 * the catalogue.
 */
package com.tools.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public class UpdateServer {

	private static final String SEARCH = "/ftadapps/apps/admin/eam/searchbypkname/";

	private final File mCatalogue;
	private final HttpServer mServer;

	public UpdateServer(File catalogue) throws IOException {
		mCatalogue = catalogue;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(exchange.getRequestURI().getPath());
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private byte[] answer(String path) throws IOException {
		try {
			JSONObject catalogue = new JSONObject(
					new String(Files.readAllBytes(mCatalogue.toPath()), StandardCharsets.UTF_8));
			if (path.startsWith(SEARCH)) {
				JSONObject record = catalogue.optJSONObject(path.substring(SEARCH.length()));
				return record == null ? null
						: new JSONObject().put("data", record).toString().getBytes(StandardCharsets.UTF_8);
			}
			File file = new File(mCatalogue.getAbsoluteFile().getParentFile(), new File(path).getName());
			for (Iterator<String> it = catalogue.keys(); it.hasNext();) {
				String apk = catalogue.getJSONObject(it.next()).optString("apkName");
				if (path.equals(URI.create(apk).getPath()) && file.isFile()) {
					return Files.readAllBytes(file.toPath());
				}
			}
			return null;
		} catch (org.json.JSONException e) {
			throw new IOException("bad catalogue " + mCatalogue, e);
		}
	}
}
