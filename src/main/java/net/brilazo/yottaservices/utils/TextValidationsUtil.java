/*
 * Checks user-entered text against a numeric constraint code and a comparison value, returning
 * false for any code outside the handled cases. The same code means a different test in each
 * method.
 */
package net.brilazo.yottaservices.utils;

import android.util.Patterns;

public class TextValidationsUtil {

  // 1: contains, 2: does not contain, 3: equals, 4: does not equal
  public boolean isValidRegularExpression(String inputStr, int constraintValue,
                                          String regularExpression) {
    switch (constraintValue) {
      case 1:
        // These are plain substring and equality tests; the argument is never compiled as a
        // pattern, so a.c only matches those literal characters.
        return inputStr.contains(regularExpression);
      case 2:
        return !inputStr.contains(regularExpression);
      case 3:
        return inputStr.equals(regularExpression);
      case 4:
        return !inputStr.equals(regularExpression);
      default:
        return false;
    }
  }

  // 1: contains, 2: does not contain, 3: e-mail address, 4: web URL
  public boolean isValidText(String inputStr, int constraintValue,
                             String textToCompare) {
    switch (constraintValue) {
      case 1:
        return inputStr.contains(textToCompare);
      case 2:
        return !inputStr.contains(textToCompare);
      case 3:
        // Both patterns must match the whole input, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(inputStr).matches();
      case 4:
        return Patterns.WEB_URL.matcher(inputStr).matches();
      default:
        return false;
    }
  }

  public boolean isValidNumber(String inputNumber, int constraintValue, int rangeStart, int rangeEnd) {
    double num;
    try {
      // Unparseable text fails validation, and so does null input, which makes parseDouble throw
      // NullPointerException.
      num = Double.parseDouble(inputNumber);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    switch (constraintValue) {
      case 1:
        // Codes 1 to 6 compare only with rangeStart; only codes 7 and 8 read rangeEnd.
        return  num > rangeStart;
      case 2:
        return  num >= rangeStart;
      case 3:
        return  num < rangeStart;
      case 4:
        return  num <= rangeStart;
      case 5:
        return  num == rangeStart;
      case 6:
        return  num != rangeStart;
      case 7:
        // Both bounds are exclusive: with rangeStart 1 and rangeEnd 5, input 3 passes while 1 and
        // 5 fail.
        return num > rangeStart && num < rangeEnd;
      case 8:
        // With the same bounds, 0 and 6 pass, but 1, 3 and 5 fail, since the endpoints count as
        // neither inside nor outside.
        return num < rangeStart || num > rangeEnd;
      case 9:
          return true;
      case 10:
          return num >= 0;
      default:
        return false;
    }
  }

  // 1: contains, 2: does not contain, 3: equals, 4: does not equal
  public boolean isValidParagraphRegularExpression(String inputStr, int constraintValue,
                                          String regularExpression) {
    switch (constraintValue) {
      case 1:
        return inputStr.contains(regularExpression);
      case 2:
        return !inputStr.contains(regularExpression);
      case 3:
        return inputStr.equals(regularExpression);
      case 4:
        return !inputStr.equals(regularExpression);
      default:
        return false;
    }
  }

  // 1: maximum length, 2: minimum length
  public boolean isValidParagraphText(String inputStr, int constraintValue,
                                      int constraint) {
    switch (constraintValue) {
      case 1:
        // Both limits are inclusive, and length counts UTF-16 units.
        return inputStr.length() <= constraint;
      case 2:
        return inputStr.length() >= constraint;
      default:
        return false;
    }
  }
}
