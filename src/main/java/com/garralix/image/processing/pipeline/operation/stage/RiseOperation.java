/*
 * A stateless pipeline Operation for the Rise stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Rise colour stage.
 */
public class RiseOperation implements Operation {
	public static final RiseOperation INSTANCE = new RiseOperation();
}
