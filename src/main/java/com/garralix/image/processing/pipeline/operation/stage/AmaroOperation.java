/*
 * A stateless pipeline Operation for the Amaro stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Amaro colour stage.
 */
public class AmaroOperation implements Operation {
	public static final AmaroOperation INSTANCE = new AmaroOperation();
}
