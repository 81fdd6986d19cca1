package com.garralix.image.processing.pipeline.effect.param.value;

/**
 * A float parameter value of an effect.
 */
public class FloatValue {
	public final float value;

	public FloatValue(float value) {
		this.value = value;
	}
}
