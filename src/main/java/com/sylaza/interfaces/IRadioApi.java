/*
 * Receives radio API results, as a string or a list of maps with a type, or an error.
 */
package com.sylaza.interfaces;

import java.util.ArrayList;
import java.util.HashMap;

public interface IRadioApi {
 public void onResponse(String aResponse, String type);
 public void onError(String aError);
 public void onResponse(ArrayList<HashMap<String, String>> list, String type);
}
