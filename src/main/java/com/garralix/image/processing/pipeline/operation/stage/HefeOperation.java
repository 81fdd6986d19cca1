/*
 * A stateless pipeline Operation for the Hefe stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Hefe colour stage.
 */
public class HefeOperation implements Operation {
	public static final HefeOperation INSTANCE = new HefeOperation();
}
