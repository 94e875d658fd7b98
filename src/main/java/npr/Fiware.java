package npr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * A Fiware element (entity) that holds the details of a found NP
 */
public class Fiware {

	/* Names of the attributes, in the order the caller passes their values */
	private static final String[] NAMES = {"plate", "image", "confidence", "dateTime", "attribute5", "attribute6"};

	private String type;
	private String id;
	private boolean isPattern;
	private String[] attributes;
	private String url;

	/**
	 * @param type the type of the element (E.g. Car)
	 * @param id the id of the element (E.g. Car1)
	 * @param isPattern is the id a pattern?
	 * @param attributes plate characters, image path, confidence, date-time and two more values
	 * @param url the updateContext URL of the Fiware context broker
	 */
	public Fiware(String type, String id, boolean isPattern, String[] attributes, String url) {
		this.type = type;
		this.id = id;
		this.isPattern = isPattern;
		this.attributes = attributes;
		this.url = url;
	}

	/**
	 * Appends the attributes, gateway and camera to the element at the Fiware context broker
	 * 
	 * @param gatewayId the gateway the NP came through
	 * @param cameraId the camera that took the NP
	 * @throws IOException if the broker cannot be reached or does not accept the update
	 */
	public void writeToFiware(String gatewayId, String cameraId) throws IOException {
		JSONArray attrs = new JSONArray();
		for (int i = 0; i < attributes.length; i++) {
			attrs.put(attribute(NAMES[i], attributes[i]));
		}
		attrs.put(attribute("gatewayId", gatewayId));
		attrs.put(attribute("cameraId", cameraId));
		
		JSONObject element = new JSONObject().put("type", type).put("isPattern", String.valueOf(isPattern))
				.put("id", id).put("attributes", attrs);
		JSONObject update = new JSONObject().put("contextElements", new JSONArray().put(element))
				.put("updateAction", "APPEND");
		
		// POST the update to the broker as JSON
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(update.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode();
		conn.disconnect();
		if (code / 100 != 2) {
			throw new IOException("Fiware answered " + code + " to " + url);
		}
	}
	
	private static JSONObject attribute(String name, String value) {
		return new JSONObject().put("name", name).put("type", "string").put("value", value);
	}
}
