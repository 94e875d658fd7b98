// Stand-in for the plate engine's Java binding. Recognition is handed on to Debian's tesseract-ocr:
// each line of text that it reads in an image is one plate. Region templates are read from
// <runtimeDataDir>/postprocess/<country>.patterns, one "region regex" a line. The config file is
// not read.
package com.openalpr.jni;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Alpr {
    private final List<String> patterns;
    private int topN = 1;
    private String defaultRegion = "";

    public Alpr(String country, String configFile, String runtimeDataDir) throws AlprException {
        try {
            patterns = Files.readAllLines(Paths.get(runtimeDataDir, "postprocess", country + ".patterns"));
        } catch (IOException e) {
            throw new AlprException("cannot read the patterns: " + e);
        }
    }

    public void setTopN(int topN) {
        this.topN = topN;
    }

    public void setDefaultRegion(String region) {
        this.defaultRegion = region;
    }

    public AlprResults recognize(byte[] imageBytes) throws AlprException {
        String tsv;
        try {
            Process tesseract = new ProcessBuilder("tesseract", "stdin", "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = tesseract.getOutputStream()) {
                in.write(imageBytes);
            }
            tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new AlprException("tesseract could not read the image");
            }
        } catch (IOException | InterruptedException e) {
            throw new AlprException("tesseract failed: " + e);
        }
        // Columns: level page block par line word left top width height conf text
        int width = 0;
        int height = 0;
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t");
            if (f[0].equals("1")) {
                width = Integer.parseInt(f[8]);
                height = Integer.parseInt(f[9]);
            } else if (f[0].equals("5") && f.length > 11) {
                lines.computeIfAbsent(f[2] + "." + f[3] + "." + f[4], k -> new ArrayList<>()).add(f);
            }
        }
        List<AlprPlateResult> plates = new ArrayList<>();
        for (List<String[]> words : lines.values()) {
            StringBuilder characters = new StringBuilder();
            float confidence = 0;
            for (String[] word : words) {
                characters.append(word[11].replaceAll("[^A-Za-z0-9]", "").toUpperCase());
                confidence += Float.parseFloat(word[10]) / words.size();
            }
            String text = characters.toString();
            boolean template = patterns.stream().map(p -> p.split("\\s+", 2))
                    .anyMatch(p -> p.length == 2 && p[0].equals(defaultRegion) && text.matches(p[1]));
            if (!text.isEmpty()) {
                // One reading a line, so the top N candidates are that reading or none.
                AlprPlate plate = new AlprPlate(text, confidence, template);
                plates.add(new AlprPlateResult(topN > 0 ? List.of(plate) : List.of()));
            }
        }
        return new AlprResults(width, height, plates);
    }

    // The stand-in holds nothing between calls.
    public void unload() {
    }
}
