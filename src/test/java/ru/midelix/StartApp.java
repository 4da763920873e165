/*
 * Launches the app once against the server and key given in the system properties midelix.server
 * and midelix.key, then prints the main screen as text. start writes both values to the default
 * shared preferences and blocks exit, so a System.exit surfaces as a SecurityException; it clears
 * the security manager again when done. run accepts the reference-data update prompt when the app
 * sends it and then relaunches. print lists the title, the visible buttons, the notes and each
 * grid period.
 */
package ru.midelix;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Room;
import ru.midelix.classes.Stp;

/**
 * The start command's host part (./start runs it): the app from its launcher with the "server"
 * setting pointed at the stand-in; prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // commit writes synchronously, so Stp.load below sees the new server and key.
        PreferenceManager.getDefaultSharedPreferences(Hotel.app()).edit()
                .putString("server", System.getProperty("midelix.server"))
                .putString("serverkey", System.getProperty("midelix.key")).commit();
        Stp.load(Hotel.app());
        Hotel.blockExit();
        try {
            run();
        } finally {
            // Cleared in finally so that later code in the same JVM can exit normally even if run
            // throws.
            System.setSecurityManager(null);
        }
    }

    private static void run() throws Exception {
        ActivityController<ActivityMain> main = Hotel.launch();
        // The app sends this when reference tables are empty. The prompt is answered as if OK had
        // been pressed.
        if (Hotel.sent(Constant.NEED_UPDATE_SPRV)) {
            System.out.println("Некоторые справочники пусты. Обновить? -> OK");
            main.get().someEvent(Constant.NEED_UPDATE_SPRV, 0);
            try {
                // The update either reports success or ends with the app calling System.exit,
                // which arrives here as a SecurityException; both cases lead to the relaunch.
                Hotel.waitFor(() -> Hotel.sent(Constant.APP_UPDATE_SPRV_OK));
                Hotel.idle();
            } catch (SecurityException restart) {
                System.out.println("Перезапуск приложения");
            }
            // The old activity is torn down before Hotel.restart, so the relaunch rebuilds its
            // caches from the updated tables.
            main.pause().stop().destroy();
            Hotel.restart();
            main = Hotel.launch();
        }
        print(main.get());
    }

    private static void print(ActivityMain activity) {
        System.out.println("== " + activity.getTitle() + " ==");
        StringBuilder buttons = new StringBuilder();
        // Buttons are collected from the whole window tree, including nested layouts.
        collect((ViewGroup) activity.getWindow().getDecorView(), buttons);
        System.out.println(buttons);
        ListView notes = activity.findViewById(R.id.lvNotes);
        for (int i = 0; i < notes.getAdapter().getCount(); i++)
            System.out.println("  " + notes.getAdapter().getItem(i));
        // mainTable is read by index through valueAt, giving one line per period with its header,
        // number of days and room names.
        for (int i = 0; i < OrdersTable.mainTable.size(); i++) {
            OrdersTable.Main grid = OrdersTable.mainTable.valueAt(i).mainTable;
            StringBuilder rooms = new StringBuilder();
            for (Room room : grid.room.values()) rooms.append(" ").append(room.getName());
            System.out.println("Шахматка «" + grid.header + "», " + grid.calend.size() + " дн.:" + rooms);
        }
    }

    private static void collect(ViewGroup group, StringBuilder out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Only visible buttons are printed. A Button is not a ViewGroup, so the recursion
            // below never reaches it twice.
            if (v instanceof Button && v.getVisibility() == View.VISIBLE) out.append("[").append(((TextView) v).getText()).append("] ");
            if (v instanceof ViewGroup) collect((ViewGroup) v, out);
        }
    }
}
