package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Bloom stage; its effects are added by Filter.addEffect.
 */
public class BloomOperation implements Operation {
	public static final BloomOperation INSTANCE = new BloomOperation();

	public enum Mode {
		DEFAULT
	}
}
