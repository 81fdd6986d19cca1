package com.garralix.image.processing.pipeline.operation.post;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Last step of a pipeline: writes the result out.
 */
public class OutputOperation implements Operation {
	public static final OutputOperation INSTANCE = new OutputOperation();
}
