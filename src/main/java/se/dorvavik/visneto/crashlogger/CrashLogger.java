/*
 * Crash logger type whose show method receives a CrashLoggerAdapter.
 */
package se.dorvavik.visneto.crashlogger;

public class CrashLogger
{
    public void show(CrashLoggerAdapter crashLoggerAdapter)
    {
    }
}
