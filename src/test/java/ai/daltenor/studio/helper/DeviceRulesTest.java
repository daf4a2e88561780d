/*
 * Checks Lease timing and the events InputCoordinator builds, using Robolectric's shadow clock.
 * The tests advance that clock by hand, so expiry is checked to the millisecond. busy() tries an
 * acquire and reports whether another broker holds the lease.
 */
package ai.daltenor.studio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.daltenor.studio.helper.input.Finger;
import ai.daltenor.studio.helper.input.InputCoordinator;
import ai.daltenor.studio.helper.lease.Lease;

import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules under the lease and the gesture jobs, on the phone's clock and event types. */
public class DeviceRulesTest extends OnPhone {

    private static boolean busy(Lease lease, String broker, Long ttl) {
        return lease.acquire(broker, "", 1, ttl) instanceof Lease.Busy;
    }

    @Test
    public void leaseTtlIsClampedAndKeptOnRenew() {
        Lease lease = new Lease();
        // A asks for 10 ms. After 600 ms B is still refused, so the ttl was raised. After 1100 ms
        // in all it has run out and B gets the lease.
        busy(lease, "A", 10L);
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertTrue("10 ms is raised to 1 s", busy(lease, "B", null));
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(false, busy(lease, "B", 1000L));

        // B renews without a ttl while C is refused. After another 1100 ms C gets in, so the
        // renewal kept 1 s.
        assertTrue(busy(lease, "C", null));
        busy(lease, "B", null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        assertEquals("a renew without ttl keeps 1 s", false, busy(lease, "C", null));
    }

    @Test
    public void renewKeepsTheStartTime() {
        Lease lease = new Lease();
        lease.acquire("A", "1", 1, null);
        long started = ((Lease.Busy) lease.acquire("B", "", 2, null)).getHolder().getStartedAt();
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        // A renews with version 2. The holder that B sees keeps the first start time and takes the
        // new version.
        lease.acquire("A", "2", 1, null);
        Lease.Holder holder = ((Lease.Busy) lease.acquire("B", "", 2, null)).getHolder();
        assertEquals(started, holder.getStartedAt());
        assertEquals("2", holder.getBrokerVersion());
    }

    private static List<Integer> actions(List<MotionEvent> events) {
        List<Integer> out = new ArrayList<>();
        for (MotionEvent event : events) {
            out.add(event.getAction());
            // Every event must carry the downTime passed to step, here 5.
            assertEquals(5L, event.getDownTime());
        }
        return out;
    }

    @Test
    public void samplesBecomeTheMotionEventsOfAGesture() {
        InputCoordinator input = new InputCoordinator();
        List<Finger> one = List.of(new Finger(0, 10, 10));
        List<Finger> two = List.of(new Finger(0, 10, 10), new Finger(1, 50, 50));
        List<Finger> moved = List.of(new Finger(0, 12, 10), new Finger(1, 50, 50));
        // Going from no fingers to one gives a single ACTION_DOWN. Adding finger 1 gives a pointer
        // down at index 1. Moving finger 0 by 2 px gives one move with x 12.
        assertEquals(List.of(MotionEvent.ACTION_DOWN), actions(input.step(List.of(), one, 5, 5)));
        assertEquals(List.of(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)),
            actions(input.step(one, two, 5, 6)));
        List<MotionEvent> move = input.step(two, moved, 5, 7);
        assertEquals(List.of(MotionEvent.ACTION_MOVE), actions(move));
        assertEquals(12f, move.get(0).getX(0), 0);
        // Identical samples map to an equal list inside step, so no move is sent.
        assertEquals(List.of(), actions(input.step(moved, moved, 5, 8)));
        // The first finger lifts: pointer up at its index, then the last one's up.
        assertEquals(List.of(MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP),
            actions(input.step(moved, List.of(), 5, 9)));
    }
}
