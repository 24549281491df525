package com.flyplay.a;

import java.util.HashMap;

/**
 * One pay item: each field of the core's item object, with its value as text.
 */
public class GamePayItem extends HashMap<String, String> {
}
