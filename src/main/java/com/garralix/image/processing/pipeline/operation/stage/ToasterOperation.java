/*
 * A stateless pipeline Operation for the Toaster stage, shared through its INSTANCE constant.
 */
package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Toaster colour stage.
 */
public class ToasterOperation implements Operation {
	public static final ToasterOperation INSTANCE = new ToasterOperation();
}
