/*
 * Formats SparseArray and SparseBooleanArray contents as text in the form {key => value, ...}, in
 * index order, which is ascending key order. A null array prints as null and an empty one as {}. A
 * SparseBooleanArray stored as a value is expanded by the second method instead of going through
 * its own toString.
 */
package net.brilazo.yottaservices.utils;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

public class PrintSparseArrays {

  public static String sparseArrayToString(SparseArray<?> sparseArray) {
    StringBuilder stringBuilder = new StringBuilder();
    if (sparseArray == null) {
      return "null";
    } else {
      stringBuilder.append('{');
      for (int i = 0; i < sparseArray.size(); ++i) {
        stringBuilder.append(sparseArray.keyAt(i));
        stringBuilder.append(" => ");
        if (sparseArray.valueAt(i) == null) {
          stringBuilder.append("null");
        } else {
          Object object = sparseArray.valueAt(i);
          // Example: keys 3 and 7 holding "a" and a boolean array with key 1 set to true give {3
          // => a, 7 => {1 => true}}.
          if (object instanceof SparseBooleanArray) {
            stringBuilder.append(sparseBooleanArrayToString((SparseBooleanArray) object));
          } else {
            stringBuilder.append(sparseArray.valueAt(i).toString());
          }
        }
        // The separator is skipped after the last entry.
        if (i < sparseArray.size() - 1) {
          stringBuilder.append(", ");
        }
      }
      stringBuilder.append('}');
      return stringBuilder.toString();
    }
  }

  public static String sparseBooleanArrayToString(SparseBooleanArray array) {
    StringBuilder stringBuilder = new StringBuilder();
    if (array == null) {
      return "null";
    } else {
      stringBuilder.append('{');

      for(int i = 0; i < array.size(); ++i) {
        stringBuilder.append(array.keyAt(i));
        stringBuilder.append(" => ");
        stringBuilder.append(array.valueAt(i));
        if (i < array.size() - 1) {
          stringBuilder.append(", ");
        }
      }

      stringBuilder.append('}');
      return stringBuilder.toString();
    }
  }
}
