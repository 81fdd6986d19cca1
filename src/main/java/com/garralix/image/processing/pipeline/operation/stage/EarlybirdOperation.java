/*
 * A stateless pipeline Operation for the Earlybird stage, with a shared instance kept in INSTANCE.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Earlybird colour stage.
 */
public class EarlybirdOperation implements Operation {
	public static final EarlybirdOperation INSTANCE = new EarlybirdOperation();
}
