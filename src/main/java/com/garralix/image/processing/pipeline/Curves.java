package com.garralix.image.processing.pipeline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Red, green and blue tone curves, each a list of control points x0 y0 x1 y1 ... with values in
 * 0..255.
 */
public class Curves {
	public static final Curves IDENTITY = new Curves(
		new int[] {0, 0, 255, 255},
		new int[] {0, 0, 255, 255},
		new int[] {0, 0, 255, 255}
	);

	public final int[] red;
	public final int[] green;
	public final int[] blue;

	private Curves(int[] red, int[] green, int[] blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * Reads a curve file from the class path: one line per channel, the channel letter (r, g or b)
	 * followed by its control points, e.g. "r 0 0 128 150 255 255".
	 */
	public static Curves load(String curveResource) {
		int[][] channels = new int[3][];
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				Curves.class.getClassLoader().getResourceAsStream(curveResource), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				String[] tokens = line.trim().split("\\s+");
				int[] points = new int[tokens.length - 1];
				for (int i = 1; i < tokens.length; i++) {
					points[i - 1] = Integer.parseInt(tokens[i]);
				}
				channels["rgb".indexOf(tokens[0])] = points;
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Curves(channels[0], channels[1], channels[2]);
	}
}
