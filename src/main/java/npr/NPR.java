package npr;

import com.openalpr.jni.Alpr;
import com.openalpr.jni.AlprException;
import com.openalpr.jni.AlprPlate;
import com.openalpr.jni.AlprPlateResult;
import com.openalpr.jni.AlprResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.videoio.VideoCapture;

/**
 *
 * Main NPR Processing Class
 */
public class NPR {

	/* the number plate which we are checking for */
	private static String npCheck = "";
	
	/* Variables for Fiware element */
	private static String fiwareURL;
	private static String fiwareType;
	private static String fiwareid;
	private static String gatewayid;
	private static String cameraid;
	
	// Load the OpenCV native library
	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}
	
    /**
     * @param args country, config file, runtime_data dir, car image/dir, input type, plate to check,
     *             Fiware URL, Fiware type, Fiware id, gateway id, camera id
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
		
		// Configuration Variables
		String country = ""; 
		String configfile = ""; 
		String runtimeDataDir = "";
		String car = ""; 
		int input = 0; // Video or Still Image
		
		// Anything other than exactly eleven arguments exits with status 1 before any engine or
		// camera is opened.
		if (args.length == 11) {
			country = args[0];
			configfile = args[1];
			runtimeDataDir = args[2];
			car = args[3];
			// Only 0 selects the webcam; every other integer takes the still-image branch. A
			// non-numeric value throws NumberFormatException here.
			input = Integer.parseInt(args[4]);
			npCheck = args[5];
			fiwareURL = args[6];
			fiwareType = args[7];
			fiwareid = args[8];
			gatewayid = args[9];
			cameraid = args[10];
		} else {
			System.err.println("Program requires 11 arguments: "
					+ "Country, Config File, runtime_data dir, license plate image, input time - webcam(0) or still images (1), URL of Fiware, Type of element of Fiware datapoint (E.g. Car), ID of element in Fiware (E.g. Car1), Gateway ID and Camera ID)");
			System.exit(1);
		}

		runNPR(country, configfile, runtimeDataDir, car, input);

    }
    
	/**
	 * Initialises all the engines for doing the NPR, from the passed in arguments.
	 * 
	 * If video is selected, Webcam will be used to get image stills.
	 * If still images is selected, the images will be loaded from the directory specified as the 4th argument
	 * 
	 * @param country the country selected for NPR processing
	 * @param configfile the Config file path
	 * @param runtimeDataDir the runtime_data dir path
	 * @param car the path of car directory/image
	 * @param input input for NPR (Video(0) or Still Images(1))
	 * @throws IOException
	 * @throws AlprException
	 */
	public static void runNPR(String country, String configfile, String runtimeDataDir, String car, int input) throws IOException, AlprException {
		
		
			// Setup the ALPR engine
			Alpr alpr = new Alpr(country, configfile, runtimeDataDir);
	
			// Set top N to 5
			alpr.setTopN(5);
	
			// Set default region for NPR processing as MD 
			alpr.setDefaultRegion("md");
	
			boolean isMatch = false;
			
			
			// Video is Selected for input 
			// Take images from the camera feed via OpenCV capture 
			if (input == 0) {
				VideoCapture videoCapture = new VideoCapture();
				videoCapture.open(0);
				Mat image = new Mat();
				int count = 0; 
				boolean scan = true;
				
				// keep going while the webcam successfully captures an image
				while(scan && videoCapture.read(image)) {		
					
					count++;
					// The counter gives each frame its own file, img1.jpg, img2.jpg and so on. A
					// new run starts again at img1 and overwrites earlier stills.
					String imgName = "img" + count;
					
					// construct path to the image 
					String imgfile = "/app/npr/videoStills/" + imgName + ".jpg";
					
					// write this captured image to the file system, to been used by OpenALPR
					Imgcodecs.imwrite(imgfile, image);
					
					// get the image path that was just captured in the file system
					Path path = Paths.get(imgfile);
					File file = path.toFile();
					boolean exists = file.exists();
					
					// If imwrite could not create the file, this frame is skipped instead of
					// failing in readAllBytes. A still without a match is deleted, so only the
					// stills that records point to are kept.
					if(exists) {
						isMatch = doNPR(path, alpr, input); // do NPR on the image that was just captured
						if (!isMatch) {
							file.delete();
						}
					}
				}
				
				// The engine is unloaded only after the capture loop ends. An exception thrown
				// from doNPR leaves both the engine and the camera open.
				alpr.unload(); 
				videoCapture.release();
				
				
			// Still Images is Selected for input
			// Provide the directory path of this directory that contains the NP images
			// OR Provide a single still image path
			} else {
				
				// set gatewayid and cameraid as N/A , since still images feed
				gatewayid = "N/A";
				// These fields are read later by foundMatch and saveResult. Overwriting them makes
				// console, file and Fiware output show N/A for still images.
				cameraid = "N/A";
				
				// get path of car images to model for processing
				Path path = Paths.get(car);
				File file = path.toFile();
				boolean exists = file.exists();
				boolean isDirectory = file.isDirectory();
				
				
				// if directory, try find the image that contains the NP of the car in the dir
				if (exists && isDirectory) {
					
					// Only regular files directly in this directory are read. Subdirectories are
					// not searched, and the listing order is not defined.
					File[] allFiles = file.listFiles();
					
					// for each file in the images dir, try see if NP matches 
					for (File f : allFiles) {
						if (f.isFile()) {
							path = Paths.get(f.getPath());
							doNPR(path, alpr, input); // is this the image with the NP we are looking for?
						}
					}
				
				// path specified is a singular file path instead (single image), so just process that only
				} else {
					// This branch also handles a path that does not exist. readAllBytes then
					// throws NoSuchFileException out of runNPR.
					doNPR(path, alpr, input); // is this the image with the correct NP?
				}
				
				alpr.unload();
			}
	}
	
	
	/**
	 *
	 * 
	 * For a given image, try recognize the NP. If it matches the NP we are looking for, print out related information
	 * @param path path to image you want to process to detect car NP
	 * @param alpr Alpr engine object that is already initialised and ready to process
	 * @param input Value to represent input for NPR (Video (0) or Ste Images(1))
	 * @return true if a plate in the image was reported as a match
	 * @throws IOException
	 * @throws AlprException
	 * 
	 */
	public static boolean doNPR(Path path, Alpr alpr, int input) throws IOException, AlprException{
		
		// read in all bytes for analysis the image file for NP recognition
		byte[] imagedata = Files.readAllBytes(path);
        AlprResults results = alpr.recognize(imagedata);
        boolean isMatch = false;
        
        // for every found NP in the image, if NP matches the one specified, do "foundMatch()" 
		for (AlprPlateResult result : results.getPlates()) {
            // Each plate yields up to five candidates (setTopN(5)). Every matching candidate calls
            // foundMatch, so one image can produce several output records and Fiware writes.
            for (AlprPlate plate : result.getTopNPlates()) {

                // Only a candidate that equals npCheck (exact, case-sensitive) is reported. One that
                // also matches a region template is marked with "  * ".
                if (plate.isMatchesTemplate() && plate.getCharacters().contentEquals(npCheck)) {
                	System.out.print("  * ");
                	isMatch = true;
                	foundMatch(isMatch, path, results, plate, input);
                } else {
                	// check if this is the one we are looking for 
                	if (plate.getCharacters().contentEquals(npCheck)) {
                		// we've found a match!
                		isMatch = true;
                		foundMatch(isMatch, path, results, plate, input);
                	}
                }
            }
        }
		return isMatch;
	}

	/**
	 * If a match is found, its information is printed to command line and output dir file
	 * 
	 * @param isMatch did we find a matching NP?
	 * @param path the path to the image file containing the found NP
	 * @param results results collected from NPR processing
	 * @param plate The individual plate details that were found
	 * @param input Value to represent input for NPR (Video (0) or Ste Images(1))
	 * @throws IOException
	 */
	public static void foundMatch(boolean isMatch, Path path, AlprResults results, AlprPlate plate, int input) throws IOException {
		// Every caller passes true, so this branch always runs.
		if (isMatch) {
			System.out.println("\n---MATCH FOUND ---");
	    	System.out.println("Image: " + path.toString() + " \nImage Size: " + results.getImgWidth() + "x" + results.getImgHeight());
            System.out.println("Found " + results.getPlates().size() + " results");
            System.out.format("  %-15s%-8s\n", "Plate Number", "Confidence");
            System.out.print("  - ");
            System.out.format("%-15s%-8f\n", plate.getCharacters(), plate.getOverallConfidence());
	    	System.out.println("\nGateway: " + gatewayid);
	    	System.out.println("Camera:  " + cameraid);
	    	
			// Displays the date to see when the frame was processed 
			Date dateTime = new Date();
			// The time is the JVM's local time zone, taken at print time. It can differ by a
			// second from the time saveResult writes.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String currdateTime = dateFormat.format(dateTime);
			System.out.print("At " + currdateTime + "\n");
	    	
	    	// Pass the details of match to be written to a file
	    	saveResult(path, results, plate, input);
	     }
	}
	
	
	/*
	 * Writes details of CorrectPlate that was found to output.txt file 
	 * 
	 * @param path the path to the image file containing the found NP
	 * @param results results collected from NPR processing
	 * @param plate The individual plate details that were found
	 * @param input Value to represent input for NPR (Video (0) or Ste Images(1))
	 * @throws IOException
	 */
	public static void saveResult(Path path, AlprResults results, AlprPlate plate, int input) throws IOException {
		
		// Displays the date to see when the result is written to file
		Date dateTime = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String currdateTime = dateFormat.format(dateTime);
		
		// The true flag opens in append mode, so matches from all runs build up in one file. The
		// directory must already exist.
		BufferedWriter out = new BufferedWriter(new FileWriter("/app/npr/output/output.txt", true));
		out.write("\n---MATCH FOUND ---\n");
		
		if(input == 0) {
			out.write("--Processing Live Image... \n");
		} else {
			out.write("--Processing Still Image... \n");
		}
		
    	out.write("Image: " + path.toString() + " \nImage Size: " + results.getImgWidth() + "x" + results.getImgHeight());
    	out.write("\nFound " + results.getPlates().size() + " results");
		out.write(String.format("\n  %-15s%-8s\n", "Plate Number", "Confidence"));
		out.write("  - ");
		out.write(String.format("%-15s%-8f\n", plate.getCharacters(), plate.getOverallConfidence()));
		out.write("\nGateway: " + gatewayid + "\n");
		out.write("Camera:  " + cameraid);
		out.write("\nAt " + currdateTime + "\n");
		out.close();
		
		// create a fiware object to write result to IoT platform
		String[] attributes = {plate.getCharacters(), path.toString(), String.valueOf(plate.getOverallConfidence()), currdateTime, "2", "1"};
		
		Fiware fw = new Fiware(fiwareType, fiwareid, false, attributes, fiwareURL);
		// This runs only after the file write has finished. An IOException from the file stops the
		// Fiware write for this match.
		fw.writeToFiware(gatewayid, cameraid); // write to fiware server
	}
}
