package unnamed;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's screens. Background work they hand off runs on one shared daemon thread. */
public class BaseActivity extends AppCompatActivity {
    public static final ExecutorService taskRunner = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mitetro-tasks");
        thread.setDaemon(true);
        return thread;
    });
}
