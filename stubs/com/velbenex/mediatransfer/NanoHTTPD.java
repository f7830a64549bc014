/*
 * Stand-in for the old Properties-based NanoHTTPD web server (no registry serves that version).
 * A small working HTTP/1.0 server with only the members that httpServer uses: it listens on the
 * port on all addresses, one thread per connection, parses the request line, headers, query and
 * body (urlencoded, or multipart/form-data read as bytes with file parts written to tempDir),
 * calls serve() and writes the Response back. A null Response answers 404.
 */
package com.velbenex.mediatransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class NanoHTTPD {

	public static class Response {
		public String status;
		public String mimeType;
		public InputStream data;

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(String status, String mimeType, String txt) {
			this(status, mimeType, new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private final ServerSocket serverSocket;
	private final File tempDir;
	private final Thread hilo;

	/**
	 * In this stub the wwwroot argument is ignored; only the port and the folder for uploaded file
	 * parts are used.
	 */
	public NanoHTTPD(int port, File wwwroot, String tempDir) throws IOException {
		this.tempDir = new File(tempDir);
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		hilo = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = serverSocket.accept();
						new Thread(new Runnable() {
							public void run() {
								session(s);
							}
						}).start();
					}
				} catch (IOException e) {
					// cerrado por stop()
				}
			}
		});
		hilo.setDaemon(true);
		hilo.start();
	}

	/** Closes the port; it is free again once the accepting thread has left. */
	public void stop() {
		try {
			serverSocket.close();
			hilo.join(2000);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Overridden by the server; the default finds nothing. */
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		// Unlike NanoHTTPD, whose default serve returns files from wwwroot, this stub's default
		// answers null, so any request the subclass doesn't handle gets 404.
		return null;
	}

	private void session(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String[] linea = readLine(in).split(" ");
			if (linea.length < 2)
				return;
			String method = linea[0];
			String uri = linea[1];
			Properties header = new Properties();
			Properties parms = new Properties();
			Properties files = new Properties();
			for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
				int p = h.indexOf(':');
				if (p > 0)
					header.put(h.substring(0, p).trim().toLowerCase(), h.substring(p + 1).trim());
			}
			int q = uri.indexOf('?');
			if (q >= 0) {
				decodeParms(uri.substring(q + 1), parms);
				uri = uri.substring(0, q);
			}
			// The plus sign is escaped before decoding, so a '+' in the path stays a plus here,
			// whereas NanoHTTPD's own percent decoding turns it into a space.
			uri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
			byte[] body = new byte[Integer.parseInt(header.getProperty("content-length", "0"))];
			for (int n = 0, r; n < body.length; n += r) {
				r = in.read(body, n, body.length - n);
				if (r < 0)
					throw new IOException("body cut");
			}
			String type = header.getProperty("content-type", "");
			if (type.startsWith("multipart/form-data")) {
				decodeMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), parms, files);
			} else if (body.length > 0) {
				decodeParms(new String(body, StandardCharsets.UTF_8), parms);
			}
			Response r;
			try {
				r = serve(uri, method, header, parms, files);
				if (r == null)
					r = new Response("404 Not Found", "text/plain", "Not Found");
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = new Response("500 Internal Server Error", "text/plain", String.valueOf(e));
			}
			send(s.getOutputStream(), r);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// ya cerrado
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r')
				b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void decodeParms(String s, Properties p) throws UnsupportedEncodingException {
		for (String par : s.split("&")) {
			int e = par.indexOf('=');
			if (e > 0)
				p.put(URLDecoder.decode(par.substring(0, e), "UTF-8"), URLDecoder.decode(par.substring(e + 1), "UTF-8"));
		}
	}

	/**
	 * Each part: headers, a blank line, then its bytes up to CRLF and the next boundary. A file part
	 * goes to a temporary file: files[name] = its path, parms[name] = the file name sent.
	 */
	private void decodeMultipart(byte[] body, String boundary, Properties parms, Properties files) throws IOException {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int inicio = pos + sep.length;
			if (inicio + 2 > body.length || (body[inicio] == '-' && body[inicio + 1] == '-'))
				break;
			int datos = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
			int fin = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), datos);
			if (datos < 0 || fin < 0)
				break;
			String cabeceras = new String(body, inicio, datos - inicio, StandardCharsets.UTF_8);
			String name = atributo(cabeceras, "name");
			String filename = atributo(cabeceras, "filename");
			datos += 4;
			if (name != null) {
				if (filename != null) {
					File tmp = File.createTempFile("NanoHTTPD-", "", tempDir);
					OutputStream out = new FileOutputStream(tmp);
					out.write(body, datos, fin - datos);
					out.close();
					files.put(name, tmp.getAbsolutePath());
					parms.put(name, filename);
				} else {
					parms.put(name, new String(body, datos, fin - datos, StandardCharsets.UTF_8));
				}
			}
			pos = fin + 2;
		}
	}

	private static String atributo(String cabeceras, String nombre) {
		int i = cabeceras.indexOf("; " + nombre + "=\"");
		if (i < 0)
			return null;
		i += nombre.length() + 4;
		return cabeceras.substring(i, cabeceras.indexOf('"', i));
	}

	private static int indexOf(byte[] a, byte[] b, int desde) {
		if (desde < 0)
			return -1;
		fuera:
		for (int i = desde; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j])
					continue fuera;
			}
			return i;
		}
		return -1;
	}

	private static void send(OutputStream out, Response r) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.0 ").append(r.status).append("\r\n");
		if (r.mimeType != null)
			h.append("Content-Type: ").append(r.mimeType).append("\r\n");
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.UTF_8));
		if (r.data != null) {
			byte[] buf = new byte[16384];
			for (int n; (n = r.data.read(buf)) > 0; )
				out.write(buf, 0, n);
			r.data.close();
		}
		out.flush();
	}
}
