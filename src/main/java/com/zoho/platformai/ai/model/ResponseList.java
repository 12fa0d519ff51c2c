/*
 * A list type for parsed replies that adds nothing to ArrayList.
 */
package com.zoho.platformai.ai.model;

import java.util.ArrayList;

public class ResponseList<T> extends ArrayList<T> {
}
