package vue.exam.core.content;

/**
 * Raised when content cannot be read from the exam store.
 */
public class ExamStoreException extends Exception {

	private static final long serialVersionUID = 1L;
}
