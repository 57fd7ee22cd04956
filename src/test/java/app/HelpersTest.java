/*
 * Checks three small helpers by calling them directly and asserting exact results: Utils.clamp
 * bounds a value to the range from zero to a maximum, Utils.throwUninitialized raises a
 * LateinitException whose message and stack trace are fixed, and IntLongPair compares, hashes and
 * prints by value.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import app.pair.IntLongPair;
import app.pair.LateinitException;
import app.util.Utils;

import org.junit.Test;

public class HelpersTest {

  @Test public void clampKeepsValueBetweenZeroAndMaximum() {
    assertEquals(3f, Utils.clamp(5, 3), 0);
    assertEquals(0f, Utils.clamp(-1, 3), 0);
    assertEquals(2f, Utils.clamp(2, 3), 0);
    // A negative maximum leaves no range from zero up to it, so clamp rejects the call instead of
    // returning a value.
    assertThrows(IllegalArgumentException.class, () -> Utils.clamp(1, -1));
  }

  @Test public void throwUninitializedDropsUtilsFrames() {
    LateinitException e =
        assertThrows(LateinitException.class, () -> Utils.throwUninitialized("webView"));
    assertEquals("lateinit property webView has not been initialized", e.getMessage());
    // The top frame naming this test class shows the trace starts at the caller, with the Utils
    // frames removed.
    assertEquals(HelpersTest.class.getName(), e.getStackTrace()[0].getClassName());
  }

  @Test public void intLongPairComparesByValue() {
    IntLongPair pair = new IntLongPair(1, 2L);
    assertEquals(pair, new IntLongPair(1, 2L));
    assertNotEquals(pair, new IntLongPair(1, 3L));
    assertNotEquals(pair, new IntLongPair(2, 2L));
    // The hash and the text form are pinned to exact values, so any change to how IntLongPair
    // builds them fails here.
    assertEquals(33, pair.hashCode());
    assertEquals("(1, 2)", pair.toString());
  }
}
