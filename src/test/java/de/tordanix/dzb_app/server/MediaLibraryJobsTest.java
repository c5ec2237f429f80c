/*
 * Checks the media library of the logged-in account: order profiles grouped by media type, and the
 * lent, ordered and archived orders that one profile's MediaLibraryQueryRequest returns. setUp
 * selects the server, logs in and loads the profile map, which tests index by media type and by
 * position. find searches across every status group, so a test passes whichever group the server
 * files its entry under.
 */
package de.tordanix.dzb_app.server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.server_actions.CancelLendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.LendAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.OrderAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryResult;
import de.tordanix.dzb_app.util.SettingsManager;

import static de.tordanix.dzb_app.Host.ERIKA;
import static de.tordanix.dzb_app.Host.ERIKA_PASSWORD;
import static de.tordanix.dzb_app.Host.run;
import static de.tordanix.dzb_app.server.ServerJobs.orderProfiles;
import static de.tordanix.dzb_app.server.ServerJobs.orders;
import static de.tordanix.dzb_app.server.ServerJobs.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The media library's jobs for the password account: its order profiles, and the lent, ordered
 * and archived works of a profile as MediaLibraryFragment loads them. Each list test first makes
 * its own entry, as other tests share the stand-in's state.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryJobsTest {
    /**
     * Kept in insertion order, which the keySet comparison relies on; within each type, index 1 is
     * the second server profile and the archive, where present, comes last.
     */
    private LinkedHashMap<MediaType, ArrayList<OrderProfile>> profiles;

    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.logIn(ERIKA, ERIKA_PASSWORD);
        profiles = orderProfiles().result;
    }

    @Test
    public void orderProfilesByMediaType() {
        assertEquals(List.of(MediaType.AUDIO_BOOK, MediaType.BRAILLE, MediaType.VIDEO, MediaType.JOURNAL, MediaType.EBOOK),
                new ArrayList<>(profiles.keySet()));
        // the server's profiles, then the app's own archive (id 100) for each media type that has one
        assertEquals(List.of(36, 11, 100), ids(profiles.get(MediaType.AUDIO_BOOK)));
        assertEquals(List.of(36, 21, 100), ids(profiles.get(MediaType.BRAILLE)));
        assertEquals(List.of(36, 100), ids(profiles.get(MediaType.VIDEO)));
        assertEquals(List.of(36), ids(profiles.get(MediaType.JOURNAL)));
        assertEquals(List.of(36, 100), ids(profiles.get(MediaType.EBOOK)));
        // Index 1 of the audio book profiles is id 11, named CD per Post.
        assertEquals("CD per Post", profiles.get(MediaType.AUDIO_BOOK).get(1).getName());
        // Loading the profiles also stores an equal map in SettingsManager.
        assertEquals(profiles, SettingsManager.getInstance().getOrderProfileMap());
    }

    @Test
    public void lentWorksOfAProfile() throws Exception {
        // Per the ids checked above, index 1 of braille is profile 21.
        OrderProfile post = profiles.get(MediaType.BRAILLE).get(1);
        assertEquals(200, run(LendAction.create(post, work(Catalog.brailleBooks(), 20002))));

        MediaLibraryQueryResult result = orders(new MediaLibraryQueryRequest(post), 1).result;

        Order lent = find(result, 20002);
        assertTrue(lent.getOrderStatus().isLent());
        // The check is >= 1 rather than an exact count, since lent orders from other tests may
        // remain.
        assertTrue(result.getOverallNumberOfLentOrders() >= 1);
    }

    @Test
    public void orderedWorksOfAProfile() throws Exception {
        // Index 1 of audio books is profile 11.
        OrderProfile cd = profiles.get(MediaType.AUDIO_BOOK).get(1);
        assertEquals(200, run(OrderAction.create(cd, work(Catalog.audioBooks(), 15020), false)));

        MediaLibraryQueryResult result = orders(new MediaLibraryQueryRequest(cd), 1).result;

        Order ordered = find(result, 15020);
        // the stand-in queues a profile's open orders after the fifth
        assertTrue(ordered.getOrderStatus().isOrdered() || ordered.getOrderStatus().isQueued());
        assertEquals("Das Rätsel der Dünen", ordered.getWork().getTitle());
    }

    @Test
    public void archivedWorksOfAMediaType() throws Exception {
        OrderProfile post = profiles.get(MediaType.BRAILLE).get(1);
        assertEquals(200, run(LendAction.create(post, work(Catalog.brailleBooks(), 20001))));
        // The Order passed to the return comes from the profile's list, found by catalogue number.
        assertEquals(200, run(CancelLendAction.create(find(orders(new MediaLibraryQueryRequest(post), 1).result, 20001))));
        // Index 2 of braille is the archive profile, id 100.
        OrderProfile archive = profiles.get(MediaType.BRAILLE).get(2);

        MediaLibraryQueryResult result = orders(new MediaLibraryQueryRequest(archive), 1).result;

        Order archived = find(result, 20001);
        assertTrue(archived.getOrderStatus().isArchived());
        assertEquals("Der Tote im Moor", archived.getWork().getTitle());
    }

    private static List<Integer> ids(List<OrderProfile> profiles) {
        return profiles.stream().map(OrderProfile::getId).collect(Collectors.toList());
    }

    /**
     * Flattens every status group and returns the first order with the catalogue number; when none
     * matches it throws AssertionError, failing the test at that call.
     */
    private static Order find(MediaLibraryQueryResult result, int catalogNr) {
        return result.getOrderByOrderStatusMap().values().stream().flatMap(List::stream)
                .filter(o -> o.getWork().getCatalogNr() == catalogNr).findFirst().orElseThrow(AssertionError::new);
    }
}
