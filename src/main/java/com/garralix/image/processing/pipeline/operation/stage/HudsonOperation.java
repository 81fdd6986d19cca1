/*
 * A stateless pipeline Operation for the Hudson stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Hudson colour stage.
 */
public class HudsonOperation implements Operation {
	public static final HudsonOperation INSTANCE = new HudsonOperation();
}
