/*
 * Holds shared string keys and a base URL as public static fields. None of them is final, so any
 * code can reassign a value at runtime, and every later reader sees the new value.
 */
package com.miviza.v2programmer.help;

public class Constants {
    public static String BASE_URL = "https://mobilekey.example";
    public static String PROPERTY_ID = "property_id";
    public static String ELEVATOR_ID = "elevator_id";
    public static String ELEVATOR_REGULAR_MODULE_TYPE = "elevator_regular_module_type";
    public static String MODULE_ID = "module_id";
    public static String MODULE_NAME = "module_name";
    public static String IS_KEY_EXPIRE_DIALOG = "is_key_expire_dialog";
    public static String ROOM = "room";
    public static String MAC = "mac";
    public static String AUTH_TOKEN = "auth_token";
    public static String SELECTED_ROOM_NO = "";
}
