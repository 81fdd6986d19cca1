/*
 * A stateless pipeline Operation for the Mayfair stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Mayfair colour stage.
 */
public class MayfairOperation implements Operation {
	public static final MayfairOperation INSTANCE = new MayfairOperation();
}
