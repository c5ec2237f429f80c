/*
 * Places, prioritises and cancels orders through the action classes that Host.run executes, then
 * reads the outcome back with ServerSteps.order or ServerSteps.mediaLibrary. Each test starts with
 * the server selected and the account logged in. Unlike the lending and bookmark tests, no work
 * manager is started.
 */
package de.tordanix.dzb_app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelOrderAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderSeriesAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.PriorityAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Work;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryResult;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

/**
 * Orders, as the action dialog and the series list offer them, checked in the media library
 * afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    @Before
    public void logIn() throws Exception {
        Host.server();
        Host.logIn(Host.ERIKA, Host.ERIKA_PASSWORD);
    }

    @Test
    public void orderingAWorkPutsItIntoTheMediaLibrary() throws Exception {
        OrderProfile byPost = ServerSteps.orderProfile(MediaType.BRAILLE, 21);
        Work work = ServerJobs.work(Catalog.brailleBooks(), 20004);

        assertEquals(200, Host.run(OrderAction.create(byPost, work, true)));

        // The order appears under profile 21 as ordered, with today's date in the app's date
        // format.
        Order order = ServerSteps.order(byPost, 20004);
        assertTrue(order.getOrderStatus().isOrdered());
        assertEquals("Kleine Liederfibel", order.getWork().getTitle());
        assertEquals(Helpers.formatDate(Helpers.getMidnightToday()), order.getOrderDate());
    }

    @Test
    public void orderingASeriesOrdersEachEpisode() throws Exception {
        OrderProfile byPost = ServerSteps.orderProfile(MediaType.AUDIO_BOOK, 11);
        Work episode = ServerJobs.work(Catalog.audioBooks(), 15001);

        assertEquals(200, Host.run(OrderSeriesAction.create(byPost, episode.getSeries())));

        // Searching the profile's media library by person finds all 52 episodes among the non-lent
        // orders, while one page holds only 50.
        MediaLibraryQueryResult byAuthor = ServerSteps.mediaLibrary(byPost, SearchCategory.PERSON, "Wellenreiter");
        assertEquals(52, byAuthor.getOverallNumberOfNonLentOrders());
        assertEquals(50, ServerSteps.orders(byAuthor).size());
    }

    @Test
    public void priorityMovesAQueuedOrderAheadAndBack() throws Exception {
        OrderProfile byPost = ServerSteps.orderProfile(MediaType.AUDIO_BOOK, 11);
        Work episode = ServerJobs.work(Catalog.audioBooks(), 15001);
        assertEquals(200, Host.run(OrderSeriesAction.create(byPost, episode.getSeries())));
        // Once the whole series is ordered, the last of the 52 episodes is queued rather than
        // ordered.
        Order lastEpisode = ServerSteps.order(byPost, 15052);
        assertTrue(lastEpisode.getOrderStatus().isQueued());

        // PriorityAction with true moves the order to ordered and with false back to queued; each
        // check reloads the order instead of reading lastEpisode.
        assertEquals(200, Host.run(PriorityAction.create(lastEpisode, true)));
        assertTrue(ServerSteps.order(byPost, 15052).getOrderStatus().isOrdered());

        assertEquals(200, Host.run(PriorityAction.create(lastEpisode, false)));
        assertTrue(ServerSteps.order(byPost, 15052).getOrderStatus().isQueued());
    }

    @Test
    public void cancellingAnOrderRemovesItFromTheMediaLibrary() throws Exception {
        OrderProfile byPost = ServerSteps.orderProfile(MediaType.BRAILLE, 21);
        Work work = ServerJobs.work(Catalog.brailleBooks(), 20003);
        assertEquals(200, Host.run(OrderAction.create(byPost, work, true)));
        Order order = ServerSteps.order(byPost, 20003);

        assertEquals(200, Host.run(CancelOrderAction.create(order)));

        // Once cancelled, the order is no longer found under the profile at all.
        assertNull(ServerSteps.order(byPost, 20003));
    }

    @Test
    public void orderingAfterARestartLogsInAgainWithTheStoredCredentials() throws Exception {
        OrderProfile download = ServerSteps.orderProfile(MediaType.VIDEO, 36);
        Work work = ServerJobs.work(Catalog.videos(), 30002);
        // The session lives in memory only; after a restart the app has just the stored credentials.
        ApplicationInstance.getInstance().resetLoginSession();

        // The order succeeds with no session in memory, and afterwards the session exists again
        // and holds user id 100123.
        assertEquals(200, Host.run(OrderAction.create(download, work, false)));

        assertTrue(ServerSteps.order(download, 30002).getOrderStatus().isOrdered());
        assertEquals("100123", ApplicationInstance.getInstance().getLoginSession().getUserId());
    }
}
