package meteo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the weather server, which can't be had here: serves on this machine the
 * 5-day/3-hour forecast JSON that WeatherProvider reads, computed at each request from a
 * forecast file. Each line of the file is a slot: hours from the start of this hour, temperature
 * in °C, wind in m/s, rain in mm over 3 hours, then an optional description. Blank lines and
 * lines starting with # are skipped. A file that can't be read gives status 500.
 */
public class ServerMeteo {
	public static HttpServer avvia(File previsioni) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers every request alike and ignores the query's position, which the public forecast
		// service uses to choose its answer.
		server.createContext("/data/2.5/forecast", (HttpExchange scambio) -> {
			int stato = 200;
			byte[] corpo;
			try {
				corpo = previsioni(previsioni).getBytes(StandardCharsets.UTF_8);
			} catch (IOException | RuntimeException e) {
				stato = 500;
				corpo = e.toString().getBytes(StandardCharsets.UTF_8);
			}
			scambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			scambio.sendResponseHeaders(stato, corpo.length);
			scambio.getResponseBody().write(corpo);
			scambio.close();
		});
		server.start();
		return server;
	}

	/** The address to give WeatherProvider's setting stendipanni.meteo. */
	public static String indirizzo(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static String previsioni(File file) throws IOException {
		long ora = System.currentTimeMillis() / 1000 / 3600 * 3600;
		StringBuilder lista = new StringBuilder();
		for (String riga : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] c = riga.trim().split("\\s+", 5);
			if (c[0].isEmpty() || c[0].startsWith("#"))
				continue;
			double pioggia = Double.parseDouble(c[3]);
			String desc = c.length > 4 ? c[4] : pioggia > 0 ? "pioggia" : "cielo sereno";
			// Each slot carries only these fields; the public service also sends others, such as
			// humidity.
			lista.append(lista.length() == 0 ? "" : ",").append(String.format(Locale.ROOT,
					"{\"dt\":%d,\"main\":{\"temp\":%.2f},\"wind\":{\"speed\":%.1f},"
					+ "\"weather\":[{\"id\":%d,\"description\":\"%s\"}]%s}",
					ora + Long.parseLong(c[0]) * 3600, Double.parseDouble(c[1]) + 273.15, Double.parseDouble(c[2]),
					pioggia > 0 ? 500 : 800, desc, pioggia > 0 ? ",\"rain\":{\"3h\":" + pioggia + "}" : ""));
		}
		return "{\"cod\":\"200\",\"list\":[" + lista + "]}";
	}
}
