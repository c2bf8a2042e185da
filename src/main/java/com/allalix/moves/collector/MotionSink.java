package com.allalix.moves.collector;

import java.io.Closeable;

/**
 * An implementer of this interface receives and stores motion data.
 */
public interface MotionSink<T> extends Closeable {}
