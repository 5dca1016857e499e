/*
 * Interface with no methods, used as the argument type of CrashLogger.show.
 */
package se.dorvavik.visneto.crashlogger;

public interface CrashLoggerAdapter
{
}
