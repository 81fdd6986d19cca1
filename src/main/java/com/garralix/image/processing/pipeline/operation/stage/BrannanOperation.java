/*
 * A stateless pipeline Operation for the Brannan stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Brannan colour stage.
 */
public class BrannanOperation implements Operation {
	public static final BrannanOperation INSTANCE = new BrannanOperation();
}
