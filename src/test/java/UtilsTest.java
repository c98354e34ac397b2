/*
 * Checks the 16.16 fixed-point helpers against integer arithmetic, including a signed round trip
 * and division by zero, and checks that randomRange draws values in a half-open range.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class UtilsTest {

    @Test
    public void fixedPointMaths() {
        assertEquals(3 << 16, Utils.toFixed(3));
        assertEquals(-5, Utils.fromFixed(Utils.toFixed(-5)));
        assertEquals(Utils.toFixed(90000), Utils.fixedMul(Utils.toFixed(300), Utils.toFixed(300)));
        assertEquals(Utils.toFixed(3) / 4, Utils.fixedDivInts(3, 4));
        // The divisor is fixed-point -0.5, so 1 / -0.5 must give fixed -2.
        assertEquals(Utils.toFixed(-2), Utils.fixedDiv(Utils.toFixed(1), -Utils.toFixed(1) / 2));
        try {
            Utils.fixedDiv(1, 0);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void randomRangeStaysInItsHalfOpenRange() {
        // One slot each for 5, 6 and 7; 8 is excluded by the upper bound.
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 1000; i++) {
            int value = Utils.randomRange(5, 8);
            assertTrue(value >= 5 && value < 8);
            seen[value - 5] = true;
        }
        // After 1000 draws, each of the three values must have appeared.
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
