/*
 * Checks what the main activity builds at launch. With reference data, one booking and one note
 * seeded, it checks the main period's grid, the order-room's label and amount, and the notes list.
 * Without seeding, it checks that an update of reference data is asked for. setUp only resets, so
 * each test seeds what it needs before Hotel.launch.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.midelix.classes.Constant;
import ru.midelix.classes.OrderRoom;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
    }

    @Test
    public void startLoadsDataAndBuildsTheGrid() {
        Hotel.seedReference();
        Hotel.seedBooking(1, "Иванов Иван Петрович", "79001234567", 7, 70, Hotel.ROOM_LUX1, 1, 4);
        Hotel.insert("notes", "name", "Позвонить", "isadmin", 0);
        // The note is loaded into the Notes cache after its row is inserted and before launch, so
        // the notes list starts with it.
        Notes.load();

        ActivityController<ActivityMain> main = Hotel.launch();

        // The room's row on the grid of the main period holds the booking: in, two nights, out.
        OrdersTable.Main grid = OrdersTable.mainTable.get(Hotel.PERIOD).mainTable;
        // The in, live and out cells sit on days 1, 2 and 4 of the booking seeded with days 1 and
        // 4.
        assertEquals(70, grid.table.get(Hotel.ROOM_LUX1).get(Hotel.day(1)).in);
        assertEquals(70, grid.table.get(Hotel.ROOM_LUX1).get(Hotel.day(2)).live);
        assertEquals(70, grid.table.get(Hotel.ROOM_LUX1).get(Hotel.day(4)).out);
        assertNotNull(OrdersTable.mainTable.get(Hotel.PERIOD).mainView);
        OrderRoom or = Orders.orderRooms.get(70);
        assertEquals(14, or.getTime1());
        // The guest's full name "Иванов Иван Петрович" is shown on the grid shortened to surname
        // and initials.
        assertEquals("Иванов И.П.", ((android.widget.TextView) or.getViewOnTable().get(0)).getText().toString());
        // Three nights of a 1000 room, arriving after the check-in hour and leaving by check-out.
        assertEquals(3000, or.getOrder().getAmount());
        assertTrue(((ListView) main.get().findViewById(R.id.lvNotes)).getAdapter().getCount() == 1);
    }

    @Test
    public void emptyReferenceDataAsksForAnUpdate() {
        // Nothing is seeded here, so the reference tables are empty at launch.
        Hotel.launch();
        assertTrue(Hotel.sent(Constant.NEED_UPDATE_SPRV));
    }
}
