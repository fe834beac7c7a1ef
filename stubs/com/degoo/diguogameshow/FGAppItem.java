/*
 * Stand-in for the maker's house-ad item (its servers are not available here): one promoted app.
 */
package com.degoo.diguogameshow;

public class FGAppItem {
    public String adjust_tracker;
    public String adjust_creative;
}
