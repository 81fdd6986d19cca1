/*
 * A stateless pipeline Operation for the Valencia stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Valencia colour stage.
 */
public class ValenciaOperation implements Operation {
	public static final ValenciaOperation INSTANCE = new ValenciaOperation();
}
