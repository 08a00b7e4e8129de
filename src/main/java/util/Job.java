package util;

import geometry.Task2;

/** A unit of work scheduled on a thread controller. */
public abstract class Job implements Task2 {
}
