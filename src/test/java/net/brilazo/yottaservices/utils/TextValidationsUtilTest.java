/*
 * Checks one TextValidationsUtil instance against its text, number and paragraph rules: address
 * and URL kinds must match the whole input, number kinds treat their bounds as excluded, and
 * paragraph checks apply length limits and a pattern that must cover the whole text.
 */
package net.brilazo.yottaservices.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answer rules that the text, number and paragraph question views apply. */
@RunWith(RobolectricTestRunner.class)
public class TextValidationsUtilTest {

  private final TextValidationsUtil util = new TextValidationsUtil();

  @Test
  public void textRulesMatchWholeAddressesAndUrls() {
    assertTrue(util.isValidText("tech@example.com", 3, null));
    assertFalse(util.isValidText("mail me at tech@example.com", 3, null));
    assertTrue(util.isValidText("https://example.com/a", 4, null));
    assertFalse(util.isValidText("abc", 2, "b"));
  }

  @Test
  public void numberRangesExcludeTheirBounds() {
    assertFalse(util.isValidNumber("1", 7, 1, 5));
    assertTrue(util.isValidNumber("3", 7, 1, 5));
    // With the bound 5, kind 8 rejects 5 itself and accepts 6, just as kind 7 rejects its lower
    // bound 1.
    assertFalse(util.isValidNumber("5", 8, 1, 5));
    assertTrue(util.isValidNumber("6", 8, 1, 5));
    assertFalse(util.isValidNumber("x", 9, 0, 0));
  }

  @Test
  public void paragraphLengthLimits() {
    assertTrue(util.isValidParagraphText("abcd", 1, 4));
    assertFalse(util.isValidParagraphText("abc", 2, 4));
    assertFalse(util.isValidParagraphRegularExpression("abc", 3, "ab"));
  }
}
