package cytevel.javacore;

/**
 * Unchecked failure of the javacore set-up, such as a missing file manager or logger class.
 */
public class JavaCoreRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JavaCoreRuntimeException(String message) {
		super(message);
	}
}
