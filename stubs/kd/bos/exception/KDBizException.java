/*
 * Stand-in for the host platform: the unchecked exception for a business rule that fails.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
}
