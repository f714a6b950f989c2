// Stand-in for the upload server behind PlayActivity.urlPath, which cannot be had here.
// It listens on 127.0.0.1 at the port it is given and takes a multipart POST: the bytes of the part
// named "file" are stored in the folder it is given, under a new name that keeps the uploaded file's
// name, and the answer is JSON with optSts 1, fileUrl (the stored file on this server, which serves
// it back by GET), attachPath (the stored file's path) and videoCover, always "" as this server
// renders no cover. A request without a "file" part gets optSts 0.
// Start: mvn -q compile org.codehaus.mojo:exec-maven-plugin:3.6.4:java -Dexec.mainClass=uploadserver.UploadServer -Dexec.args="<port> <folder>"
package uploadserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadServer {
	private final HttpServer server;
	private final File folder;

	public UploadServer(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
					return;
				}
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
				return;
			}
			byte[] answer = upload(exchange).toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
			exchange.getResponseBody().write(answer);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
		} finally {
			exchange.close();
		}
	}

	private JSONObject upload(HttpExchange exchange) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("optSts", 0);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/")) {
			return answer;
		}
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, type));
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			String[] disposition = part.getHeader("Content-Disposition");
			if (disposition == null || !"file".equals(new ContentDisposition(disposition[0]).getParameter("name"))) {
				continue;
			}
			String name = part.getFileName() == null ? "file" : new File(part.getFileName()).getName();
			File stored = File.createTempFile("upload", "-" + name, folder);
			try (InputStream in = part.getInputStream()) {
				Files.copy(in, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			answer.put("optSts", 1);
			answer.put("fileUrl", new URI("http", null, "127.0.0.1", getPort(), "/" + stored.getName(), null, null).toASCIIString());
			answer.put("attachPath", stored.getAbsolutePath());
			answer.put("videoCover", "");
			break;
		}
		return answer;
	}

	public static void main(String[] args) throws IOException {
		UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload server on http://127.0.0.1:" + server.getPort() + "/ storing into " + args[1]);
	}
}
