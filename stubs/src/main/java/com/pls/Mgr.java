package com.pls;

/**
 * Stand-in for outside code that is not served by any registry: the type CrashReport implements.
 * Nothing calls through it.
 */
public class Mgr {
    public interface CrashReport {
    }
}
