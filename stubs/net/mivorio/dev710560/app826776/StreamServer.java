/*
 * Reads a WAV file once and serves it on loopback: a looping real-time stream at "/", the whole
 * file at "/" plus its name, and a status line at "/7.html" from listener counts kept under the
 * object's lock.
 */
package net.mivorio.dev710560.app826776;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast v1 radio server, which can't be had here. On loopback only, it streams
 * one WAV file in a loop at "/" (a live stream), serves the file whole at "/" + its name (a remote
 * file), and answers "/7.html" with a SHOUTcast v1 status line
 * "current,status,peak,max,unique,bitrate,song" made from its own live counts.
 *
 * Start after a build: java -cp target/classes net.mivorio.dev710560.app826776.StreamServer
 * Settings: -Dstream.port (default 8000), -Dstream.file (default src/main/assets/tone.wav).
 */
public final class StreamServer
{
	/**
	 * Only reported: stream() admits any number of listeners, whereas a SHOUTcast server refuses
	 * those beyond its maximum.
	 */
	static final int MAX_LISTENERS = 32;

	private final byte[] file;
	private final String fileName;
	private final int dataStart;
	private final int byteRate;
	private final HttpServer server;
	private final List<String> listeners = new ArrayList<>();
	private int peak;

	public StreamServer(File wav, int port) throws IOException
	{
		file = Files.readAllBytes(wav.toPath());
		fileName = wav.getName();
		int data = 12;
		while (!new String(file, data, 4, StandardCharsets.US_ASCII).equals("data"))
			data += 8 + littleEndian(data + 4);
		dataStart = data + 8;
		byteRate = littleEndian(28);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		StreamServer server = new StreamServer(new File(System.getProperty("stream.file", "src/main/assets/tone.wav")),
				Integer.getInteger("stream.port", 8000));
		server.server.start();
		System.out.println("Stream: " + server.url("/") + "  file: " + server.url("/" + server.fileName)
				+ "  status: " + server.url("/7.html"));
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public String url(String path)
	{
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	private int littleEndian(int at)
	{
		return (file[at] & 0xff) | (file[at + 1] & 0xff) << 8 | (file[at + 2] & 0xff) << 16 | (file[at + 3] & 0xff) << 24;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try (OutputStream out = exchange.getResponseBody())
		{
			if (path.equals("/7.html"))
			{
				byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status()
						+ "</body></html>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, page.length);
				out.write(page);
			}
			else if (path.equals("/" + fileName))
			{
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				exchange.sendResponseHeaders(200, file.length);
				out.write(file);
			}
			else if (path.equals("/"))
				stream(exchange, out);
			else
				exchange.sendResponseHeaders(404, -1);
		}
	}

	private synchronized String status()
	{
		// The stream status is fixed at 1, where a SHOUTcast server reports 0 while no source
		// feeds it.
		return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size() + ","
				+ byteRate * 8 / 1000 + "," + fileName.replaceFirst("\\.[^.]*$", "");
	}

	/** Sends the header with an endless length, then the samples over and over in real time. */
	private void stream(HttpExchange exchange, OutputStream out) throws IOException
	{
		String host = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this)
		{
			listeners.add(host);
			peak = Math.max(peak, listeners.size());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
			exchange.sendResponseHeaders(200, 0);
			byte[] header = Arrays.copyOf(file, dataStart);
			for (int at : new int[] {4, dataStart - 4})
				for (int i = 0; i < 4; i++)
					header[at + i] = (byte) (i == 3 ? 0x7f : 0xff);
			out.write(header);
			int chunk = Math.max(1, byteRate / 10);
			for (int at = dataStart; ; at = at + chunk >= file.length ? dataStart : at + chunk)
			{
				out.write(file, at, Math.min(chunk, file.length - at));
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener left.
		}
		finally
		{
			synchronized (this)
			{
				listeners.remove(host);
			}
		}
	}
}
