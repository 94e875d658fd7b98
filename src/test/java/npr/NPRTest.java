package npr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fiware.ContextBroker;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

class NPRTest {

	/**
	 * This path is fixed and absolute, so runs append to the same file; run() records its size
	 * first and returns only the newly written tail.
	 */
	private static final Path OUTPUT = Paths.get("/app/npr/output/output.txt");
	private static String broker;

	@BeforeAll
	static void startBroker() throws IOException {
		// The OpenCV native library has to be loaded before draw() creates its first Mat.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		int port;
		// Port 0 asks the system for any free port; the socket is closed at once so the broker can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// main returns once the server has started, and the server keeps serving on its own
		// threads, so its entities build up across all the tests in this class.
		ContextBroker.main(new String[] {String.valueOf(port)});
		broker = "http://localhost:" + port + "/v1/";
	}

	/* Draws each plate as a line of large black text on white */
	private static void draw(Path file, String... plates) {
		// The canvas is a white 3-channel image with 150 rows per plate plus 100. For two plates
		// it is 400 by 900, with text baselines at y=150 and y=300.
		Mat image = new Mat(150 * plates.length + 100, 900, CvType.CV_8UC3, new Scalar(255, 255, 255));
		for (int i = 0; i < plates.length; i++) {
			Imgproc.putText(image, plates[i], new Point(40, 150 * i + 150), Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(0, 0, 0), 8);
		}
		Imgcodecs.imwrite(file.toString(), image);
	}

	/* Runs npr as a user does, with the plate as Fiware id, and returns what it appends to output.txt */
	private static String run(Path image, String input, String plate) throws Exception {
		int before = Files.exists(OUTPUT) ? (int) Files.size(OUTPUT) : 0;
		NPR.main(new String[] {"us", "none", "stubs/runtime_data", image.toString(), input, plate,
				broker + "updateContext", "Car", plate, "gw1", "cam1"});
		// If the file was never created, nothing counts as appended and the result is empty.
		return Files.exists(OUTPUT) ? new String(Files.readAllBytes(OUTPUT), UTF_8).substring(before) : "";
	}

	private static int matches(String record) {
		// A limit of -1 keeps trailing empty pieces, so a marker at the very end still counts:
		// "x---MATCH FOUND ---" splits into 2 pieces, giving 1.
		return record.split("---MATCH FOUND ---", -1).length - 1;
	}

	@Test
	void wrongNumberOfArgumentsPrintsUsageAndExits() throws Exception {
		// A child JVM with the same classpath is used so that its exit status and standard error
		// can be checked directly.
		Process npr = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "npr.NPR", "us").start();
		String err = new String(npr.getErrorStream().readAllBytes(), UTF_8);
		assertEquals(1, npr.waitFor());
		assertTrue(err.startsWith("Program requires 11 arguments"), err);
	}

	@Test
	void stillImageMatchIsRecordedAndWrittenToFiware(@TempDir Path dir) throws Exception {
		draw(dir.resolve("car.png"), "XYZ9876", "ABC123");
		String record = run(dir.resolve("car.png"), "1", "XYZ9876");
		assertEquals(1, matches(record), record);
		assertTrue(record.contains("results\n  Plate Number   Confidence\n  - XYZ9876 "), record);
		assertTrue(record.contains("Gateway: N/A\nCamera:  N/A"), record);

		// The entity is fetched by id, which is the plate passed to run(), and its attributes are
		// gathered into a map by name.
		JSONObject entity = new JSONObject(new String(new URL(broker + "contextEntities/XYZ9876").openStream().readAllBytes(), UTF_8));
		Map<String, Object> values = new HashMap<>();
		entity.getJSONObject("contextElement").getJSONArray("attributes")
				.forEach(a -> values.put(((JSONObject) a).getString("name"), ((JSONObject) a).get("value")));
		assertEquals("XYZ9876", values.get("plate"));
		assertEquals("N/A", values.get("gatewayId"));
		assertEquals("N/A", values.get("cameraId"));

		// A missing image file makes NPR.main throw NoSuchFileException rather than append an
		// empty record.
		assertThrows(NoSuchFileException.class, () -> run(dir.resolve("none.png"), "1", "XYZ9876"));
	}

	@Test
	void everyFileInAFolderIsProcessedAndTemplatePlatesAreMarked(@TempDir Path dir) throws Exception {
		draw(dir.resolve("a.png"), "ABC123");
		draw(dir.resolve("b.png"), "ABC123");
		// c.png sits in a subfolder; the expected count of 2 matches shows that only files
		// directly in dir are read.
		draw(Files.createDirectory(dir.resolve("sub")).resolve("c.png"), "ABC123");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so the printed record can be checked, and it is restored in
		// finally even if run() throws.
		System.setOut(new PrintStream(printed, true));
		String record;
		try {
			record = run(dir, "1", "ABC123");
		} finally {
			System.setOut(console);
		}
		assertEquals(2, matches(record), record);
		assertTrue(record.contains(dir.resolve("a.png").toString()), record);
		// The line printed just before b.png's match ends in " * ", which is the mark the test
		// name refers to for template plates.
		assertTrue(printed.toString().contains("  * \n---MATCH FOUND ---\nImage: " + dir.resolve("b.png")), printed.toString());
	}

	@Test
	void webcamWithoutCameraEndsAtOnce(@TempDir Path dir) throws Exception {
		// With "0" and no camera present, the run appends nothing to the output file.
		assertEquals("", run(dir, "0", "XYZ9876"));
	}

	@Test
	void fiwareRefusalRaisesIOException() {
		// No handler is registered for /v1/none, so the JDK HttpServer answers 404, and any status
		// outside 2xx makes writeToFiware throw.
		Fiware fw = new Fiware("Car", "Car1", false, new String[] {"XYZ9876", "car.png", "90.0", "now", "2", "1"}, broker + "none");
		assertThrows(IOException.class, () -> fw.writeToFiware("N/A", "N/A"));
	}
}
