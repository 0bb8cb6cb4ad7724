/*
 * Checks, under Robolectric, that task listeners run only once the main looper is drained, that a
 * task completes at most once, and that a failed task runs complete listeners but not success
 * listeners.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskCompletionSourceTest {

    @Test
    public void resultReachesListenersOnTheMainLooperAndCompletesOnce() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        List<String> seen = new ArrayList<>();
        source.getTask().addOnSuccessListener(seen::add);

        assertTrue(source.trySetResult("done"));
        // Setting the result runs no listener at once, so the list stays empty until the main
        // looper is idled.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done"), seen);

        // A listener added after completion still receives the result, but again only after the
        // looper runs.
        source.getTask().addOnSuccessListener(result -> seen.add("late " + result));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done", "late done"), seen);

        // Later completion attempts return false and leave the first result in place.
        assertFalse(source.trySetResult("again"));
        assertFalse(source.trySetException(new Exception()));
        assertEquals("done", source.getTask().getResult());
    }

    @Test
    public void failedTaskSkipsSuccessListenersButNotCompleteListeners() {
        Task<String> task = Tasks.forException(new Exception("broken"));
        List<String> seen = new ArrayList<>();
        task.addOnSuccessListener(seen::add);
        // The message "broken" comes from the exception given to forException.
        task.addOnCompleteListener(done -> seen.add(done.getException().getMessage()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("broken"), seen);
        assertFalse(task.isSuccessful());
    }
}
