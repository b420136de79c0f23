/*
 * Names the ways a notification receiver is identified and maps the lower-case task parameter
 * strings to those values.
 */
package com.talrarex.util.notifications;

public enum NotificationReceiverType {
    USER, GROUP, POSITION_SYMBOL, POSITION_NAME, ALL;
    /**
     * Matching is exact and case-sensitive, so "User" throws IllegalArgumentException and a null
     * name throws NullPointerException.
     */
    public static NotificationReceiverType getForString(String name){
        if(name.equals("user")){
            return USER;
        } else if(name.equals("group")){
            return GROUP;
        } else if(name.equals("position_symbol")){
            return POSITION_SYMBOL;
        } else if(name.equals("position_name")){
            return POSITION_NAME;
        } else if(name.equals("all")) {
            return ALL;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
