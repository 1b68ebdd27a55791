// Stands in for the callable of core's RequestExecutor, which the shrunk AsyncCallRunnable runs.
package unnamed;

public interface ResultTask {
    Object call() throws Exception;
}
