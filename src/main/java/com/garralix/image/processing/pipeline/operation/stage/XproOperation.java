package com.garralix.image.processing.pipeline.operation.stage;

import com.garralix.image.processing.pipeline.operation.Operation;

/**
 * Xpro colour stage; XproFilter holds its own instance.
 */
public class XproOperation implements Operation {
}
