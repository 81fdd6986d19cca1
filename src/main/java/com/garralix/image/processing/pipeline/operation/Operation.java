package com.garralix.image.processing.pipeline.operation;

/**
 * One step of a filter's pipeline, as listed by Filter.getOperations().
 */
public interface Operation {
}
