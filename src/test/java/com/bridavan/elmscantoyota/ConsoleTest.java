/*
 * Drives the console screen of a connected app through one long scenario. send puts a command in
 * the input field and clicks send, and count tallies the reply rows that contain a text, so waits
 * can key on how many times a command was echoed. The steps share the root view set once the
 * screen opens, and they must run in order: later checks rely on rows, files and toasts left by
 * earlier ones.
 */
package com.bridavan.elmscantoyota;

import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bridavan.elmscandemo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the console sends typed commands and shows replies; init modes, repeat, edit, save, clear. */
public class ConsoleTest extends AppTestBase {
    private View root;

    private void send(String command) {
        ((EditText) root.findViewById(R.id.editTextOut)).setText(command);
        root.findViewById(R.id.console_send_button).performClick();
    }

    private int count(String text) {
        ListView list = (ListView) root.findViewById(R.id.receiver);
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            n += list.getAdapter().getItem(i).toString().contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void consoleSendsShowsRepeatsSavesAndClears() throws Exception {
        // External storage is marked mounted so the save action below has a place to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startConnectedApp();
        openScreen(8);
        root = screen().getView();
        send("ATI");
        waitFor(() -> screenText().contains("ELM327 v1.5"), 5000);
        assertTrue(screenText().contains("Sent: ATI"));

        send("MANUALINIT");
        assertTrue(activity.isManualInit());
        send("AUTOINIT");
        assertFalse(activity.isManualInit());

        ListView list = (ListView) root.findViewById(R.id.receiver);
        // Clicking the first row copies that row's command back into the input field, which is why
        // "ATI", the first command sent, is expected.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("ATI", ((EditText) root.findViewById(R.id.editTextOut)).getText().toString());

        CheckBox auto = (CheckBox) root.findViewById(R.id.console_auto_check);
        auto.setChecked(true);
        send("ATRV");
        // With auto checked, one send keeps repeating the command, so three or more echoes show
        // the repeat works; unchecking it stops the repeat before the save.
        waitFor(() -> count("Sent: ATRV") >= 3, 10000);
        auto.setChecked(false);

        shadowOf(activity).clickMenuItem(R.id.action_console_save);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ELMScan").listFiles();
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("Sent: ATI"));
        assertTrue(toastShown("Saved to /ELMScan/" + saved[0].getName()));

        shadowOf(activity).clickMenuItem(R.id.action_console_clear);
        // After clearing, no row is left, so the next save must report an empty console instead of
        // writing a file.
        assertEquals(0, count("Sent:"));
        shadowOf(activity).clickMenuItem(R.id.action_console_save);
        assertTrue(toastShown("Console is empty"));

        // A file in the folder's place: the save fails and says so, with no "Saved to".
        send("ATI");
        waitFor(() -> count("Sent: ATI") == 1, 5000);
        // Replacing the save folder with a plain file makes the next save fail.
        saved[0].delete();
        File folder = saved[0].getParentFile();
        folder.delete();
        assertTrue(folder.createNewFile());
        // Toasts from the earlier save are cleared so the check for no "Saved to" sees only this
        // attempt.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_console_save);
        assertTrue(toasts(), toastShown("Could not save the console:"));
        assertFalse(toastShown("Saved to"));
    }
}
