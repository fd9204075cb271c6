/*
 * Stand-in for the host platform: the unchecked exception that an operation plug-in may throw.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
}
