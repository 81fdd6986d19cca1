/*
 * A stateless pipeline Operation for the Willow stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Willow colour stage.
 */
public class WillowOperation implements Operation {
	public static final WillowOperation INSTANCE = new WillowOperation();
}
