/*
 * Plain holder for one search filter: its name, an optional sub-item list, and flags for default,
 * selection and the two locks.
 */
package com.telrevia.data;

import java.util.ArrayList;

public class SearchFilterInfo {

    public String name;
    public ArrayList<String> subItems = new ArrayList<String>();
    public boolean hasSubItems = false;
    public boolean defaultFilter = false;
    public boolean isSelection = false;
    public boolean search_filter_lock;
    public boolean search_filter_level2_lock;
}
