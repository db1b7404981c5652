package com.belrorel.core;

/**
 * The core of the application; its name is the one of the export program's log.
 */
public class CorePlugin {
}
